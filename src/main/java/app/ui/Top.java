package app.ui;

/** The sample reader that takes samples from the top (CaptionStyles.createSampleReader 0). */
public class Top extends FormatFilter {
}
