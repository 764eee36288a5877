package app.ui;

/** Decides whether a video stream above 1080p can be used: codec family (HeaderUtils.codecFamily), height, frame rate. */
public interface FormatPredicate {
	boolean accepts(String family, int height, double fps);
}
