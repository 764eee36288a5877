package app.ui;

/** One clip the AI proposed, as ClipAiService.parseClips reads it from the answer. */
public final class ClipSuggestion {
    public double start;
    public double end;
    public int startLine;
    public int endLine;
    public int questionLine;
    public int score;
    public int hookScore;
    public int standaloneScore;
    public int valueScore;
    public int payoffScore;
    public String title;
    public String hookText;
    public String endText;
    public String endReason;
    public String reason;
    public String type;
    // Left true unless the answer says the topic was cut at the 90 s limit.
    public boolean topicComplete = true;
    public boolean needsContext;
    public boolean hasProfanity;
    public boolean videoIsPodcast;
}
