package app.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Plans a horizontal crop path for a video from per-sample face detections.
 *
 * Pipeline: filter faces per sample → find shot boundaries → build face tracks per shot → pick a framing center per
 * sample (the whole group when it fits, else one emphasized subject) → split windows where two faces are too far
 * apart for one crop → median-smoothed camera path with eased moves. All positions are fractions of the source frame;
 * moves never cross shot boundaries.
 */
public abstract class SmartCropper {
	/**
	 * Any value of the property turns logging on.
	 */
	public static final boolean DEBUG = System.getProperty("ftdebug") != null;
	/** Face samples per second. */
	static final double SAMPLE_FPS = 8.0;
	/** How much stronger one track's emphasis must be than another's to win. */
	static final double EMPHASIS_MARGIN = 1.35;
	/**
	 * Lowest speed or emphasis that counts as activity.
	 */
	static final double EMPHASIS_MIN = 0.006;
	/** Samples a challenger must lead before the framing switches to it. */
	static final double EMPHASIS_HOLD = 6.4;
	/**
	 * 20 samples is 2.5 s.
	 */
	static final double SPLIT_MIN_SAMPLES = 20;
	static final double SPLIT_MAX_SWITCH = 6.0;
	static final double SPLIT_MIN_FULLRATIO = 0.35;
	static private final double FALLBACK_WINDOW_SEC = 2.0;

	/** Median of the non-NaN values in [start, end], or 0.5 when there are none. */
	public static double medianRange(double[] values, int start, int end) {
		// end is inclusive. With an even count this returns the upper of the two middle values
		// rather than their mean, so [0.2, 0.4, 0.6, 0.8] gives 0.6.
		double[] window = new double[end - start + 1];
		int count = 0;
		for(int frame = start; frame <= end; frame++)
			if(!Double.isNaN(values[frame]))
				window[count++] = values[frame];
		if(count == 0)
			return 0.5;
		double[] sorted = java.util.Arrays.copyOf(window, count);
		java.util.Arrays.sort(sorted);
		return sorted[count / 2];
	}

	public static CropPlan planCrop(ArrayList<FaceResult> results, int frameSamples, int decodedWidth, double durationSeconds, double aspect) {
		CropPlan plan = new CropPlan();
		plan.reason = "";
		plan.targetaspect = 0.5625;
		plan.windows = new ArrayList<>();
		plan.outfps = 30;
		plan.targetaspect = aspect;
		// Crop width as a fraction of the source width, capped at 1. For example 1080 * 0.5625 /
		// 1920 gives about 0.316. A non-positive input gives 1.0, which takes the early return
		// below.
		plan.frac = frameSamples > 0 && decodedWidth > 0 ? Math.min(1.0, decodedWidth * aspect / frameSamples) : 1.0;
		// Output frame count at 30 fps, at least 1; 10.0 s gives 300. The 1e-6 keeps exact
		// multiples from rounding up one extra frame.
		int outFrames = Math.max(1, (int) Math.ceil(durationSeconds * 30.0 - 1e-6));
		plan.centers = new double[outFrames];
		java.util.Arrays.fill(plan.centers, 0.5);

		// Early returns leave ok false and centers that hold the middle, 0.5, for every frame.
		if(plan.frac > 0.92) {
			// Verdict, as a reason text.
			plan.reason = aspect < 0.7 ? "the video is already vertical" : "the whole frame already fits this format";
			return plan;
		}
		int frameCount = results.size();
		if(frameCount < 3) {
			plan.reason = "too few frames";
			return plan;
		}

		// Keep faces that are tall enough and not much narrower than the widest one in the sample.
		double framefrac = plan.frac;
		ArrayList<ArrayList<FaceBox>> perFrame = new ArrayList<>();
		int sampledWithFace = 0;
		for(FaceResult r : results) {
			double maxw = 0;
			for(FaceBox f : r.boxes)
				if(f.getHeight() >= 0.045)
					maxw = Math.max(maxw, f.getWidth());
			ArrayList<FaceBox> kept = new ArrayList<>();
			for(FaceBox f : r.boxes)
				if(f.getHeight() >= 0.045 && f.getWidth() >= 0.33 * maxw)
					kept.add(f);
			if(!kept.isEmpty())
				sampledWithFace++;
			perFrame.add(kept);
		}
		plan.coverage = sampledWithFace / (double) frameCount;
		if(plan.coverage < 0.15) {
			plan.reason = "no faces found";
			return plan;
		}

		// Find shot boundaries from strong scene-change jumps. No subject or scene crosses a cut.
		float[] scene = new float[frameCount];
		for(int i = 0; i < frameCount; i++)
			scene[i] = results.get(i).scene;
		double med;
		if(frameCount <= 1) {
			med = 0;
		} else {
			// The median skips sample 0 because sample 0 can never start a new shot. The 24 floor
			// keeps quiet footage from cutting on small jumps; a median of 10 gives a cutline of
			// 35.
			float[] copy = java.util.Arrays.copyOfRange(scene, 1, frameCount);
			java.util.Arrays.sort(copy);
			med = copy[copy.length / 2];
		}
		double cutline = Math.max(24.0, med * 3.5);
		int[] shotn = new int[frameCount];
		int shots = 1;
		for(int k = 1; k < frameCount; k++) {
			if(scene[k] > cutline)
				shots++;
			// shotn[0] stays 0, and each later sample gets the number of cuts seen so far. shots ends
			// as the total shot count.
			shotn[k] = shots - 1;
		}
		plan.shotCount = shots;

		// Match detections to recent tracks of the same shot by center distance and size;
		// unmatched detections start new tracks.
		int maxgap = (int) Math.round(EMPHASIS_HOLD);
		ArrayList<FaceTrack> live = new ArrayList<>();
		for(int i = 0; i < frameCount; i++) {
			ArrayList<FaceBox> cand = new ArrayList<>(perFrame.get(i));
			ArrayList<FaceTrack> eligible = new ArrayList<>();
			for(FaceTrack track : live)
				if(track.shot == shotn[i] && track.last >= i - maxgap)
					eligible.add(track);
			// Greedy matching: each pass joins the closest detection–track pair inside the gate.
			// The track then leaves eligible, so it takes at most one detection per sample. Once
			// no pair fits the gate, every remaining detection starts its own track.
			while(!cand.isEmpty()) {
				double best = 1e9;
				FaceBox bestBox = null;
				FaceTrack bestTrack = null;
				for(FaceBox f : cand)
					for(FaceTrack track : eligible) {
						int last = track.last;
						double dx = Math.abs(f.getX() - track.centerX[last]);
						double dy = Math.abs(f.getY() - track.centerY[last]);
						// Vertical offset counts half. The gate scales with face width: two widths
						// of 0.1 allow a distance below 0.09.
						double dist = dy * 0.5 + dx;
						if(dist < Math.max(f.getWidth(), track.width[last]) * 0.6 + 0.03 && dist < best) {
							best = dist;
							bestBox = f;
							bestTrack = track;
						}
					}
				if(bestTrack != null) {
					assignDetection(bestTrack, i, bestBox);
					cand.remove(bestBox);
					eligible.remove(bestTrack);
				} else {
					for(FaceBox f : cand) {
						FaceTrack track = new FaceTrack();
						// With these bounds, the first assignDetection sets both first and last to
						// i.
						track.first = Integer.MAX_VALUE;
						track.last = -1;
						track.shot = shotn[i];
						track.centerX = allocNaN(frameCount);
						track.centerY = allocNaN(frameCount);
						track.width = allocNaN(frameCount);
						track.height = allocNaN(frameCount);
						track.activity = allocNaN(frameCount);
						assignDetection(track, i, f);
						live.add(track);
					}
					break;
				}
			}
		}
		// Fill short detection gaps by linear interpolation.
		int gaptol = Math.max(1, (int) Math.round(4.8));
		for(FaceTrack track : live) {
			for(int prev = -1, k = track.first; k <= track.last; k++) {
				if(!track.has(k))
					continue;
				if(prev >= 0) {
					int gap = k - prev;
					if(gap > 1 && gap - 1 <= gaptol)
						for(int n = prev + 1; n < k; n++) {
							double tt = (n - prev) / (double) gap;
							track.centerX[n] = track.centerX[prev] + (track.centerX[k] - track.centerX[prev]) * tt;
							track.centerY[n] = track.centerY[prev] + (track.centerY[k] - track.centerY[prev]) * tt;
							track.width[n] = track.width[prev] + (track.width[k] - track.width[prev]) * tt;
							track.height[n] = track.height[prev] + (track.height[k] - track.height[prev]) * tt;
						}
				}
				prev = k;
			}
		}
		// Smoothed speed of each track's activity signal.
		int smoothf = Math.max(1, (int) Math.round(4.8));
		for(FaceTrack track : live) {
			double[] speed = allocNaN(frameCount);
			for(int k = track.first + 1; k <= track.last; k++)
				if(track.has(k) && track.has(k - 1) && !Double.isNaN(track.activity[k]) && !Double.isNaN(track.activity[k - 1]))
					speed[k] = Math.abs(track.activity[k] - track.activity[k - 1]);
			track.speed = new double[frameCount];
			for(int k = 0; k < frameCount; k++) {
				double speedSum = 0;
				int speedCount = 0;
				for(int n = Math.max(0, k - smoothf); n <= Math.min(frameCount - 1, k + smoothf); n++)
					if(!Double.isNaN(speed[n])) {
						speedSum += speed[n];
						speedCount++;
					}
				track.speed[k] = speedCount >= 2 ? speedSum / speedCount : 0;
			}
		}
		// Samples whose level is far below the 90th percentile do not count as active.
		float[] faceArea = new float[frameCount];
		for(int i = 0; i < frameCount; i++)
			faceArea[i] = results.get(i).face;
		double sizeRef;
		if(frameCount == 0) {
			sizeRef = 0;
		} else {
			float[] ranked = faceArea.clone();
			java.util.Arrays.sort(ranked);
			// Reference is the 90th percentile of the per-sample level. With 50 samples it is the
			// sorted value at index 45. A reference of 0 or below marks every sample usable.
			sizeRef = ranked[(int) Math.min(ranked.length - 1, Math.floor(ranked.length * 0.90))];
		}
		boolean[] usable = new boolean[frameCount];
		for(int i = 0; i < frameCount; i++)
			usable[i] = sizeRef <= 0 || faceArea[i] > 0.22 * sizeRef;
		// Emphasis: track speed, boosted where it correlates with the per-sample level.
		int mwinh = Math.max(3, (int) Math.round(9.6));
		for(FaceTrack track : live) {
			double[] speed = allocNaN(frameCount);
			for(int k = track.first + 1; k <= track.last; k++)
				if(track.has(k) && track.has(k - 1) && !Double.isNaN(track.activity[k]) && !Double.isNaN(track.activity[k - 1]))
					speed[k] = Math.abs(track.activity[k] - track.activity[k - 1]);
			track.correlation = new double[frameCount];
			track.emphasis = new double[frameCount];
			for(int k = 0; k < frameCount; k++) {
				double corr = 0;
				if(sizeRef > 0) {
					double sxy = 0, sx = 0, sy = 0, sxx = 0, syy = 0;
					int nn = 0;
					for(int n = Math.max(0, k - mwinh); n <= Math.min(frameCount - 1, k + mwinh); n++)
						if(!Double.isNaN(speed[n])) {
							double x = speed[n], y = faceArea[n];
							nn++;
							sx += x;
							sy += y;
							sxx += x * x;
							syy += y * y;
							sxy += x * y;
						}
					if(nn >= 4) {
						double cov = sxy - sx * sy / nn;
						double vx = sxx - sx * sx / nn, vy = syy - sy * sy / nn;
						// Written as negations so that a NaN variance also leaves the correlation
						// at 0.
						if(!(vx <= 1e-12) && !(vy <= 1e-12))
							corr = cov / Math.sqrt(vx * vy);
					}
				}
				track.correlation[k] = corr;
				// A correlation of 1 doubles the speed (0.7 + 1.3). No correlation or a negative
				// one scales it to 0.7.
				track.emphasis[k] = track.speed[k] * (0.7 + 1.3 * Math.max(0.0, track.correlation[k]));
			}
		}
		// Per sample: framing center and span, hard and soft cuts, and samples covered by split windows.
		double[] fCenter = allocNaN(frameCount);
		double[] fSpan = new double[frameCount];
		boolean[] cuts = new boolean[frameCount];
		boolean[] holdCuts = new boolean[frameCount];
		boolean[] splitCovered = new boolean[frameCount];
		int splits = 0;
		for(int cs = 0; cs < frameCount; ) {
			int ce = cs;
			while(ce + 1 < frameCount && shotn[ce + 1] == shotn[cs])
				ce++;
			if(cs > 0)
				cuts[cs] = true;

			// Tracks of this shot with enough samples.
			ArrayList<FaceTrack> shotTracks = new ArrayList<>();
			for(FaceTrack track : live)
				if(track.shot == shotn[cs] && track.samples >= Math.max(2.0, 2.0))
					shotTracks.add(track);
			shotTracks.sort(new ModeComparator(4));
			// Per sample: index of the followed track, -2 for group framing, -1 for none.
			int[] fsel = new int[frameCount];
			FaceTrack hold = null, pend = null;
			int pendAge = 0, budget = 0;
			for(int i = cs; i <= ce; i++) {
				ArrayList<FaceTrack> vis = new ArrayList<>();
				for(FaceTrack track : shotTracks)
					if(track.has(i))
						vis.add(track);
				fsel[i] = -1;

				if(vis.isEmpty()) {
					if(i > cs && !Double.isNaN(fCenter[i - 1])) {
						fCenter[i] = fCenter[i - 1];
						fSpan[i] = fSpan[i - 1];
					}
					continue;
				}

				double spanL = 9.0, spanR = -9.0;
				for(FaceTrack track : vis) {
					spanL = Math.min(spanL, track.centerX[i] - track.width[i] / 2.0);
					spanR = Math.max(spanR, track.centerX[i] + track.width[i] / 2.0);
				}
				double need = spanR - spanL;

				double avail;
				// A group that was framed together gets a little more room to stay together.
				if(budget != 0 && vis.size() >= 2)
					avail = 0.94 * framefrac;
				else
					avail = 0.9 * framefrac;
				if(need <= avail) {
					budget = vis.size() >= 2 ? 1 : 0;
					fCenter[i] = (spanL + spanR) / 2.0;
					fSpan[i] = need;
					fsel[i] = -2;

					// Keeps a subject ready for when the group stops fitting.
					if(hold == null || !hold.has(i))
						hold = bestTrackAt(vis, i);
					pendAge = 0;
					continue;
				}
				budget = 0;

				// Pick a new subject when none is held or the held one has been missing for more than 8 samples.
				boolean reselect = hold == null;
				if(!reselect && !hold.has(i)) {
					// Walks back to the last sample where the held track was present. A track
					// never seen counts as lost.
					int seen = Math.min(i, hold.last);
					while(seen >= 0 && !hold.has(seen))
						seen--;
					if(seen < 0)
						seen = -999999;
					reselect = i - seen > 8.0;
				}
				if(reselect) {
					// Looks ahead 16 samples (2 s at 8 per second), never past the shot end. The
					// new subject must average above EMPHASIS_MIN and beat the runner-up by 1.35×,
					// otherwise the largest central face wins.
					int hi = Math.min(ce, i + (int) Math.round(FALLBACK_WINDOW_SEC * SAMPLE_FPS));
					hold = null;
					double bestem = 0;

					for(FaceTrack track : vis) {
						double s = 0;
						for(int n = i; n <= hi; n++)
							s += emphasisAt(track, n);
						double em = s / (hi - i + 1);
						if(em > bestem) {
							bestem = em;
							hold = track;
						}
					}
					if(hold != null && bestem > EMPHASIS_MIN) {
						double other = 0;
						for(FaceTrack track : vis)
							if(track != hold) {
								double s = 0;
								for(int n = i; n <= hi; n++)
									s += emphasisAt(track, n);
								other = Math.max(other, s / (hi - i + 1));
							}
						if(!(bestem > EMPHASIS_MARGIN * other))
							hold = bestTrackAt(vis, i);
					} else {
						hold = bestTrackAt(vis, i);
					}
					pendAge = 0;
				}

				// Promote an emphasized subject when its lead lasts.
				FaceTrack promote = null;
				double promem = 0;
				for(FaceTrack track : vis) {
					double e = track.emphasis[i];

					if(e > promem) {
						promem = e;
						promote = track;
					}
				}
				double holdem = hold.has(i) ? hold.emphasis[i] : 0;
				if(promote != null && promote != hold && usable[i] && promote.speed[i] > EMPHASIS_MIN && promem > EMPHASIS_MARGIN * holdem) {
					if(pend != promote) {
						pend = promote;
						pendAge = 0;
					}
					pendAge++;
				} else if(pendAge > 0) {
					// A challenger that stops leading loses its lead twice as fast.
					pendAge -= 2;
					pendAge = Math.max(0, pendAge);
				}
				// With a hold of 6.4 this needs 7 samples of lead. Each sample without the lead
				// takes 2 away.
				if(pendAge >= EMPHASIS_HOLD) {
					// Switch to the challenger, starting where its lead began.
					int k0 = Math.max(cs, i - pendAge + 1);
					while(k0 > cs + 1 && pend.has(k0 - 1) && pend.speed[k0 - 1] > EMPHASIS_MIN && pend.emphasis[k0 - 1] > EMPHASIS_MARGIN * emphasisAt(hold, k0 - 1))
						k0--;
					double fromCenter = Double.isNaN(fCenter[Math.max(cs, k0 - 1)]) ? 0.5 : fCenter[Math.max(cs, k0 - 1)];
					splits++;

					for(int n = k0; n <= i; n++) {
						fCenter[n] = pend.has(n) ? pend.centerX[n] : fromCenter;
						fSpan[n] = pend.has(n) ? pend.width[n] : fSpan[n];
					}
					// A jump over 35% of the crop width becomes a hard cut. A smaller one becomes
					// a soft cut, which later glides in 0.3 s.
					if(Math.abs(pend.centerX[i] - fromCenter) > framefrac * 0.35)
						cuts[k0] = true;
					else
						holdCuts[k0] = true;
					hold = pend;
					pend = null;
					pendAge = 0;
				}

				fCenter[i] = hold.has(i) ? hold.centerX[i] : Double.isNaN(fCenter[Math.max(0, i - 1)]) ? 0.5 : fCenter[Math.max(0, i - 1)];
				fSpan[i] = hold.has(i) ? hold.width[i] : i > 0 ? fSpan[i - 1] : 0;
				fsel[i] = shotTracks.indexOf(hold);
			}
			// Only the first two tracks in the sorted order are checked for split windows.
			if(shotTracks.size() >= 2)
				resolvePair(plan, shotTracks.get(0), shotTracks.get(1), cs, ce, framefrac, fsel, shotTracks, usable, splitCovered);
			cs = ce + 1;
		}
		plan.splits = splits;
		// Samples without a center take the next known one in the same shot, else the middle.
		for(int i = 0; i < frameCount; ) {
			if(!Double.isNaN(fCenter[i])) {
				i++;
				continue;
			}
			int j = i;
			while(j < frameCount && Double.isNaN(fCenter[j]) && shotn[j] == shotn[i])
				j++;
			double center = j < frameCount && shotn[j] == shotn[i] ? fCenter[j] : 0.5;
			double span = j < frameCount && shotn[j] == shotn[i] ? fSpan[j] : 0.0;
			for(int n = i; n < j; n++) {
				fCenter[n] = center;
				fSpan[n] = span;
			}
			i = j;
		}

		// Map sample centers to output frames; no interpolation across a hard cut.
		double[] raw = new double[outFrames];
		boolean[] outCut = new boolean[outFrames];
		boolean[] softCut = new boolean[outFrames];
		for(int m = 0; m < outFrames; m++) {
			// Convert output time to sample time.
			double s = m / (double) plan.outfps * SAMPLE_FPS;
			int a = Math.min(frameCount - 1, (int) Math.floor(s + 1e-9));
			int b = Math.min(frameCount - 1, a + 1);
			double u = s - a;
			raw[m] = cuts[b] && b != a ? fCenter[a] : fCenter[a] + (fCenter[b] - fCenter[a]) * Math.max(0.0, Math.min(1.0, u));
		}
		for(int k = 1; k < frameCount; k++) {
			// Use ceil: the first output frame at or after a cut carries it.
			int m = (int) Math.ceil(k / SAMPLE_FPS * plan.outfps - 1e-9);
			if(m >= outFrames)
				continue;
			if(cuts[k])
				outCut[m] = true;
			if(holdCuts[k])
				softCut[m] = true;
		}
		// Median-smooth the raw centers within each cut segment.
		int swin = (int) Math.round(9.0);
		double[] smoothed = new double[outFrames];
		for(int cs = 0, ce; cs < outFrames; cs = ce + 1) {
			ce = cs;
			while(ce + 1 < outFrames && !outCut[ce + 1])
				ce++;
			for(int k = cs; k <= ce; k++) {
				double[] seg = java.util.Arrays.copyOfRange(raw, Math.max(cs, k - swin), Math.min(ce, k + swin) + 1);
				java.util.Arrays.sort(seg);
				smoothed[k] = seg[seg.length / 2];
			}
		}
		double[] reqSpan = new double[outFrames];
		for(int m = 0; m < outFrames; m++)
			reqSpan[m] = fSpan[Math.min(frameCount - 1, (int) Math.floor(m / (double) plan.outfps * SAMPLE_FPS + 1e-9))];
		// Camera path per cut segment: hold a position and move only when the target has clearly left it.
		double wMax = 1.0 - framefrac / 2.0;
		int pwin = Math.max(1, (int) Math.round(15.0));
		int cutCount = 0;
		for(int cs = 0, ce; cs < outFrames; cs = ce + 1) {
			ce = cs;
			while(ce + 1 < outFrames && !outCut[ce + 1])
				ce++;
			if(outCut[cs])
				cutCount++;
			// A segment starts at the median of its first 16 frames.
			double startPosition = clamp(medianRange(smoothed, cs, Math.min(ce, cs + (int) Math.round(15.0))), framefrac / 2.0, wMax);
			int glideEnd = cs - 1;
			double position = startPosition;
			int lastDir = 0;
			for(int k = cs; k <= ce; k++)
				plan.centers[k] = startPosition;
			for(int k = cs; k <= ce; k++) {
				double target = clamp(smoothed[k], framefrac / 2.0, wMax);
				double dx = target - position;
				double slack = Math.abs(smoothed[k] - position);
				double reach = reqSpan[k] / 2.0 + slack;
				// reach is half the needed span plus the distance from the current position. Past
				// 52% of the crop width the move is forced and may reverse at once. Moves under 3%
				// of the crop width are never forced.
				boolean forced = reach > 0.52 * framefrac && Math.abs(dx) > framefrac * 0.03;
				boolean edge = forced || reqSpan[k] < 0.6 * framefrac && reach > 0.46 * framefrac && Math.abs(dx) > framefrac * 0.03;
				boolean soft = softCut[k];
				boolean shift = soft || edge;
				// Otherwise the target must be over 12% away now, and over 9.6% away for every
				// frame of the next 15 (or up to the segment end).
				if(!shift && Math.abs(dx) > 0.12 * framefrac) {
					int far = 0, horizon = Math.min(ce, k + pwin);

					for(int n = k; n <= horizon; n++)
						if(Math.abs(clamp(smoothed[n], framefrac / 2.0, wMax) - position) > 0.096 * framefrac)
							far++;
					shift = far >= Math.min(pwin, ce - k + 1);
				}
				if(!shift) {
					plan.centers[k] = position;
					continue;
				}
				// New target: the middle of the coming range when it is compact, else its median.
				int hi = Math.min(ce, k + (int) Math.round(45.0));
				double needmin = 9.0, needmax = -9.0;
				for(int q1 = k; q1 <= hi; q1++) {
					needmin = Math.min(needmin, smoothed[q1]);
					needmax = Math.max(needmax, smoothed[q1]);
				}
				double pAfter;
				if(!(needmax - needmin <= 0.192 * framefrac)) {
					pAfter = medianRange(smoothed, k, Math.min(ce, k + (int) Math.round(24.0)));
				} else {
					pAfter = (needmin + needmax) / 2.0;
				}
				pAfter = clamp(pAfter, framefrac / 2.0, wMax);
				double move = pAfter - position;
				if(Math.abs(move) < framefrac * 0.03) {
					plan.centers[k] = position;
					continue;
				}
				// A quick reversal of the previous move is ignored.
				int dir = pAfter > position ? 1 : -1;
				boolean backReversal = !soft && !forced && dir == -lastDir;
				// A reversal within 21 frames of the previous glide's end is ignored. lastDir
				// starts at 0, so the first move is never a reversal.
				if(backReversal && k - glideEnd < 21.0) {
					plan.centers[k] = position;
					continue;
				}
				if(DEBUG)
					System.out.println(String.format(Locale.US, "move k=%d P=%.3f Q=%.3f quick=%b edge=%b cut=%b reach=%.3f span=%.3f cw=%.3f",
							k, position, pAfter, soft, edge, forced, reach / framefrac, reqSpan[k] / framefrac, framefrac));
				// Longer moves for larger distances; soft cuts move quickly.
				double dsec = soft ? 0.3 : clamp(Math.abs(move) * 1.4 / framefrac + 0.6, 0.7, 1.8);
				int len = Math.max(2, (int) Math.round(dsec * plan.outfps));
				// Keep the glide within the segment and never overlap the previous one.
				int t0 = Math.max(Math.max(cs, glideEnd + 1), k - (int) Math.round((soft ? 0.1 : dsec * 0.35) * plan.outfps));
				int t1 = Math.min(ce, t0 + len);
				// Start from the position already placed before the glide.
				double prev = t0 > cs ? plan.centers[t0 - 1] : position;
				for(int n = t0; n <= t1; n++) {
					// smootherstep: flat at both ends.
					double u2 = t1 == t0 ? 1.0 : (n - t0) / (double) (t1 - t0);
					// 6u^5 - 15u^4 + 10u^3 has zero slope and zero curvature at both ends; u = 0.5
					// gives 0.5.
					double ease = u2 * u2 * u2 * (u2 * (u2 * 6 - 15) + 10);
					plan.centers[n] = prev + (pAfter - prev) * ease;
				}
				glideEnd = t1;
				if(!soft)
					plan.moves++;
				// Frames after the glide hold the new target until a later move overwrites them.
				// Setting k to glideEnd resumes the scan right after the glide.
				for(int n = glideEnd + 1; n <= ce; n++)
					plan.centers[n] = pAfter;
				position = pAfter;
				lastDir = dir;
				k = glideEnd;
			}
		}
		plan.cuts = cutCount;
		plan.cutMask = outCut;

		// Merge neighbouring split windows that frame the same two positions.
		if(!plan.windows.isEmpty()) {
			plan.windows.sort(new ModeComparator(5));
			ArrayList<CropWindow> merged = new ArrayList<>();
			for(CropWindow w : plan.windows) {
				CropWindow last = merged.isEmpty() ? null : (CropWindow) AspectUtils.fromEnd(merged, 1);
				// Windows merge when they are less than 1.5 s apart and both horizontal centers
				// are within 0.08.
				if(last != null && w.start - last.end < 1.5 && Math.abs(w.leftX - last.leftX) < 0.08 && Math.abs(w.rightX - last.rightX) < 0.08) {
					last.end = w.end;
					if(w.width < last.width) {
						// Keep the narrower window and its centers.
						last.width = w.width;
						last.height = w.height;
						last.leftX = w.leftX;
						last.rightX = w.rightX;
					}
					last.faceHeight = Math.max(last.faceHeight, w.faceHeight);
				} else {
					merged.add(w);
				}
			}
			plan.windows = merged;
			double smax = 0, hmax = 0;
			for(CropWindow w : plan.windows) {
				smax = Math.max(smax, w.width);
				hmax = Math.max(hmax, w.height);
				// Offset the vertical centers by face size and window height, then keep every window inside the frame.
				w.leftY = w.leftY - w.faceHeight * 0.1 + w.height / 6.0;
				w.rightY = w.rightY - w.faceHeight * 0.1 + w.height / 6.0;
				w.leftX = clamp(w.leftX, w.width / 2.0, 1.0 - w.width / 2.0);
				w.rightX = clamp(w.rightX, w.width / 2.0, 1.0 - w.width / 2.0);
				w.leftY = clamp(w.leftY, w.height / 2.0, 1.0 - w.height / 2.0);
				w.rightY = clamp(w.rightY, w.height / 2.0, 1.0 - w.height / 2.0);
			}
			plan.wMaxHeadroom = hmax;
		}
		plan.ok = true;
		return plan;
	}

	/** Records one detection on a track at a sample. */
	public static void assignDetection(FaceTrack track, int i, FaceBox f) {
		track.centerX[i] = f.getX();
		track.centerY[i] = f.getY();
		track.width[i] = f.getWidth();
		track.height[i] = f.getHeight();
		// Negative activity is stored as NaN, so it never contributes to speed.
		track.activity[i] = f.activity < 0 ? Double.NaN : f.activity;
		track.first = Math.min(track.first, i);
		track.last = Math.max(track.last, i);
		track.samples++;
	}

	/** One line per sample: level and scene value, then every face box. */
	public static String describeFrames(ArrayList<FaceResult> results) {
		StringBuilder builder = new StringBuilder();
		for(FaceResult r : results) {
			builder.append(String.format(Locale.US, "%.5f %.2f", r.face, r.scene));
			for(FaceBox f : r.boxes)
				builder.append(String.format(Locale.US, "|%.4f %.4f %.4f %.4f %.4f", f.x, f.y, f.height, f.width, f.activity));
			builder.append('\n');
		}
		return builder.toString();
	}

	/** Smoothed activity speed of a track at a sample, or 0 when the track is not there. */
	public static double smoothedAt(FaceTrack track, int i) {
		return track == null || !track.has(i) ? 0.0 : track.speed[i];
	}

	/** Emphasis of a track at a sample, falling back to its smoothed speed. */
	public static double emphasisAt(FaceTrack track, int i) {
		return track == null || !track.has(i) || track.emphasis == null ? smoothedAt(track, i) : track.emphasis[i];
	}

	/** The largest, most central track at a sample. */
	public static FaceTrack bestTrackAt(ArrayList<FaceTrack> tracks, int i) {
		FaceTrack best = null;
		double bestScore = -1;
		for(FaceTrack t : tracks) {
			double area = t.width[i] * t.height[i], cx = t.centerX[i];
			// A face at the frame edge (offset 0.5) keeps 60% of its area score.
			double score = area * (1 - 0.8 * Math.abs(cx - 0.5));
			if(score > bestScore) {
				bestScore = score;
				best = t;
			}
		}
		return best;
	}

	/** Whether two faces at a sample span more than 90% of the crop width. */
	public static boolean tracksApart(FaceTrack a, FaceTrack b, int i, double wc) {
		double[] aWidth = a.width, aCenter = a.centerX;
		double[] bWidth = b.width, bCenter = b.centerX;
		if(!a.has(i) || !b.has(i))
			return false;
		double l = Math.min(aCenter[i] - aWidth[i] / 2, bCenter[i] - bWidth[i] / 2);
		double r = Math.max(aCenter[i] + aWidth[i] / 2, bCenter[i] + bWidth[i] / 2);
		// A missing face at i counts as not apart.
		return r - l > 0.9 * wc;
	}

	/** Finds stretches where two faces are too far apart for one crop and emits split windows for them. */
	public static void resolvePair(CropPlan plan, FaceTrack a, FaceTrack b, int cs, int ce, double wc, int[] fsel, ArrayList<FaceTrack> shotTracks, boolean[] usable, boolean[] splitCovered) {
		// After the swap, a is the track that started further left.
		if(a.centerX[a.first] > b.centerX[b.first]) {
			// a is the face that starts further left.
			FaceTrack swap = a;
			a = b;
			b = swap;
		}
		// Samples the pair may come back together before a stretch ends.
		int tol = (int) Math.round(4.8);
		for(int i = cs; i <= ce; ) {
			if(!tracksApart(a, b, i, wc)) {
				i++;
				continue;
			}
			int e = i, gap = 0, j = i;
			for(; ; j++) {
				if(j + 1 > ce)
					break;
				if(tracksApart(a, b, j + 1, wc)) {
					e = j + 1;
					gap = 0;
				} else if(++gap > tol)
					break;
			}
			// Stretches shorter than 3 s (24 samples) are skipped.
			if((e - i + 1) / SAMPLE_FPS < 3.0) {
				i = Math.max(j, i) + 1;
				continue;
			}
			// flips counts changes of the followed track. Group framing (-2) and no track (-1) are
			// ignored.
			int prev = Integer.MIN_VALUE, flips = 0, usableCount = 0, leaderless = 0;
			for(int k = i; k <= e; k++) {
				int w = fsel[k];
				if(w >= 0) {
					if(prev != Integer.MIN_VALUE && w != prev)
						flips++;
					prev = w;
				}
				if(usable[k]) {
					usableCount++;
					double ea = smoothedAt(a, k), eb = smoothedAt(b, k);
					if(Math.max(ea, eb) < EMPHASIS_MIN || Math.max(ea, eb) < EMPHASIS_MARGIN * Math.min(ea, eb))
						leaderless++;
				}
			}
			// churn means at least 2 flips and under 6 s per flip on average. weak means at least
			// 60% of usable samples have no clear leader. Either one gives a split window over the
			// whole stretch; otherwise only the sub-ranges found below get one.
			boolean churn = flips >= 2 && (e - i + 1) / SAMPLE_FPS / flips < SPLIT_MAX_SWITCH;
			boolean weak = usableCount > 0 && leaderless >= 0.6 * usableCount;
			if(!churn && !weak) {
				int m = e - i + 1;
				ArrayList<int[]> ivs = new ArrayList<>();
				if(!(m < SPLIT_MIN_SAMPLES)) {
					// 0 = a dominates, 1 = b dominates, 2 = both active, -1 = unclear.
					int[] dom = new int[m];
					for(int k = i; k <= e; k++) {
						double ea = emphasisAt(a, k), eb = emphasisAt(b, k), sa = smoothedAt(a, k), sb = smoothedAt(b, k);
						int d = -1;
						if(usable[k] && Math.max(sa, sb) >= EMPHASIS_MIN)
							d = ea > EMPHASIS_MARGIN * eb ? 0 : eb > EMPHASIS_MARGIN * ea ? 1 : Math.min(sa, sb) >= EMPHASIS_MIN ? 2 : -1;
						dom[k - i] = d;
					}
					// switchAt records where the preferred face changes after a run of 6 samples. The
					// first preference is not recorded.
					int minRun = Math.max(1, (int) Math.round(EMPHASIS_HOLD));
					ArrayList<Integer> switchAt = new ArrayList<>();
					{
						int last = -1, start = 0, run = 0;
						int prefer = -1;
						for(int k = 0; k < m; k++) {
							int v = dom[k];
							if(v != 0 && v != 1)
								continue;
							if(v == last)
								run++;
							else {
								last = v;
								start = k;
								run = 1;
							}
							if(run >= minRun && last != prefer) {
								if(prefer != -1)
									switchAt.add(start);
								prefer = last;
							}
						}
					}
					int spreadRadius = (int) Math.round(24.0);
					boolean[] spread = new boolean[m];
					for(int k = 0; k < m; k++) {
						int a0 = Math.max(0, k - spreadRadius), b0 = Math.min(e - i, k + spreadRadius);
						int flipc = 0, amb = 0, known = 0;
						for(int q : switchAt)
							if(q >= a0 && q <= b0)
								flipc++;
						for(int q = a0; q <= b0; q++) {
							int dv = dom[q];
							if(dv >= 0)
								known++;
							if(dv == 2)
								amb++;
						}
						// A sample is spread when its ±24-sample window (6 s) holds at least 2
						// switches, or holds at least 8 samples with a known state of which 35% or
						// more are both-active.
						spread[k] = flipc >= 2 || known >= 8.0 && amb >= SPLIT_MIN_FULLRATIO * known;
					}
					// A span opens after 8 spread samples in a row and closes after 16 without. It
					// is kept only if it reaches 20 samples, counting to its last spread sample.
					int minSpan = (int) Math.round(8.0);
					int gapTol = (int) Math.round(16.0);
					int spanGap = 0, spanLen = 0, spanStart = -1, spanEnd = -1;
					for(int k = 0; k < m; k++) {
						if(spread[k]) {
							spanLen++;
							spanEnd = k;
							spanGap = 0;
						} else {
							spanGap++;
							spanLen = 0;
						}
						if(spanStart < 0 && spanLen >= minSpan) {
							spanStart = k - spanLen + 1;
						} else if(spanStart >= 0 && spanGap >= gapTol) {
							int s2 = spanStart, e2 = spanEnd;
							if(e2 - s2 + 1 >= SPLIT_MIN_SAMPLES)
								ivs.add(new int[] { i + s2, i + e2 });
							spanStart = -1;
						}
					}
					if(spanStart >= 0 && e - i - spanStart + 1 >= SPLIT_MIN_SAMPLES)
						ivs.add(new int[] { i + spanStart, i + m - 1 });
				}
				for(int[] iv : ivs)
					emitSegment(plan, a, b, iv[0], iv[1], splitCovered, shotTracks);
			} else {
				emitSegment(plan, a, b, i, e, splitCovered, shotTracks);
			}
			i = Math.max(j, i) + 1;
		}
	}

	/** Emits a split window that shows a and b side by side, or counts a fallback when they do not fit. */
	public static void emitSegment(CropPlan plan, FaceTrack a, FaceTrack b, int i, int e, boolean[] splitCovered, ArrayList<FaceTrack> shotTracks) {
		// Source frame aspect, recovered from the crop fraction.
		double sourceAspect = plan.frac > 0.0 ? plan.targetaspect / plan.frac : 16.0 / 9;
		double hmed = Math.max(medianRange(a.height, i, e), medianRange(b.height, i, e));
		double aspect2 = plan.targetaspect * 2.0;
		// Widest and narrowest window widths to try, from the face height.
		double maxWidth = Math.min(plan.targetaspect < 0.7 ? 0.6 : 0.95, clamp(hmed * 4.2, 0.45, 1.0) * aspect2 / sourceAspect);
		double minWidth = Math.max(0.4, 2.6 * hmed) * aspect2 / sourceAspect;
		ArrayList<double[]> faces = new ArrayList<>();
		// Each entry is {center, width, is a, is b}. Other tracks count as blockers when present
		// in at least 20% of the samples, and at least 2.
		faces.add(new double[] { medianRange(a.centerX, i, e), medianRange(a.width, i, e), 1, 0 });
		faces.add(new double[] { medianRange(b.centerX, i, e), medianRange(b.width, i, e), 0, 1 });
		for(FaceTrack t : shotTracks)
			if(t != a && t != b) {
				int n = 0;
				for(int k = i; k <= e; k++)
					if(t.has(k))
						n++;
				if(n >= Math.max(2.0, 0.2 * (e - i + 1)))
					faces.add(new double[] { medianRange(t.centerX, i, e), medianRange(t.width, i, e), 0, 0 });
			}
		double[] fA = faces.get(0), fB = faces.get(1);
		double[] gA = findFreeGap(fA, faces), gB = findFreeGap(fB, faces);
		double[] sol = null;
		if(gA != null && gB != null) {
			// Tries 41 widths from widest to narrowest and keeps the first where both faces fit.
			// The height inverts the width conversion.
			for(int k = 0; k <= 40; k++) {
				double wcand = maxWidth - k * (maxWidth - minWidth) / 40;
				if(wcand < minWidth - 1e-9)
					break;
				double ca = solveCenter(fA, gA, wcand), cb = solveCenter(fB, gB, wcand);
				if(!Double.isNaN(ca) && !Double.isNaN(cb)) {
					sol = new double[] { ca, cb, wcand, wcand * sourceAspect / aspect2 };
					break;
				}
			}
		}
		if(sol == null) {
			plan.fallbacks++;
			return;
		}
		CropWindow cw = new CropWindow();
		cw.start = i / SAMPLE_FPS;
		cw.end = (e + 1) / SAMPLE_FPS;
		cw.leftX = sol[0];
		cw.rightX = sol[1];
		cw.width = sol[2];
		cw.height = sol[3];
		cw.faceHeight = hmed;
		cw.leftY = medianRange(a.centerY, i, e);
		cw.rightY = medianRange(b.centerY, i, e);
		plan.wMaxHeadroom = Math.max(plan.wMaxHeadroom, hmed);
		plan.windows.add(cw);
		for(int k = i; k <= e; k++)
			splitCovered[k] = true;
	}

	/** Crop start, as a fraction of the free range, that puts a point at 42% of the crop width. */
	public static double offsetStart(double c, double wc) {
		// Start is a fraction of the free range 1 - wc. c = 0.5 and wc = 0.4 give (0.5 - 0.168) /
		// 0.6, about 0.553. Near-full widths return 0 to avoid dividing by zero.
		return wc >= 0.9999 ? 0 : clamp((c - 0.42 * wc) / (1 - wc), 0, 1);
	}

	/** Crop start, as a fraction of the free range, that centers a point in the crop. */
	public static double halfWidthStart(double c, double wc) {
		return wc >= 0.9999 ? 0 : clamp((c - wc / 2) / (1 - wc), 0, 1);
	}

	/** Free horizontal range around a face that no other face intrudes on, or null when the face does not fit in it. */
	public static double[] findFreeGap(double[] self, ArrayList<double[]> all) {
		double lo = 0, hi = 1;
		for(double[] f : all) {
			if(f == self)
				continue;
			// A neighbour blocks up to twice its width (at least 0.02) from its center. A
			// neighbour at 0.7 with width 0.1 limits hi to 0.5. The face needs a margin of 15% of
			// its width on both sides.
			double fw = Math.max(f[1], 0.02) * 2;
			if(f[0] < self[0])
				lo = Math.max(lo, f[0] + fw);
			else
				hi = Math.min(hi, f[0] - fw);
		}
		double need = 0.15 * self[1];
		return self[0] - self[1] / 2 - need < lo - 1e-9 || self[0] + self[1] / 2 + need > hi + 1e-9 ? null : new double[] { lo, hi };
	}

	public static double[] allocNaN(int n) {
		double[] a = new double[n];
		java.util.Arrays.fill(a, Double.NaN);
		return a;
	}

	public static double clamp(double v, double a, double b) {
		return v < a ? a : v > b ? b : v;
	}

	/** Crop center for a face and a window of the given width inside the face's free gap, or NaN when it does not fit. */
	public static double solveCenter(double[] face, double[] gap, double width) {
		double lo = Math.max(gap[0], 0.0);
		double hi = Math.min(gap[1], 1.0);
		if(!(hi - lo < width - 1e-9)) {
			double half = width / 2.0;
			double center = clamp(face[0], lo + half, hi - half);
			double margin = 0.15 * face[1];
			double faceHalf = face[1] / 2.0;
			// The face with its 15% margin must lie inside the window, and its center may sit at
			// most 22% of the width off the window center.
			if(!(face[0] - faceHalf - margin < center - half - 1e-9) && !(faceHalf + face[0] + margin > center + half + 1e-9)
					&& !(Math.abs(face[0] - center) > 0.22 * width + 1e-9))
				return center;
		}
		return Double.NaN;
	}
}
