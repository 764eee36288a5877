package app.ui;

import org.json.JSONObject;

/**
 * Where the caption box sits in the video frame: centre and size as fractions of the frame, and
 * the frame's aspect ratio (width / height).
 */
public class CaptionLayout {
	public float centerX = 0.5f;
	public float centerY = 0.72f;
	public float width = 0.86f;
	public float height = 0.15f;
	public float aspectRatio = 0.5625f;

	public CaptionLayout() {
	}

	public CaptionLayout(float centerX, float centerY, float width, float height) {
		this.centerX = centerX;
		this.centerY = centerY;
		this.width = width;
		this.height = height;
	}

	public CaptionLayout copy() {
		CaptionLayout c = new CaptionLayout(centerX, centerY, width, height);
		c.aspectRatio = aspectRatio;
		return c;
	}

	/** Keeps the size in its limits and the whole box inside the frame. */
	public void clamp() {
		width = Math.max(0.25f, Math.min(1f, width));
		height = Math.max(0.05f, Math.min(0.6f, height));
		centerX = Math.max(width / 2f, Math.min(1f - width / 2f, centerX));
		centerY = Math.max(height / 2f, Math.min(1f - height / 2f, centerY));
	}

	/** 0 top, 1 centre, anything else bottom. */
	public void setPosition(int pos) {
		centerY = pos == 0 ? 0.18f : (pos == 1 ? 0.5f : 0.72f);
		clamp();
	}

	/** ASS script width: 720 for portrait, else 720 times the aspect, rounded to even. */
	public int playResX() {
		return aspectRatio >= 1f ? Math.round(720f * aspectRatio / 2f) * 2 : 720;
	}

	/** Width the preview scales against, the same as the burned-in script's. */
	public float referenceWidth() {
		return playResX();
	}

	public JSONObject toJson() {
		JSONObject o = new JSONObject();
		try {
			o.put("centerX", centerX).put("centerY", centerY).put("width", width).put("height", height)
					.put("aspectRatio", aspectRatio);
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
		return o;
	}

	public static CaptionLayout fromJson(JSONObject o) {
		CaptionLayout l = new CaptionLayout();
		l.centerX = (float) o.optDouble("centerX", l.centerX);
		l.centerY = (float) o.optDouble("centerY", l.centerY);
		l.width = (float) o.optDouble("width", l.width);
		l.height = (float) o.optDouble("height", l.height);
		l.aspectRatio = (float) o.optDouble("aspectRatio", l.aspectRatio);
		return l;
	}
}
