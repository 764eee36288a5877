/*
 * Consumer that writes a Float confidence threshold into one MediaPipe graph-options builder, with
 * kind choosing both the builder type and the field. Kinds 0, 2 and 4 set the minimum detection
 * confidence on the face, hand and pose landmarks-detector builders. Kinds 1 and 3 set the minimum
 * tracking confidence on the face and hand landmarker builders. Any other kind, including
 * negatives, sets the pose landmarker's minimum tracking confidence.
 */
package app.ui;

import com.google.mediapipe.tasks.vision.facelandmarker.proto.FaceLandmarkerGraphOptionsProto;
import com.google.mediapipe.tasks.vision.facelandmarker.proto.FaceLandmarksDetectorGraphOptionsProto;
import com.google.mediapipe.tasks.vision.handlandmarker.proto.HandLandmarkerGraphOptionsProto;
import com.google.mediapipe.tasks.vision.handlandmarker.proto.HandLandmarksDetectorGraphOptionsProto;
import com.google.mediapipe.tasks.vision.poselandmarker.proto.PoseLandmarkerGraphOptionsProto;
import com.google.mediapipe.tasks.vision.poselandmarker.proto.PoseLandmarksDetectorGraphOptionsProto;
import com.google.protobuf.GeneratedMessageLite;

import java.util.function.Consumer;

public final class ConfidenceSetter implements Consumer {
    public final int kind;
    public final GeneratedMessageLite.Builder target;

    public ConfidenceSetter(GeneratedMessageLite.Builder builder, int kind) {
        this.kind = kind;
        this.target = builder;
    }

    @Override
    public final void accept(Object value) {
        // The builder must be the type this kind expects, or the cast throws ClassCastException; a
        // null value throws NullPointerException on unboxing, and a non-Float value throws
        // ClassCastException.
        switch (kind) {
            case 0: ((FaceLandmarksDetectorGraphOptionsProto.FaceLandmarksDetectorGraphOptions.Builder) target).setMinDetectionConfidence(((Float) value).floatValue()); return;
            case 1: ((FaceLandmarkerGraphOptionsProto.FaceLandmarkerGraphOptions.Builder) target).setMinTrackingConfidence(((Float) value).floatValue()); return;
            case 2: ((HandLandmarksDetectorGraphOptionsProto.HandLandmarksDetectorGraphOptions.Builder) target).setMinDetectionConfidence(((Float) value).floatValue()); return;
            case 3: ((HandLandmarkerGraphOptionsProto.HandLandmarkerGraphOptions.Builder) target).setMinTrackingConfidence(((Float) value).floatValue()); return;
            case 4: ((PoseLandmarksDetectorGraphOptionsProto.PoseLandmarksDetectorGraphOptions.Builder) target).setMinDetectionConfidence(((Float) value).floatValue()); return;
            default: ((PoseLandmarkerGraphOptionsProto.PoseLandmarkerGraphOptions.Builder) target).setMinTrackingConfidence(((Float) value).floatValue()); return;
        }
    }
}
