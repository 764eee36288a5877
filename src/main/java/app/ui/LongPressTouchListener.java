/*
 * Turns a drag that starts on a view into a gesture forwarded to a popup's list. While not
 * forwarding, a touch arms the tap and long-press runnables and watches for the finger leaving the
 * view's bounds plus touch slop; onForwardPress then decides whether forwarding starts. While
 * forwarding, each event is remapped from the view's coordinates to the list's through their
 * screen positions and passed to forwardTouchEvent with the tracked pointer id. Forwarding ends
 * when the gesture ends or the list refuses an event, unless dismissPopup returns false.
 * Subclasses supply the popup and the rule for starting.
 */
package app.ui;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public abstract class LongPressTouchListener implements View.OnTouchListener, View.OnAttachStateChangeListener {
    /**
     * Id of the pointer that began the gesture, set on ACTION_DOWN and reset to -1 on detach.
     */
    public int pointerId;

    /**
     * Reused for each getLocationOnScreen call, so onTouch doesn't allocate an array per event.
     */
    public final int[] locationBuffer = new int[2];
    public PressRunnable pendingTap;
    public PressRunnable pendingLongPress;
    /**
     * True while events are being forwarded; set from each onTouch result.
     */
    public boolean handlingTouch;
    public final View view;
    public final int tapTimeout;
    public final float touchSlop;
    public final int longPressTimeout;

    public LongPressTouchListener(final View view) {
        this.view = view;
        view.setLongClickable(true);
        view.addOnAttachStateChangeListener(this);
        this.touchSlop =
                ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        this.tapTimeout = ViewConfiguration.getTapTimeout();
        // The long-press delay is the midpoint of the tap and system long-press timeouts. For
        // example, 100 ms and 400 ms give (100 + 400) / 2 = 250 ms.
        this.longPressTimeout = (this.tapTimeout + ViewConfiguration.getLongPressTimeout()) / 2;
    }

    @Override
    public final void onViewAttachedToWindow(final View view) {
    }

    /**
     * Ends any forwarding, forgets the pointer and removes the pending tap runnable.
     */
    @Override
    public final void onViewDetachedFromWindow(final View view) {
        this.handlingTouch = false;
        this.pointerId = -1;
        if (this.pendingTap != null) {
            this.view.removeCallbacks(this.pendingTap);
        }
    }

    /**
     * Removes both delayed runnables. Called on up, on cancel and when the finger leaves the
     * bounds.
     */
    public final void cancelPendingCallbacks() {
        if (this.pendingLongPress != null) {
            this.view.removeCallbacks(this.pendingLongPress);
        }
        if (this.pendingTap != null) {
            this.view.removeCallbacks(this.pendingTap);
        }
    }

    @Override
    public final boolean onTouch(final View v, final MotionEvent event) {
        final boolean dispatched;
        final boolean wasHandling = this.handlingTouch;
        if (wasHandling) {
            boolean shouldBlock = true;
            // if the popup is showing and contains coordinates, then forward the event
            final PopupHelper listPopup = this.getPopup();
            if (listPopup != null && listPopup.isShowing()) {
                final PopupListView dropDownList = listPopup.getListView();
                if (dropDownList != null && dropDownList.isShown()) {
                    // A copy without history is shifted by the view's screen position and then
                    // back by the list's, which turns view-local coordinates into list-local ones.
                    // For example, with the view at (100, 500), the list at (100, 600) and a touch
                    // at (20, 30), the result is (20, -70).
                    final MotionEvent transformed = MotionEvent.obtainNoHistory(event);
                    final int[] location = this.locationBuffer;
                    this.view.getLocationOnScreen(location);
                    transformed.offsetLocation(location[0], location[1]);
                    dropDownList.getLocationOnScreen(location);
                    transformed.offsetLocation(-location[0], -location[1]);
                    final boolean handled = dropDownList.forwardTouchEvent(transformed, this.pointerId);
                    transformed.recycle();
                    final int action = event.getActionMasked();

                    // Forwarding continues only while the list accepts the event and the gesture
                    // isn't over; up, cancel or a refused event ends it.
                    if (handled && action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
                        shouldBlock = false;
                    }
                }
            }
            // When forwarding would end, dismissPopup's result decides. The base version returns
            // true, so dispatched becomes false and handlingTouch is cleared.
            if (shouldBlock) {
                dispatched = !this.dismissPopup();
            } else {
                dispatched = true;
            }
        } else {
            boolean forwarded = false;
            // A disabled view never starts forwarding.
            if (this.view.isEnabled()) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN: {
                        this.pointerId = event.getPointerId(0);
                        if (this.pendingTap == null) {
                            this.pendingTap = new PressRunnable(this, 0);
                        }
                        // Both runnables are reposted on each down, and the same instances are
                        // reused across gestures.
                        this.view.postDelayed(this.pendingTap, this.tapTimeout);
                        if (this.pendingLongPress == null) {
                            this.pendingLongPress = new PressRunnable(this, 1);
                        }
                        this.view.postDelayed(this.pendingLongPress, this.longPressTimeout);
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        final int index = event.findPointerIndex(this.pointerId);
                        if (index >= 0) {
                            final float x = event.getX(index);
                            final float y = event.getY(index);
                            final float touchSlop = this.touchSlop;

                            // The negated comparisons also treat NaN coordinates as out of bounds.
                            // The allowed area is the view's own size widened by touchSlop on each
                            // side; for example, a width of 200 with a slop of 8 allows x from -8
                            // up to just under 208.
                            if (!(x >= -touchSlop)
                                    || !(y >= -touchSlop)
                                    || !(x < this.view.getRight() - this.view.getLeft() + touchSlop)
                                    || !(y < this.view.getBottom() - this.view.getTop() + touchSlop)) {
                                this.cancelPendingCallbacks();
                                // moved out of bounds, handle this
                                this.view.getParent().requestDisallowInterceptTouchEvent(true);
                                forwarded = this.onForwardPress();
                            }
                        }
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        this.cancelPendingCallbacks();
                        break;
                    }
                }
            }
            dispatched = forwarded;
            if (dispatched) {
                // cancel the gesture so the view itself stops handling it
                final long now = SystemClock.uptimeMillis();
                final MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0.0F, 0.0F, 0);
                this.view.onTouchEvent(cancel);
                cancel.recycle();
            }
        }
        this.handlingTouch = dispatched;
        // Keep consuming events while a forwarded gesture is in progress.
        return dispatched || wasHandling;
    }

    /**
     * Returns true in the base version, which ends forwarding; an override can return false to
     * keep forwarding.
     */
    public boolean dismissPopup() {
        final PopupHelper popupHelper = this.getPopup();
        if (popupHelper != null && popupHelper.isShowing()) {
            popupHelper.dismiss();
        }
        return true;
    }

    /**
     * The popup to forward into. When it returns null, or the popup isn't showing, forwarded
     * events go nowhere and forwarding ends.
     */
    public abstract PopupHelper getPopup();

    /**
     * Called when the finger leaves the view's bounds; returning true starts forwarding.
     */
    public abstract boolean onForwardPress();
}
