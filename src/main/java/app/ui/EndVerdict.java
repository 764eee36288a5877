package app.ui;

/** The AI's verdict on one clip's ending: the phrase it ends on, whether the topic is complete, and why. */
public final class EndVerdict {
    public int clip;
    public int phrase;
    public boolean complete;
    public String reason;
}
