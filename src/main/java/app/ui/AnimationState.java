/*
 * Holds an implementation that receives animation progress as float values.
 */
package app.ui;

public class AnimationState {
	public Impl impl;

	public interface Impl {
		void setProgress(float progress);
	}
}
