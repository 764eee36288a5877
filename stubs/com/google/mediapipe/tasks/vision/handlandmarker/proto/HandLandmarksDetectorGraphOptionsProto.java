// Stand-in for MediaPipe's generated HandLandmarksDetectorGraphOptionsProto (com.google.mediapipe:tasks-vision is not
// served): a protobuf-lite message with the one option the app sets, the min detection confidence.
package com.google.mediapipe.tasks.vision.handlandmarker.proto;

import com.google.protobuf.GeneratedMessageLite;

public final class HandLandmarksDetectorGraphOptionsProto {
	private HandLandmarksDetectorGraphOptionsProto() {
	}

	public static final class HandLandmarksDetectorGraphOptions extends GeneratedMessageLite<HandLandmarksDetectorGraphOptions, HandLandmarksDetectorGraphOptions.Builder> {
		private static final HandLandmarksDetectorGraphOptions DEFAULT_INSTANCE = new HandLandmarksDetectorGraphOptions();
		private float minDetectionConfidence_;

		static {
			registerDefaultInstance(HandLandmarksDetectorGraphOptions.class, DEFAULT_INSTANCE);
		}

		@Override
		protected Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
			switch (method) {
				case NEW_MUTABLE_INSTANCE:
					return new HandLandmarksDetectorGraphOptions();
				case NEW_BUILDER:
					return new Builder();
				case GET_DEFAULT_INSTANCE:
					return DEFAULT_INSTANCE;
				case GET_MEMOIZED_IS_INITIALIZED:
					return (byte) 1;
				case SET_MEMOIZED_IS_INITIALIZED:
					return null;
				// Other requests, such as BUILD_MESSAGE_INFO and GET_PARSER, which protobuf-lite
				// uses to serialize and parse, throw here; generated MediaPipe messages answer
				// them.
				default:
					throw new UnsupportedOperationException(method + " is not part of the stand-in");
			}
		}

		public static final class Builder extends GeneratedMessageLite.Builder<HandLandmarksDetectorGraphOptions, Builder> {
			private Builder() {
				super(DEFAULT_INSTANCE);
			}

			public Builder setMinDetectionConfidence(float value) {
				copyOnWrite();
				instance.minDetectionConfidence_ = value;
				return this;
			}
		}
	}
}
