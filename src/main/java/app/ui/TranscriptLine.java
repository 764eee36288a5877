package app.ui;

/** One transcript line: its text and its time range in seconds. */
public final class TranscriptLine {
    public final String text;
    public final double start;
    public final double end;

    public TranscriptLine(String text, double start, double end) {
        this.text = text;
        this.start = start;
        this.end = end;
    }
}
