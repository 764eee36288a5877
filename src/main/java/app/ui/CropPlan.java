package app.ui;

import java.util.ArrayList;

/**
 * A crop path for one clip: the crop centre per output frame (centers), the frames that start a new
 * shot (cutMask) and the two-face split windows. reason says why when no plan was made
 * (ok false).
 */
public class CropPlan {
	public String reason;
	public double targetaspect;
	public ArrayList<CropWindow> windows;
	public int outfps;
	/** Crop width as a fraction of the source width. */
	public double frac;
	public double[] centers;
	/** Share of samples with a face. */
	public double coverage;
	public int shotCount;
	public int splits;
	public int moves;
	public int cuts;
	public boolean[] cutMask;
	public double wMaxHeadroom;
	/** Split stretches where the two faces did not fit. */
	public int fallbacks;
	public boolean ok;
}
