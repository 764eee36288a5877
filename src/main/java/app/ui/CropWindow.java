package app.ui;

/**
 * A stretch of the clip shown as two stacked crops, one per face. Times are in seconds; positions
 * and sizes are fractions of the source frame.
 */
public class CropWindow {
	public double start;
	public double end;
	public double leftX;
	public double rightX;
	public double leftY;
	public double rightY;
	public double width;
	public double height;
	public double faceHeight;
}
