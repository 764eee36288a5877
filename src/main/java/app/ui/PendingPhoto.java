/*
 * A mutable holder that pairs a photo file with JSON metadata and latitude and longitude.
 */
package app.ui;

import java.io.File;

import org.json.JSONObject;

public final class PendingPhoto {
	public File file;
	public JSONObject metadata;
	public double latitude;
	public double longitude;
}
