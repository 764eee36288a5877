package app.ui;

import java.util.ArrayList;

public abstract class BaseItemAnimator {
	public final ArrayList finishedListeners = new ArrayList();

	/**
	 * Nothing listens to single-holder finishes, so there is no one to notify.
	 */
	public final void dispatchAnimationFinished(final ItemHolder holder) {
	}

	public abstract boolean animateChange(ItemHolder oldHolder, ItemHolder newHolder, ItemInfo preInfo, ItemInfo postInfo);

	public abstract void endAnimation(ItemHolder holder);

	public abstract void endAllAnimations();

	public abstract boolean hasPendingAnimations();
}
