// Stand-in for MediaPipe's BaseOptions: names the model file a task loads. The stand-in tasks
// detect with OpenCV's cascades instead and do not read it.
package com.google.mediapipe.tasks.core;

public final class BaseOptions {
	private BaseOptions() {
	}

	public static Builder builder() {
		return new Builder();
	}

	public static final class Builder {
		public Builder setModelAssetPath(String path) {
			return this;
		}

		public BaseOptions build() {
			return new BaseOptions();
		}
	}
}
