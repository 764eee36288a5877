package app.ui;

import java.util.ArrayList;

/**
 * The faces found in one sampled frame, the speech level at that moment (face) and the luma
 * change from the previous frame (scene).
 */
public class FaceResult {
	public final ArrayList<FaceBox> boxes;
	public float face;
	public float scene;

	public FaceResult(ArrayList<FaceBox> boxes, float face, float scene) {
		this.boxes = boxes;
		this.face = face;
		this.scene = scene;
	}
}
