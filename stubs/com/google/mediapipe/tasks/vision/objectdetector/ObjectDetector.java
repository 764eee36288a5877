// Stand-in for MediaPipe's ObjectDetector (com.google.mediapipe:tasks-vision is not served): finds
// people with OpenCV's upper-body cascade and reports each as a "person" box in pixels. The
// model file is not read.
package com.google.mediapipe.tasks.vision.objectdetector;

import android.content.Context;
import android.graphics.RectF;

import com.google.mediapipe.framework.image.BitmapExtractor;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.Category;
import com.google.mediapipe.tasks.components.containers.Detection;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.HaarDetector;
import com.google.mediapipe.tasks.vision.core.RunningMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ObjectDetector implements AutoCloseable {
	private final ObjectDetectorOptions options;
	private final HaarDetector detector;

	private ObjectDetector(ObjectDetectorOptions options) {
		this.options = options;
		this.detector = new HaarDetector("haarcascade_upperbody.xml", 3);
	}

	public static ObjectDetector createFromOptions(Context context, ObjectDetectorOptions options) {
		return new ObjectDetector(options);
	}

	public ObjectDetectorResult detect(MPImage image) {
		List<Detection> out = new ArrayList<>();
		// Only "person" is ever reported, so an allowlist without it yields no detections, while
		// MediaPipe filters among all its model's labels.
		boolean wanted = options.allowlist == null || options.allowlist.contains("person");
		for (RectF box : wanted ? detector.detect(BitmapExtractor.extract(image)) : Collections.<RectF>emptyList()) {
			if (options.maxResults > 0 && out.size() >= options.maxResults) {
				break;
			}
			out.add(Detection.create(Collections.singletonList(Category.create(1f, 0, "person", "person")), box));
		}
		return new ObjectDetectorResult(out);
	}

	@Override
	public void close() {
	}

	public abstract static class ObjectDetectorOptions {
		final int maxResults;
		final List<String> allowlist;

		private ObjectDetectorOptions(int maxResults, List<String> allowlist) {
			this.maxResults = maxResults;
			this.allowlist = allowlist;
		}

		public static Builder builder() {
			return new Builder();
		}

		public static final class Builder {
			private int maxResults = -1;
			private List<String> allowlist;

			public Builder setBaseOptions(BaseOptions baseOptions) {
				return this;
			}

			public Builder setRunningMode(RunningMode runningMode) {
				return this;
			}

			public Builder setMaxResults(int maxResults) {
				this.maxResults = maxResults;
				return this;
			}

			/**
			 * The threshold is ignored here: Haar boxes carry no score, and each detection gets
			 * score 1.
			 */
			public Builder setScoreThreshold(float threshold) {
				return this;
			}

			public Builder setCategoryAllowlist(List<String> categories) {
				this.allowlist = categories;
				return this;
			}

			public ObjectDetectorOptions build() {
				return new ObjectDetectorOptions(maxResults, allowlist) {
				};
			}
		}
	}
}
