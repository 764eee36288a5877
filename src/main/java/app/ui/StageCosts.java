package app.ui;

/** Expected seconds per item: a fixed clip fetch, and tracking and rendering per unit of weight. */
public final class StageCosts {
	public final double clipSeconds;
	public final double trackingFactor;
	public final double renderFactor;

	public StageCosts(double clipSeconds, double trackingFactor, double renderFactor) {
		this.clipSeconds = clipSeconds;
		this.trackingFactor = trackingFactor;
		this.renderFactor = renderFactor;
	}
}
