// Stand-in for MediaPipe's RunningMode: how a vision task is fed.
package com.google.mediapipe.tasks.vision.core;

public enum RunningMode {
	IMAGE
}
