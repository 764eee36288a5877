// Stand-in for MediaPipe's ObjectDetectorResult: the detections in one image.
package com.google.mediapipe.tasks.vision.objectdetector;

import com.google.mediapipe.tasks.components.containers.Detection;

import java.util.List;

public class ObjectDetectorResult {
	private final List<Detection> detections;

	ObjectDetectorResult(List<Detection> detections) {
		this.detections = detections;
	}

	public List<Detection> detections() {
		return detections;
	}
}
