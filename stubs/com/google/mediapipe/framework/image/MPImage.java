// Stand-in for MediaPipe's MPImage (com.google.mediapipe:tasks-vision is not served): an image
// handed to a task, here always a Bitmap.
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

public class MPImage {
	final Bitmap bitmap;

	MPImage(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
