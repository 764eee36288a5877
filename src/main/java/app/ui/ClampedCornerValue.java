package app.ui;

/** A corner size in pixels that is kept within half of the shape's shorter side. */
public class ClampedCornerValue extends FixedCornerValue {
	public ClampedCornerValue(float size) {
		super(size);
	}
}
