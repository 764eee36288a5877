package app.ui;

/**
 * One face followed through a shot. The arrays hold one value per sample, NaN where the face was
 * not seen; first and last bound the samples it was seen in.
 */
public class FaceTrack {
	public int shot;
	public int first;
	public int last;
	public int samples;
	public double[] centerX;
	public double[] centerY;
	public double[] width;
	public double[] height;
	public double[] activity;
	public double[] speed;
	public double[] correlation;
	public double[] emphasis;

	public boolean has(int i) {
		return !Double.isNaN(centerX[i]);
	}
}
