// Stand-in for MediaPipe's generated HandLandmarkerGraphOptionsProto (com.google.mediapipe:tasks-vision is not
// served): a protobuf-lite message with the one option the app sets, the min tracking confidence.
package com.google.mediapipe.tasks.vision.handlandmarker.proto;

import com.google.protobuf.GeneratedMessageLite;

public final class HandLandmarkerGraphOptionsProto {
	private HandLandmarkerGraphOptionsProto() {
	}

	public static final class HandLandmarkerGraphOptions extends GeneratedMessageLite<HandLandmarkerGraphOptions, HandLandmarkerGraphOptions.Builder> {
		private static final HandLandmarkerGraphOptions DEFAULT_INSTANCE = new HandLandmarkerGraphOptions();
		private float minTrackingConfidence_;

		static {
			registerDefaultInstance(HandLandmarkerGraphOptions.class, DEFAULT_INSTANCE);
		}

		@Override
		protected Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
			switch (method) {
				case NEW_MUTABLE_INSTANCE:
					return new HandLandmarkerGraphOptions();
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

		public static final class Builder extends GeneratedMessageLite.Builder<HandLandmarkerGraphOptions, Builder> {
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
