package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/** Opens a web page in the browser; says so when there is none. */
public final class BrowserLauncher {
	private BrowserLauncher() {
	}

	public static void open(Activity activity, String url) {
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (Exception e) {
			Toast.makeText(activity, "Could not open browser", Toast.LENGTH_SHORT).show();
		}
	}
}
