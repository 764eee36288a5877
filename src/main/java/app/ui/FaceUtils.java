package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;

import com.google.mediapipe.framework.image.BitmapImageBuilder;
import com.google.mediapipe.tasks.components.containers.Category;
import com.google.mediapipe.tasks.components.containers.Detection;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker;
import com.google.mediapipe.tasks.vision.objectdetector.ObjectDetector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Face and body detection for face tracking, and the start-up check of the face model. */
public final class FaceUtils {
	public static final String FACE_MODEL = "face_landmarker.task";
	public static final String BODY_MODEL = "efficientdet_lite0.tflite";
	/** 0 not checked, 1 checking, 2 ready, 3 failed. */
	public static volatile int state;
	/** Frames between extra detection passes: once a second at 8 frames per second. */
	public static int detectInterval = 8;
	/** Vertical strips searched again for small faces, as fractions of the width. */
	public static final float[][] cropWindows = {{0f, 0.5f}, {0.25f, 0.75f}, {0.5f, 1f}};
	private static final StringBuilder log = new StringBuilder();
	private static final Map<Integer, ObjectDetector> bodyDetectors = new ConcurrentHashMap<>();
	private static FaceLandmarker checkLandmarker;

	private FaceUtils() {
	}

	/** A face landmarker for still frames, finding up to four faces. */
	public static FaceLandmarker newLandmarker(Context context) {
		return FaceLandmarker.createFromOptions(context, FaceLandmarker.FaceLandmarkerOptions.builder()
				.setBaseOptions(BaseOptions.builder().setModelAssetPath(FACE_MODEL).build())
				.setRunningMode(RunningMode.IMAGE)
				.setNumFaces(4)
				.setMinFaceDetectionConfidence(0.5f)
				.build());
	}

	/** Loads the face model and runs it once on a blank frame; the outcome goes to the log. */
	public static void prepare(Context context) throws Exception {
		state = 1;
		long start = System.currentTimeMillis();
		try {
			FaceLandmarker landmarker = newLandmarker(context);
			checkLandmarker = landmarker;
			long loaded = System.currentTimeMillis();
			Bitmap probe = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
			int found = detectFaces(landmarker, probe).size();
			probe.recycle();
			addLog("Face tracking ready (model " + (loaded - start) + " ms, test frame " + (System.currentTimeMillis() - loaded)
					+ " ms, " + found + " faces)");
			state = 2;
		} catch (Throwable t) {
			state = 3;
			addLog("Face tracking unavailable: " + describeError(t));
			throw t;
		}
	}

	/** The log lines since the last call. */
	public static String drainLog() {
		synchronized (log) {
			String text = log.toString().trim();
			log.setLength(0);
			return text;
		}
	}

	/** Ends the start-up check and frees its landmarker. */
	public static void finishLoad() {
		FaceLandmarker landmarker = checkLandmarker;
		checkLandmarker = null;
		if (landmarker != null) {
			landmarker.close();
		}
		if (state == 1) {
			state = 3;
		}
	}

	private static void addLog(String line) {
		synchronized (log) {
			log.append(line).append('\n');
		}
	}

	/**
	 * Faces in the frame, each the bounds of its landmarks. With a full face mesh the activity is
	 * the inner lip gap (points 13 and 14) over the face height.
	 */
	public static ArrayList detectFaces(FaceLandmarker landmarker, Bitmap bitmap) {
		ArrayList<FaceBox> faces = new ArrayList<>();
		for (List<NormalizedLandmark> points : landmarker.detect(new BitmapImageBuilder(bitmap).build()).faceLandmarks()) {
			float left = 1f, top = 1f, right = 0f, bottom = 0f;
			for (NormalizedLandmark p : points) {
				left = Math.min(left, p.x());
				top = Math.min(top, p.y());
				right = Math.max(right, p.x());
				bottom = Math.max(bottom, p.y());
			}
			left = Math.max(0f, left);
			top = Math.max(0f, top);
			right = Math.min(1f, right);
			bottom = Math.min(1f, bottom);
			if (right <= left || bottom <= top) {
				continue;
			}
			FaceBox box = new FaceBox(left, top, right, bottom, 1f);
			if (points.size() >= 468) {
				box.activity = Math.abs(points.get(14).y() - points.get(13).y()) / box.height;
			}
			faces.add(box);
		}
		return faces;
	}

	/** Mean absolute difference of two 32x18 luma thumbnails, 0 to 255. */
	public static double lumaDistance(float[] a, float[] b) {
		double sum = 0;
		for (int i = 0; i < a.length; i++) {
			sum += Math.abs(a[i] - b[i]);
		}
		return sum / a.length;
	}

	/** The person detector of one face-tracking worker, made on first use. */
	public static ObjectDetector bodyDetector(Context context, int worker) {
		return bodyDetectors.computeIfAbsent(worker, w -> ObjectDetector.createFromOptions(context,
				ObjectDetector.ObjectDetectorOptions.builder()
						.setBaseOptions(BaseOptions.builder().setModelAssetPath(BODY_MODEL).build())
						.setRunningMode(RunningMode.IMAGE)
						.setMaxResults(4)
						.setScoreThreshold(0.4f)
						.setCategoryAllowlist(Collections.singletonList("person"))
						.build()));
	}

	/**
	 * A head box for each person found: the middle 40% of the person's width at the top, at most
	 * 1.3 times as tall as wide. The score is -1, marking it as body-derived.
	 */
	public static ArrayList detectBodies(ObjectDetector detector, Bitmap bitmap) {
		ArrayList<FaceBox> heads = new ArrayList<>();
		float w = bitmap.getWidth();
		float h = bitmap.getHeight();
		for (Detection d : detector.detect(new BitmapImageBuilder(bitmap).build()).detections()) {
			boolean person = false;
			for (Category c : d.categories()) {
				person |= "person".equals(c.categoryName());
			}
			if (!person) {
				continue;
			}
			RectF r = d.boundingBox();
			float headW = r.width() * 0.4f;
			float headH = Math.min(r.height() * 0.45f, headW * 1.3f);
			float cx = r.centerX();
			heads.add(new FaceBox(Math.max(0f, (cx - headW / 2f) / w), Math.max(0f, r.top / h),
					Math.min(1f, (cx + headW / 2f) / w), Math.min(1f, (r.top + headH) / h), -1f));
		}
		return heads;
	}

	/** Whether the box covers at least 30% of a listed face, or a face 30% of it. */
	public static boolean overlapsAny(List faces, FaceBox box) {
		for (Object o : faces) {
			FaceBox f = (FaceBox) o;
			double iw = Math.min(f.right, box.right) - Math.max(f.left, box.left);
			double ih = Math.min(f.bottom, box.bottom) - Math.max(f.top, box.top);
			if (iw > 0 && ih > 0 && iw * ih >= 0.3 * Math.min(f.width() * f.height(), box.width() * box.height())) {
				return true;
			}
		}
		return false;
	}

	public static String describeError(Throwable t) {
		String message = t.getMessage();
		return t.getClass().getSimpleName() + (message == null || message.isEmpty() ? "" : ": " + message);
	}
}
