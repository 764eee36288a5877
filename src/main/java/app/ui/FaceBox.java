package app.ui;

/**
 * One face (or a head estimated from a body) in a frame, as fractions of the frame: its edges,
 * its centre and size, a detector score (below 0 for body-derived boxes) and a mouth activity
 * level (below 0 when unknown).
 */
public class FaceBox {
	public final float left;
	public final float top;
	public final float right;
	public final float bottom;
	public final float score;
	public final float x;
	public final float y;
	public final float width;
	public final float height;
	public float activity = -1f;

	public FaceBox(float left, float top, float right, float bottom, float score) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		this.score = score;
		this.x = (left + right) / 2f;
		this.y = (top + bottom) / 2f;
		this.width = right - left;
		this.height = bottom - top;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	public double centerX() {
		return x;
	}

	public double centerY() {
		return y;
	}

	public double width() {
		return width;
	}

	public double height() {
		return height;
	}
}
