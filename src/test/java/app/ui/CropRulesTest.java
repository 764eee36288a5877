package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

/** Rules of the crop planner: its verdicts, scene cuts and two-face split windows. */
public class CropRulesTest {
	/** Samples at 8 per second; each face is {centre x, from sample, to sample}, 0.1 wide and 0.2 high. */
	static ArrayList<FaceResult> samples(int count, int cutAt, double[]... faces) {
		ArrayList<FaceResult> out = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			ArrayList<FaceBox> boxes = new ArrayList<>();
			for (double[] f : faces) {
				if (i >= f[1] && i <= f[2]) {
					boxes.add(new FaceBox((float) f[0] - 0.05f, 0.3f, (float) f[0] + 0.05f, 0.5f, 1f));
				}
			}
			out.add(new FaceResult(boxes, 0f, i == cutAt ? 80f : 2f));
		}
		return out;
	}

	@Test
	public void givesReasonsWhenThereIsNothingToPlan() {
		CropPlan vertical = SmartCropper.planCrop(samples(40, -1, new double[] {0.3, 0, 39}), 1080, 1920, 5.0, 0.5625);
		assertEquals("the video is already vertical", vertical.reason);
		assertFalse(vertical.ok);
		assertEquals(150, vertical.centers.length);
		assertEquals(0.5, vertical.centers[100], 0.0);
		assertEquals("too few frames", SmartCropper.planCrop(samples(2, -1), 1920, 1080, 5.0, 0.5625).reason);
		// A face in under 15% of the samples is no face.
		CropPlan none = SmartCropper.planCrop(samples(40, -1, new double[] {0.3, 0, 4}), 1920, 1080, 5.0, 0.5625);
		assertEquals("no faces found", none.reason);
		assertFalse(none.ok);
	}

	@Test
	public void followsOneFaceAndCutsHardAtASceneChange() {
		// 1080 * 0.5625 / 1920: the crop is 0.316 of the width.
		CropPlan one = SmartCropper.planCrop(samples(40, -1, new double[] {0.3, 0, 39}), 1920, 1080, 5.0, 0.5625);
		assertTrue(one.ok);
		assertEquals(0.316, one.frac, 0.001);
		assertEquals(0.3, one.centers[0], 0.01);
		assertEquals(0.3, one.centers[149], 0.01);

		CropPlan cut = SmartCropper.planCrop(samples(40, 20, new double[] {0.25, 0, 19}, new double[] {0.75, 20, 39}), 1920, 1080, 5.0, 0.5625);
		assertTrue(cut.ok);
		assertEquals(2, cut.shotCount);
		assertEquals(1, cut.cuts);
		// Sample 20 is 2.5 s, output frame 75: the crop jumps there without a glide.
		assertTrue(cut.cutMask[75]);
		assertEquals(0.25, cut.centers[74], 0.01);
		assertEquals(0.75, cut.centers[75], 0.01);
	}

	@Test
	public void splitsTwoFacesTooFarApartForOneCrop() {
		// Six seconds of two faces with no leader, 0.6 apart: one window shows both, stacked.
		CropPlan apart = SmartCropper.planCrop(samples(48, -1, new double[] {0.2, 0, 47}, new double[] {0.8, 0, 47}), 1920, 1080, 6.0, 0.5625);
		assertTrue(apart.ok);
		assertEquals(1, apart.windows.size());
		CropWindow w = apart.windows.get(0);
		assertEquals(0.0, w.start, 0.0);
		assertEquals(6.0, w.end, 0.0);
		assertTrue(w.leftX < 0.3 && w.rightX > 0.7);
		assertTrue(Math.abs(w.leftX - 0.2) < 0.22 * w.width && Math.abs(w.rightX - 0.8) < 0.22 * w.width);
		// Faces that fit one crop together are framed together.
		CropPlan close = SmartCropper.planCrop(samples(48, -1, new double[] {0.42, 0, 47}, new double[] {0.58, 0, 47}), 1920, 1080, 6.0, 0.5625);
		assertTrue(close.windows.isEmpty());
		assertEquals(0.5, close.centers[90], 0.01);
	}
}
