// Stand-in for MediaPipe's NormalizedLandmark: a point as fractions of the image width and height.
package com.google.mediapipe.tasks.components.containers;

public final class NormalizedLandmark {
	private final float x;
	private final float y;

	private NormalizedLandmark(float x, float y) {
		this.x = x;
		this.y = y;
	}

	/** z, the depth, is not kept. */
	public static NormalizedLandmark create(float x, float y, float z) {
		return new NormalizedLandmark(x, y);
	}

	public float x() {
		return x;
	}

	public float y() {
		return y;
	}
}
