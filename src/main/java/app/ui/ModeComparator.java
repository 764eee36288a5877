package app.ui;

import java.util.Comparator;

/** Orders for the crop planner: 4 face tracks by samples, most first; 5 split windows by start. */
public final class ModeComparator implements Comparator<Object> {
	public final int mode;

	public ModeComparator(int mode) {
		this.mode = mode;
	}

	@Override
	public int compare(Object a, Object b) {
		if (mode == 4) {
			return Integer.compare(((FaceTrack) b).samples, ((FaceTrack) a).samples);
		}
		return Double.compare(((CropWindow) a).start, ((CropWindow) b).start);
	}
}
