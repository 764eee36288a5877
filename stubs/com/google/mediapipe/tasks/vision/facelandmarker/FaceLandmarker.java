// Stand-in for MediaPipe's FaceLandmarker (com.google.mediapipe:tasks-vision is not served): finds
// faces with OpenCV's frontal-face cascade and returns, for each face, points on the outline of
// its box as landmarks (no mouth points, so no mouth movement). The model file is not read.
package com.google.mediapipe.tasks.vision.facelandmarker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;

import com.google.mediapipe.framework.image.BitmapExtractor;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.HaarDetector;
import com.google.mediapipe.tasks.vision.core.RunningMode;

import java.util.ArrayList;
import java.util.List;

public class FaceLandmarker implements AutoCloseable {
	/** Outline points per face. */
	private static final int OUTLINE_POINTS = 36;
	private final FaceLandmarkerOptions options;
	private final HaarDetector detector;

	private FaceLandmarker(FaceLandmarkerOptions options) {
		this.options = options;
		this.detector = new HaarDetector("haarcascade_frontalface_alt2.xml", 3);
	}

	public static FaceLandmarker createFromOptions(Context context, FaceLandmarkerOptions options) {
		return new FaceLandmarker(options);
	}

	public FaceLandmarkerResult detect(MPImage image) {
		Bitmap bitmap = BitmapExtractor.extract(image);
		float w = bitmap.getWidth();
		float h = bitmap.getHeight();
		List<List<NormalizedLandmark>> faces = new ArrayList<>();
		for (RectF r : detector.detect(bitmap)) {
			if (faces.size() >= options.numFaces) {
				break;
			}
			// The Haar box spans brow to mouth; the outline is an ellipse a little taller, from
			// forehead to chin, as a face mesh outline is.
			float cx = r.centerX() / w;
			float cy = (r.centerY() + r.height() * 0.08f) / h;
			float rx = r.width() * 0.46f / w;
			float ry = r.height() * 0.62f / h;
			List<NormalizedLandmark> outline = new ArrayList<>();
			for (int i = 0; i < OUTLINE_POINTS; i++) {
				double a = 2 * Math.PI * i / OUTLINE_POINTS;
				outline.add(NormalizedLandmark.create((float) (cx + rx * Math.cos(a)), (float) (cy + ry * Math.sin(a)), 0f));
			}
			faces.add(outline);
		}
		return new FaceLandmarkerResult(faces);
	}

	@Override
	public void close() {
	}

	public abstract static class FaceLandmarkerOptions {
		final int numFaces;

		private FaceLandmarkerOptions(int numFaces) {
			this.numFaces = numFaces;
		}

		public static Builder builder() {
			return new Builder();
		}

		public static final class Builder {
			private int numFaces = 1;

			public Builder setBaseOptions(BaseOptions baseOptions) {
				return this;
			}

			public Builder setRunningMode(RunningMode runningMode) {
				return this;
			}

			public Builder setNumFaces(int numFaces) {
				this.numFaces = numFaces;
				return this;
			}

			public Builder setMinFaceDetectionConfidence(float confidence) {
				return this;
			}

			public FaceLandmarkerOptions build() {
				return new FaceLandmarkerOptions(numFaces) {
				};
			}
		}
	}
}
