package app.ui;

/** The sample reader that takes samples at random (CaptionStyles.createSampleReader 1). */
public class Random extends FormatFilter {
}
