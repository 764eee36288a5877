// Part of the MediaPipe stand-in (not a MediaPipe class): finds objects in a Bitmap with one of
// OpenCV's Haar cascades, from the machine's OpenCV (Debian: libopencv-java, libopencv406-jni,
// opencv-data). The OpenCV jar is loaded at run time from /usr/share/java, so the build needs no
// OpenCV dependency. When OpenCV cannot be loaded it finds nothing and says so once on stderr.
package com.google.mediapipe.tasks.vision.core;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public final class HaarDetector {
	private static final String[] JARS = {"/usr/share/java/opencv.jar", "/usr/share/java/opencv-460.jar"};
	private static final String[] LIBRARY_DIRS = {"/usr/lib/jni", "/usr/lib/x86_64-linux-gnu/jni", "/usr/lib/aarch64-linux-gnu/jni"};
	private static final String[] CASCADE_DIRS = {"/usr/share/opencv4/haarcascades", "/usr/share/opencv/haarcascades"};
	/**
	 * Set at most once: tried keeps a failed load from being retried, so cv stays null for the
	 * rest of the run.
	 */
	private static OpenCv cv;
	private static boolean tried;

	private final Object classifier;
	private final int minNeighbors;

	/** cascade is a file name such as "haarcascade_frontalface_alt2.xml". */
	public HaarDetector(String cascade, int minNeighbors) {
		this.minNeighbors = minNeighbors;
		Object c = null;
		OpenCv api = openCv();
		if (api != null) {
			try {
				for (String dir : CASCADE_DIRS) {
					File f = new File(dir, cascade);
					if (f.exists()) {
						c = api.newClassifier.newInstance(f.getAbsolutePath());
						if ((Boolean) api.empty.invoke(c)) {
							c = null;
						} else {
							break;
						}
					}
				}
				if (c == null) {
					System.err.println("MediaPipe stand-in: cascade " + cascade + " not found (package opencv-data)");
				}
			} catch (Exception e) {
				System.err.println("MediaPipe stand-in: cascade " + cascade + " not loaded (" + e + ")");
				c = null;
			}
		}
		classifier = c;
	}

	/** Boxes in image pixels, largest first. */
	public List<RectF> detect(Bitmap bitmap) {
		List<RectF> out = new ArrayList<>();
		if (classifier == null) {
			return out;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] argb = new int[w * h];
		bitmap.getPixels(argb, 0, w, 0, 0, w, h);
		byte[] gray = new byte[w * h];
		for (int i = 0; i < argb.length; i++) {
			int p = argb[i];
			// The grey level uses the BT.601 luma weights, so white 0xFFFFFF gives (255 * 1000) /
			// 1000 = 255.
			gray[i] = (byte) ((((p >> 16) & 255) * 299 + ((p >> 8) & 255) * 587 + (p & 255) * 114) / 1000);
		}
		OpenCv api = cv;
		try {
			Object mat = api.newMat.newInstance(h, w, api.cv8uc1);
			api.put.invoke(mat, 0, 0, gray);
			api.equalizeHist.invoke(null, mat, mat);
			Object found = api.newMatOfRect.newInstance();
			// This is the smallest box searched. A 640x480 image gives 480 / 25 = 19 pixels, and
			// below 300 pixels on the short side the floor of 12 applies.
			int min = Math.max(12, Math.min(w, h) / 25);
			api.detectMultiScale.invoke(classifier, mat, found, 1.1, minNeighbors, 0, api.newSize.newInstance((double) min, (double) min),
					api.newSize.newInstance(0.0, 0.0));
			for (Object r : (Object[]) api.toArray.invoke(found)) {
				int x = api.rectX.getInt(r);
				int y = api.rectY.getInt(r);
				out.add(new RectF(x, y, x + api.rectW.getInt(r), y + api.rectH.getInt(r)));
			}
			api.release.invoke(mat);
			api.release.invoke(found);
		} catch (Exception e) {
			// A missing OpenCV or cascade finds nothing, but a failure during detection throws.
			throw new IllegalStateException("OpenCV detection failed", e);
		}
		out.sort((a, b) -> Float.compare(b.width() * b.height(), a.width() * a.height()));
		return out;
	}

	private static synchronized OpenCv openCv() {
		if (!tried) {
			tried = true;
			try {
				cv = new OpenCv();
			} catch (Throwable t) {
				System.err.println("MediaPipe stand-in: OpenCV not available, finding nothing (" + t + ")");
			}
		}
		return cv;
	}

	/** The OpenCV members used, from a class loader of their own. */
	private static final class OpenCv {
		final Constructor<?> newClassifier, newMat, newMatOfRect, newSize;
		final Method empty, detectMultiScale, put, release, equalizeHist, toArray;
		final Field rectX, rectY, rectW, rectH;
		final int cv8uc1;

		OpenCv() throws Exception {
			File jar = firstExisting(JARS);
			File lib = null;
			for (String dir : LIBRARY_DIRS) {
				// The first directory that holds a matching library wins, and matches in later
				// directories are skipped.
				File[] found = new File(dir).listFiles((d, n) -> n.matches("libopencv_java\\d+\\.so"));
				if (lib == null && found != null && found.length > 0) {
					lib = found[0];
				}
			}
			if (jar == null || lib == null) {
				throw new IllegalStateException("opencv.jar or libopencv_java*.so missing (packages libopencv-java, libopencv406-jni)");
			}
			// A JNI library binds to one class loader, and each test sandbox makes its own: each
			// loader gets its own copy of the library.
			File copy = File.createTempFile("opencv_java", ".so");
			copy.deleteOnExit();
			Files.copy(lib.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
			ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, ClassLoader.getPlatformClassLoader()) {
				@Override
				protected String findLibrary(String name) {
					return copy.getAbsolutePath();
				}
			};
			Class<?> nativeLoader = loader.loadClass("org.opencv.osgi.OpenCVNativeLoader");
			nativeLoader.getMethod("init").invoke(nativeLoader.getConstructor().newInstance());
			Class<?> mat = loader.loadClass("org.opencv.core.Mat");
			Class<?> matOfRect = loader.loadClass("org.opencv.core.MatOfRect");
			Class<?> size = loader.loadClass("org.opencv.core.Size");
			Class<?> rect = loader.loadClass("org.opencv.core.Rect");
			Class<?> classifier = loader.loadClass("org.opencv.objdetect.CascadeClassifier");
			newClassifier = classifier.getConstructor(String.class);
			newMat = mat.getConstructor(int.class, int.class, int.class);
			newMatOfRect = matOfRect.getConstructor();
			newSize = size.getConstructor(double.class, double.class);
			empty = classifier.getMethod("empty");
			detectMultiScale = classifier.getMethod("detectMultiScale", mat, matOfRect, double.class, int.class, int.class, size, size);
			put = mat.getMethod("put", int.class, int.class, byte[].class);
			release = mat.getMethod("release");
			equalizeHist = loader.loadClass("org.opencv.imgproc.Imgproc").getMethod("equalizeHist", mat, mat);
			toArray = matOfRect.getMethod("toArray");
			rectX = rect.getField("x");
			rectY = rect.getField("y");
			rectW = rect.getField("width");
			rectH = rect.getField("height");
			cv8uc1 = loader.loadClass("org.opencv.core.CvType").getField("CV_8UC1").getInt(null);
		}

		private static File firstExisting(String[] paths) {
			for (String p : paths) {
				File f = new File(p);
				if (f.exists()) {
					return f;
				}
			}
			return null;
		}
	}
}
