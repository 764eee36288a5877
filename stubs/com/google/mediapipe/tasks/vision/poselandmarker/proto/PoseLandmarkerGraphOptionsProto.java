// Stand-in for MediaPipe's generated PoseLandmarkerGraphOptionsProto (com.google.mediapipe:tasks-vision is not
// served): a protobuf-lite message with the one option the app sets, the min tracking confidence.
package com.google.mediapipe.tasks.vision.poselandmarker.proto;

import com.google.protobuf.GeneratedMessageLite;

public final class PoseLandmarkerGraphOptionsProto {
	private PoseLandmarkerGraphOptionsProto() {
	}

	public static final class PoseLandmarkerGraphOptions extends GeneratedMessageLite<PoseLandmarkerGraphOptions, PoseLandmarkerGraphOptions.Builder> {
		private static final PoseLandmarkerGraphOptions DEFAULT_INSTANCE = new PoseLandmarkerGraphOptions();
		private float minTrackingConfidence_;

		static {
			registerDefaultInstance(PoseLandmarkerGraphOptions.class, DEFAULT_INSTANCE);
		}

		@Override
		protected Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
			switch (method) {
				case NEW_MUTABLE_INSTANCE:
					return new PoseLandmarkerGraphOptions();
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

		public static final class Builder extends GeneratedMessageLite.Builder<PoseLandmarkerGraphOptions, Builder> {
			private Builder() {
				super(DEFAULT_INSTANCE);
			}

			public Builder setMinTrackingConfidence(float value) {
				copyOnWrite();
				instance.minTrackingConfidence_ = value;
				return this;
			}
		}
	}
}
