package app.ui;

/** A corner size given in pixels. */
public class FixedCornerValue extends CornerValue {
	public final float size;

	public FixedCornerValue(float size) {
		this.size = size;
	}
}
