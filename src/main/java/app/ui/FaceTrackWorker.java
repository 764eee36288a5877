/*
 * Runs as one of several workers that share a chunk counter, a frame limit, an error slot and
 * per-frame result arrays. Each worker claims chunks from the shared counter and writes result and
 * thumbnail slots only for the frames in those chunks. For each frame it polls until the
 * extraction step has produced the file, then decodes and deletes it and runs detection passes.
 * Some detection state resets at the start of every chunk: the miss count, the cached body boxes
 * and the previous frame's luma. The worker stops when chunks run out, a frame file is missing,
 * another worker has failed, or an exception escapes.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker;
import com.draronia.shortsmaker.core.CancelToken;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Face-tracking worker. It claims chunks of 16 extracted frames, waits until each
 * frame file has been written, runs the face landmarker on it (with extra passes
 * over cropped strips and a body-detector fallback on wide frames that show no
 * large face) and stores the per-frame boxes, a 32x18 luma thumbnail and the
 * overall progress. The first failure or cancellation is stored in the shared
 * error slot.
 */
public final class FaceTrackWorker implements Runnable {
    /**
     * Single flag at index 0, set by the extraction side; it is read only inside a lock on this
     * array.
     */
    public final boolean[] extractionDone;
    public final int totalFrames;
    /**
     * Upper bound on frames to process, checked before each chunk and each frame; a worker that
     * finds a frame file missing folds that frame index into it.
     */
    public final AtomicInteger frameLimit;
    /**
     * Compared with the current frame in the wait loop; a value above the frame ends the wait.
     */
    public final AtomicInteger readProgress;
    /**
     * One counter row per worker: [0] full-frame detections, [1] crop passes, [2] body-detector
     * attempts, [3] frames that reused cached body boxes.
     */
    public final int[][] stats;
    public final Context context;
    /**
     * Error slot at index 0; the first failure stored wins, and writes happen under the lock on
     * results.
     */
    public final Throwable[] errors;
    public final ProgressTracker progress;
    public final File frameDir;
    public final AtomicInteger processedCount;
    public final FaceResult[] results;
    public final Canceller canceller;
    /**
     * Width and height of frame 0, written only by the worker that processes chunk 0.
     */
    public final int[] frameSize;
    /**
     * One landmarker per worker, picked by workerIndex, so workers never share an instance.
     */
    public final FaceLandmarker[] landmarkers;
    public final int frameCount;
    public final int workerIndex;
    /**
     * Shared chunk counter; each getAndIncrement hands out a distinct block of 16 frames, e.g.
     * value 3 gives frames 48 to 63.
     */
    public final AtomicInteger nextChunk;
    /**
     * Per-frame 32x18 luma arrays of 576 floats, indexed by frame.
     */
    public final float[][] thumbnails;

    public FaceTrackWorker(FaceLandmarker[] landmarkers, int workerIndex, AtomicInteger nextChunk, int frameCount, AtomicInteger frameLimit, Canceller canceller, Throwable[] errors, File frameDir, boolean[] extractionDone, AtomicInteger readProgress, FaceResult[] results, AtomicInteger processedCount, int[] frameSize, int[][] stats, Context context, float[][] thumbnails, ProgressTracker progress, int totalFrames) {
        this.landmarkers = landmarkers;
        this.workerIndex = workerIndex;
        this.nextChunk = nextChunk;
        this.frameCount = frameCount;
        this.frameLimit = frameLimit;
        this.canceller = canceller;
        this.errors = errors;
        this.frameDir = frameDir;
        this.extractionDone = extractionDone;
        this.readProgress = readProgress;
        this.results = results;
        this.processedCount = processedCount;
        this.frameSize = frameSize;
        this.stats = stats;
        this.context = context;
        this.thumbnails = thumbnails;
        this.progress = progress;
        this.totalFrames = totalFrames;
    }

    @Override
    public final void run() {
        Throwable failure;
        try {
            FaceLandmarker landmarker = this.landmarkers[this.workerIndex];
            while (true) {
                int chunkStart = this.nextChunk.getAndIncrement() * 16;
                // Stops once the claimed chunk starts at or beyond both the frame count and the
                // current limit; the limit can have dropped since earlier chunks were claimed.
                if (chunkStart >= Math.min(this.frameCount, this.frameLimit.get())) {
                    return;
                }
                // Detection state is per chunk, so the first frame of each chunk has no scene-cut
                // comparison and always runs a body pass if it needs one.
                ArrayList bodyBoxes = new ArrayList();
                int lastBodyFrame = -1000;
                int missCount = 0;
                int frame = chunkStart;
                float[] previousLuma = null;
                boolean needsBodyDetect = true;
                while (frame < chunkStart + 16 && frame < this.frameCount) {
                    this.canceller.throwIfCancelled();
                    // Another worker's failure or a lowered frame limit ends this worker without
                    // touching the error slot.
                    if (this.errors[0] != null || frame >= this.frameLimit.get()) {
                        return;
                    }
                    Locale locale = Locale.US;
                    int nextFrame = frame + 1;
                    // File names are one-based, so frame 0 is read from f00001.jpg.
                    File frameFile = new File(this.frameDir, String.format(locale, "f%05d.jpg", Integer.valueOf(nextFrame)));
                    // The next frame's file existing is treated as proof that this frame's file is
                    // fully written.
                    File followingFile = new File(this.frameDir, String.format(locale, "f%05d.jpg", Integer.valueOf(frame + 2)));
                    // Wait until extraction is done or has moved past this frame.
                    while (true) {
                        boolean done;
                        synchronized (this.extractionDone) {
                            done = this.extractionDone[0];
                        }
                        if (done || followingFile.exists() || this.readProgress.get() > frame) {
                            break;
                        }
                        this.canceller.throwIfCancelled();
                        // Polls every 10 ms and checks cancellation on each pass, so a stalled
                        // extraction cannot block cancellation.
                        Thread.sleep(10L);
                    }
                    // The wait ended but no file exists, so extraction produced fewer frames than
                    // expected; the limit is updated with this frame and the worker exits.
                    if (!frameFile.exists()) {
                        this.frameLimit.accumulateAndGet(frame, new FrameState(0));
                        return;
                    }
                    this.readProgress.accumulateAndGet(frame, new FrameState(1));
                    Bitmap bitmap = BitmapFactory.decodeFile(frameFile.getAbsolutePath());
                    // The file is deleted right after decoding, whether or not decoding succeeded.
                    frameFile.delete();
                    if (bitmap == null) {
                        // An undecodable frame still counts as processed, but gets no thumbnail,
                        // no progress update and leaves previousLuma unchanged.
                        this.results[frame] = new FaceResult(new ArrayList(), 0.0f, 0.0f);
                        this.processedCount.incrementAndGet();
                    } else {
                        // Detection and getPixels below work on an ARGB_8888 bitmap; the original
                        // is recycled once copied.
                        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
                            Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                            bitmap.recycle();
                            bitmap = copy;
                        }
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        if (frame == 0) {
                            this.frameSize[0] = width;
                            this.frameSize[1] = height;
                        }
                        ArrayList faces = FaceUtils.detectFaces(landmarker, bitmap);
                        int[] workerStats = this.stats[this.workerIndex];
                        workerStats[0] = workerStats[0] + 1;
                        Bitmap thumbnail = Bitmap.createScaledBitmap(bitmap, 32, 18, true);
                        int[] pixels = new int[576];
                        thumbnail.getPixels(pixels, 0, 32, 0, 0, 32, 18);
                        // createScaledBitmap may return the source itself when no scaling is
                        // needed, and the source is still in use.
                        if (thumbnail != bitmap) {
                            thumbnail.recycle();
                        }
                        float[] luma = new float[576];
                        for (int index = 0; index < 576; index++) {
                            int pixel = pixels[index];
                            // Weights red 0.299, green 0.587 and blue 0.114 on the ARGB channels;
                            // a white pixel 0xFFFFFFFF gives 255.
                            luma[index] = ((pixel & 255) * 0.114f) + ((((pixel >> 8) & 255) * 0.587f) + (((pixel >> 16) & 255) * 0.299f));
                        }
                        // A large luma change against the previous frame counts as a scene cut.
                        boolean sceneCut = previousLuma != null && FaceUtils.lumaDistance(previousLuma, luma) > 24.0d;
                        // A scene cut clears the miss count and forces a fresh body pass, because
                        // cached body boxes belong to the old scene.
                        if (sceneCut) {
                            missCount = 0;
                        }
                        if (sceneCut) {
                            needsBodyDetect = true;
                        }
                        boolean noLargeFace = true;
                        for (Object obj : faces) {
                            // Heights are fractions of the frame height, so a face taller than 30%
                            // of the frame counts as large.
                            if (((FaceBox) obj).height() > 0.3d) {
                                noLargeFace = false;
                                break;
                            }
                        }
                        // The first three misses always allow a crop pass; after that, one runs
                        // only on frames that are multiples of detectInterval.
                        boolean periodic = missCount < 3 || frame % FaceUtils.detectInterval == 0;
                        // E.g. 1920x1080 is wide because 1920 > 1296, while a 1080x1920 portrait
                        // frame never gets crop or body passes.
                        boolean wide = width > height * 1.2d;
                        if (wide && noLargeFace) {
                            int scoredFaces = 0;
                            for (Object obj : faces) {
                                // Only boxes with a non-negative score count toward the two-face
                                // threshold.
                                if (((FaceBox) obj).score >= 0.0f) {
                                    scoredFaces++;
                                }
                            }
                            if (scoredFaces < 2 && periodic) {
                                // Run the detector again on vertical strips of the frame.
                                int sizeBefore = faces.size();
                                for (float[] cropRange : FaceUtils.cropWindows) {
                                    float fullWidth = width;
                                    int cropLeft = (int) (fullWidth * cropRange[0]);
                                    // Each window holds start and end fractions of the width, and
                                    // the end is clamped to the width; for 1920 px and {0.25,
                                    // 0.75}, cropLeft is 480 and cropWidth is 960.
                                    int cropWidth = Math.min(width, (int) (fullWidth * cropRange[1])) - cropLeft;
                                    Bitmap crop = Bitmap.createBitmap(bitmap, cropLeft, 0, cropWidth, height);
                                    int[] cropStats = this.stats[this.workerIndex];
                                    cropStats[1] = cropStats[1] + 1;
                                    float scale = cropWidth;
                                    try {
                                        for (Object obj : FaceUtils.detectFaces(landmarker, crop)) {
                                            FaceBox box = (FaceBox) obj;
                                            float offset = cropLeft;
                                            // Crop-relative x is rescaled to full-frame fractions,
                                            // e.g. left 0.5 in that crop gives (480 + 480) / 1920
                                            // = 0.5; y is unchanged because the crop spans the
                                            // full height.
                                            FaceBox mapped = new FaceBox((box.left * scale + offset) / fullWidth, box.top, (box.right * scale + offset) / fullWidth, box.bottom, box.score);
                                            boolean duplicate = false;
                                            for (Object existingObj : faces) {
                                                FaceBox existing = (FaceBox) existingObj;
                                                // A box whose center lies within 60% of an existing
                                                // box's size, plus a small margin, counts as the
                                                // same face; boxes added from earlier windows are
                                                // included, so overlapping windows do not add a face
                                                // twice.
                                                if (Math.abs(existing.centerX() - mapped.centerX()) < (existing.width() * 0.6d) + 0.01d && Math.abs(existing.centerY() - mapped.centerY()) < (existing.height() * 0.6d) + 0.02d) {
                                                    duplicate = true;
                                                    break;
                                                }
                                            }
                                            if (!duplicate) {
                                                faces.add(mapped);
                                            }
                                        }
                                    } catch (Throwable cropFailure) {
                                        // createBitmap may return the source itself for a
                                        // full-width window, so the source is not recycled here;
                                        // the failure is then rethrown.
                                        if (crop != bitmap) {
                                            crop.recycle();
                                        }
                                        throw cropFailure;
                                    }
                                    if (crop != bitmap) {
                                        crop.recycle();
                                    }
                                }
                                // A crop pass that adds nothing increments missCount, which makes
                                // later crop passes periodic.
                                if (faces.size() > sizeBefore) {
                                    missCount = 0;
                                } else {
                                    missCount++;
                                }
                                // Re-checks for a large face, since a crop may have found one and
                                // that rules out the body fallback.
                                for (Object obj : faces) {
                                    if (((FaceBox) obj).height() > 0.3d) {
                                        noLargeFace = false;
                                        break;
                                    }
                                }
                            }
                        }
                        if (wide && noLargeFace && faces.isEmpty()) {
                            // Body boxes from the previous frame are reused only if that pass
                            // found something and no scene cut happened since.
                            if (!needsBodyDetect && lastBodyFrame >= 0 && !bodyBoxes.isEmpty() && frame - lastBodyFrame < 2) {
                                // Reuse the body boxes found on a recent frame.
                                for (Object obj : bodyBoxes) {
                                    faces.add((FaceBox) obj);
                                }
                                workerStats[3] = workerStats[3] + 1;
                            } else if (!needsBodyDetect && lastBodyFrame >= 0 && bodyBoxes.isEmpty() && frame - lastBodyFrame < FaceUtils.detectInterval) {
                                // A recent body pass found nothing; skip this frame.
                            } else {
                                // Starts a new cache. Each body is skipped if it overlaps a box
                                // already in faces, including bodies added earlier in this loop.
                                bodyBoxes = new ArrayList();
                                try {
                                    workerStats[2] = workerStats[2] + 1;
                                    for (Object obj : FaceUtils.detectBodies(FaceUtils.bodyDetector(this.context, this.workerIndex), bitmap)) {
                                        FaceBox body = (FaceBox) obj;
                                        if (!FaceUtils.overlapsAny(faces, body)) {
                                            faces.add(body);
                                            bodyBoxes.add(body);
                                        }
                                    }
                                } catch (Throwable bodyFailure) {
                                    // The counter reads 1 only on this worker's first body
                                    // attempt, so a missing model is logged at most once per
                                    // worker; the failure itself is swallowed.
                                    if (this.stats[this.workerIndex][2] == 1) {
                                        AppLog.addEntry("Face tracking: body model unavailable (" + FaceUtils.describeError(bodyFailure) + ")", false);
                                    }
                                }
                                // Recorded even after a failure; with an empty cache, this
                                // suppresses retries for the next detectInterval frames.
                                lastBodyFrame = frame;
                                needsBodyDetect = false;
                            }
                        } else if (wide && noLargeFace && faces.size() < 2 && frame % FaceUtils.detectInterval == 0) {
                            try {
                                workerStats[2] = workerStats[2] + 1;
                                for (Object obj : FaceUtils.detectBodies(FaceUtils.bodyDetector(this.context, this.workerIndex), bitmap)) {
                                    FaceBox body = (FaceBox) obj;
                                    if (!FaceUtils.overlapsAny(faces, body)) {
                                        faces.add(body);
                                    }
                                }
                            } catch (Throwable bodyFailure) {
                                if (this.stats[this.workerIndex][2] == 1) {
                                    AppLog.addEntry("Face tracking: body model unavailable (" + FaceUtils.describeError(bodyFailure) + ")", false);
                                }
                            }
                        }
                        bitmap.recycle();
                        this.thumbnails[frame] = luma;
                        // The last value is the luma distance to the previous decoded frame of
                        // this chunk, and 0 for the first one.
                        this.results[frame] = new FaceResult(faces, 0.0f, previousLuma == null ? 0.0f : (float) FaceUtils.lumaDistance(previousLuma, luma));
                        // Clamped to 1; e.g. 50 frames processed out of 200 gives 0.25.
                        double fraction = Math.min(1.0d, (double) this.processedCount.incrementAndGet() / this.totalFrames);
                        this.progress.listener.update(this.progress.task.id, 2, fraction);
                        previousLuma = luma;
                    }
                    frame = nextFrame;
                }
            }
        } catch (CancelToken.Cancelled cancelled) {
            // The return statements inside the loop leave run directly, so only caught throwables
            // reach the error slot below.
            failure = cancelled;
        } catch (Throwable error) {
            failure = error;
        }
        // The lock on results guards the error slot; a later failure is dropped if one is already
        // stored.
        synchronized (this.results) {
            Throwable[] errorSlot = this.errors;
            if (errorSlot[0] == null) {
                errorSlot[0] = failure;
            }
        }
    }
}
