package app.ui;

/** The display an ad player result is shown in. */
public class DisplayResult {
}
