package app.ui;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.draronia.shortsmaker.MainActivity;

import java.io.File;

/**
 * A decoded thumbnail, on the UI thread: it goes into the screen's cache, and into the image view
 * only if the view still waits for it (its tag is still the key). 4: a clip frame keyed by the
 * clip's path (TaskRunnable 8); 6: a project's thumb.jpg for a history row (TaskRunnable 10).
 */
public final class BitmapReadyTask implements Runnable {
	public final Object host;
	public final Bitmap bitmap;
	public final Object key;
	public final Object target;
	public final int kind;

	public BitmapReadyTask(Object host, Bitmap bitmap, Object key, Object target, int kind) {
		this.host = host;
		this.bitmap = bitmap;
		this.key = key;
		this.target = target;
		this.kind = kind;
	}

	@Override
	public void run() {
		MainActivity act;
		String path;
		ImageView view;
		if (kind == 4) {
			act = (MainActivity) host;
			path = (String) key;
			view = (ImageView) target;
		} else {
			act = (MainActivity) ((ContentAdapter) host).host;
			path = ((File) key).getAbsolutePath();
			view = ((HistoryHolder) target).thumbnail;
		}
		if (bitmap == null || path == null) return;
		act.thumbCache.put(path, bitmap);
		if (path.equals(view.getTag())) view.setImageBitmap(bitmap);
	}
}
