package app.ui;

/**
 * Ends the view transition of the listener's view in its parent.
 */
public final class AnimationAction implements Runnable {
	public final ViewAnimationListener owner;

	public AnimationAction(final ViewAnimationListener owner, final int kind) {
		this.owner = owner;
	}

	@Override
	public void run() {
		this.owner.parent.endViewTransition(this.owner.view);
	}
}
