package app.ui;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.view.View;

import java.util.ArrayList;

/**
 * Keeps move, add, remove and change work in pending lists, in batch lists of lists, and in
 * running lists; ending a holder resets its view to translation 0 and alpha 1 and dispatches
 * finish.
 */
public final class TranslateItemAnimator extends BaseItemAnimator {
    public static TimeInterpolator sDefaultInterpolator;
    public ArrayList mAddDrawers = new ArrayList();
    public ArrayList mAddAnimations = new ArrayList();
    public ArrayList mChangeListeners = new ArrayList();
    public ArrayList mInputFocusListener = new ArrayList();
    public ArrayList mMeasureRequests = new ArrayList();
    public ArrayList mWindowChangeListeners = new ArrayList();
    public ArrayList mPageChangeAdapters = new ArrayList();
    public ArrayList mPendingAdds = new ArrayList();
    public ArrayList mPendingRemovals = new ArrayList();
    public ArrayList mPendingMoves = new ArrayList();
    public ArrayList mPendingChanges = new ArrayList();
    public boolean mIsDirty;

    /**
     * The start point includes the view's current translation, so a move begun mid-animation
     * continues from where the view is drawn. Example: n=100, translationX=-20, n3=120 gives fromX
     * 80, a delta of 40 and a new translationX of -40.
     */
    public final boolean animateMove(ItemHolder itemHolder, int n, int n2, int n3, int n4) {
        View view = itemHolder.itemView;
        int n5 = n + (int) itemHolder.itemView.getTranslationX();
        int n6 = n2 + (int) itemHolder.itemView.getTranslationY();
        // This ends any running animation on the holder, so the translations must be read before
        // this call.
        this.prepareAnimation(itemHolder);
        n = n3 - n5;
        n2 = n4 - n6;
        // A zero delta has nothing to animate: finish is dispatched at once, and false means no
        // pending move was queued.
        if (n == 0 && n2 == 0) {
            this.dispatchAnimationFinished(itemHolder);
            return false;
        }
        // The view is offset back by the delta so it is still drawn at its old spot until the
        // queued move runs.
        if (n != 0) {
            view.setTranslationX((float)(-n));
        }
        if (n2 != 0) {
            view.setTranslationY((float)(-n2));
        }
        SliceState sliceState = new SliceState();
        sliceState.source = itemHolder;
        sliceState.fromX = n5;
        sliceState.fromY = n6;
        sliceState.toX = n3;
        sliceState.toY = n4;
        this.mPendingMoves.add(sliceState);
        return true;
    }

    @Override
    public final boolean animateChange(ItemHolder itemHolder, ItemHolder itemHolder2, ItemInfo itemInfo, ItemInfo itemInfo2) {
        int n = itemInfo.left;
        int n2 = itemInfo.top;
        boolean ignored = itemHolder2.shouldIgnore();
        int n3 = ignored ? itemInfo.left : itemInfo2.left;
        int n4 = ignored ? itemInfo.top : itemInfo2.top;
        if (itemHolder == itemHolder2) {
            return this.animateMove(itemHolder, n, n2, n3, n4);
        }
        // Translation and alpha are saved before prepareAnimation resets them, then restored, so
        // the old view starts from what is on screen.
        float translationX = itemHolder.itemView.getTranslationX();
        float translationY = itemHolder.itemView.getTranslationY();
        float alpha = itemHolder.itemView.getAlpha();
        this.prepareAnimation(itemHolder);
        itemHolder.itemView.setTranslationX(translationX);
        itemHolder.itemView.setTranslationY(translationY);
        itemHolder.itemView.setAlpha(alpha);
        this.prepareAnimation(itemHolder2);
        // This places the new view over the old one. Example: from 0, to 50 and old translationX
        // 10 give -40, so it is drawn at 10. Alpha 0 hides it at the start.
        itemHolder2.itemView.setTranslationX((float)(-(int)(n3 - n - translationX)));
        itemHolder2.itemView.setTranslationY((float)(-(int)(n4 - n2 - translationY)));
        itemHolder2.itemView.setAlpha(0.0f);
        ChangeInfo changeInfo = new ChangeInfo();
        changeInfo.oldHolder = itemHolder;
        changeInfo.newHolder = itemHolder2;
        changeInfo.fromX = n;
        changeInfo.fromY = n2;
        changeInfo.toX = n3;
        changeInfo.toY = n4;
        this.mPendingChanges.add(changeInfo);
        return true;
    }

    @Override
    public final void endAnimation(ItemHolder itemHolder) {
        ArrayList objectList = this.mAddDrawers;
        ArrayList objectList2 = this.mInputFocusListener;
        ArrayList objectList3 = this.mChangeListeners;
        View view = itemHolder.itemView;
        view.animate().cancel();
        // The loop walks backwards so that removing by index never skips an entry.
        int n = this.mPendingMoves.size() - 1;
        while (n >= 0) {
            if (((SliceState) this.mPendingMoves.get(n)).source == itemHolder) {
                view.setTranslationY(0.0f);
                view.setTranslationX(0.0f);
                this.dispatchAnimationFinished(itemHolder);
                this.mPendingMoves.remove(n);
            }
            --n;
        }
        // A change record is dropped only once both of its holders have been ended.
        this.removeChangesFor(this.mPendingChanges, itemHolder);
        if (this.mPendingAdds.remove(itemHolder)) {
            view.setAlpha(1.0f);
            this.dispatchAnimationFinished(itemHolder);
        }
        if (this.mPendingRemovals.remove(itemHolder)) {
            view.setAlpha(1.0f);
            this.dispatchAnimationFinished(itemHolder);
        }
        for (int i = objectList3.size() - 1; i >= 0; --i) {
            ArrayList objectList4 = (ArrayList) objectList3.get(i);
            this.removeChangesFor(objectList4, itemHolder);
            if (objectList4.isEmpty()) {
                objectList3.remove(i);
            }
        }
        int i;
        // Only the first matching move in each batch is ended. Empty batches are removed so
        // hasPendingAnimations can turn false.
        for (i = objectList2.size() - 1; i >= 0; --i) {
            ArrayList moves = (ArrayList) objectList2.get(i);
            int n2 = moves.size() - 1;
            while (n2 >= 0) {
                if (((SliceState) moves.get(n2)).source == itemHolder) {
                    view.setTranslationY(0.0f);
                    view.setTranslationX(0.0f);
                    this.dispatchAnimationFinished(itemHolder);
                    moves.remove(n2);
                    if (moves.isEmpty()) {
                        objectList2.remove(i);
                    }
                    break;
                }
                --n2;
            }
        }
        for (i = objectList.size() - 1; i >= 0; --i) {
            ArrayList objectList5 = (ArrayList) objectList.get(i);
            if (objectList5.remove(itemHolder)) {
                view.setAlpha(1.0f);
                this.dispatchAnimationFinished(itemHolder);
                if (objectList5.isEmpty()) {
                    objectList.remove(i);
                }
            }
        }
        // Running lists only lose the holder here; the view's animation was already cancelled
        // above.
        this.mMeasureRequests.remove(itemHolder);
        this.mAddAnimations.remove(itemHolder);
        this.mWindowChangeListeners.remove(itemHolder);
        this.mPageChangeAdapters.remove(itemHolder);
        this.dispatchFinishedIfIdle();
    }

    @Override
    public final void endAllAnimations() {
        ArrayList objectList = this.mChangeListeners;
        ArrayList objectList2 = this.mAddDrawers;
        ArrayList objectList3 = this.mInputFocusListener;
        ArrayList objectList4 = this.mPendingChanges;
        ArrayList objectList5 = this.mPendingRemovals;
        ArrayList objectList6 = this.mPendingAdds;
        ArrayList objectList7 = this.mPendingMoves;
        int n = objectList7.size() - 1;
        while (n >= 0) {
            SliceState sliceState = (SliceState) objectList7.get(n);
            View view = sliceState.source.itemView;
            view.setTranslationY(0.0f);
            view.setTranslationX(0.0f);
            this.dispatchAnimationFinished(sliceState.source);
            objectList7.remove(n);
            --n;
        }
        int n2 = objectList6.size() - 1;
        while (n2 >= 0) {
            this.dispatchAnimationFinished((ItemHolder) objectList6.get(n2));
            objectList6.remove(n2);
            --n2;
        }
        ItemHolder itemHolder;
        int n3 = objectList5.size() - 1;
        while (n3 >= 0) {
            itemHolder = (ItemHolder) objectList5.get(n3);
            itemHolder.itemView.setAlpha(1.0f);
            this.dispatchAnimationFinished(itemHolder);
            objectList5.remove(n3);
            --n3;
        }
        ChangeInfo changeInfo;
        int n4 = objectList4.size() - 1;
        while (n4 >= 0) {
            changeInfo = (ChangeInfo) objectList4.get(n4);
            if (changeInfo.oldHolder != null) {
                this.endChangeFor(changeInfo, changeInfo.oldHolder);
            }
            if (changeInfo.newHolder != null) {
                this.endChangeFor(changeInfo, changeInfo.newHolder);
            }
            --n4;
        }
        objectList4.clear();
        if (!this.hasPendingAnimations()) {
            return;
        }
        int n5 = objectList3.size() - 1;
        while (n5 >= 0) {
            ArrayList c = (ArrayList) objectList3.get(n5);
            int n6 = c.size() - 1;
            while (n6 >= 0) {
                SliceState sliceState = (SliceState) c.get(n6);
                View view = sliceState.source.itemView;
                view.setTranslationY(0.0f);
                view.setTranslationX(0.0f);
                this.dispatchAnimationFinished(sliceState.source);
                c.remove(n6);
                if (c.isEmpty()) {
                    objectList3.remove(c);
                }
                --n6;
            }
            --n5;
        }
        int n7 = objectList2.size() - 1;
        while (n7 >= 0) {
            ArrayList c2 = (ArrayList) objectList2.get(n7);
            int n8 = c2.size() - 1;
            while (n8 >= 0) {
                itemHolder = (ItemHolder) c2.get(n8);
                itemHolder.itemView.setAlpha(1.0f);
                this.dispatchAnimationFinished(itemHolder);
                c2.remove(n8);
                if (c2.isEmpty()) {
                    objectList2.remove(c2);
                }
                --n8;
            }
            --n7;
        }
        int n9 = objectList.size() - 1;
        while (n9 >= 0) {
            ArrayList c3 = (ArrayList) objectList.get(n9);
            int n10 = c3.size() - 1;
            while (n10 >= 0) {
                changeInfo = (ChangeInfo) c3.get(n10);
                if (changeInfo.oldHolder != null) {
                    this.endChangeFor(changeInfo, changeInfo.oldHolder);
                }
                if (changeInfo.newHolder != null) {
                    this.endChangeFor(changeInfo, changeInfo.newHolder);
                }
                if (c3.isEmpty()) {
                    objectList.remove(c3);
                }
                --n10;
            }
            --n9;
        }
        // Running animations are only cancelled here; their views are not reset.
        TranslateItemAnimator.cancelAll(this.mMeasureRequests);
        TranslateItemAnimator.cancelAll(this.mPageChangeAdapters);
        TranslateItemAnimator.cancelAll(this.mAddAnimations);
        TranslateItemAnimator.cancelAll(this.mWindowChangeListeners);
        ArrayList listeners = this.finishedListeners;
        // Any entry in finishedListeners makes FailFast throw, built from the first entry, so
        // finishing proceeds only with an empty list.
        if (listeners.size() > 0) {
            throw FailFast.fromElement(listeners, 0);
        }
        listeners.clear();
    }

    @Override
    public final boolean hasPendingAnimations() {
        // True while any pending, running or batch list has entries.
        return !this.mPendingRemovals.isEmpty() || !this.mPendingChanges.isEmpty() || !this.mPendingMoves.isEmpty() || !this.mPendingAdds.isEmpty() || !this.mAddAnimations.isEmpty() || !this.mWindowChangeListeners.isEmpty() || !this.mMeasureRequests.isEmpty() || !this.mPageChangeAdapters.isEmpty() || !this.mAddDrawers.isEmpty() || !this.mInputFocusListener.isEmpty() || !this.mChangeListeners.isEmpty();
    }

    /**
     * Cancels each holder's view property animation, walking backwards.
     */
    public static void cancelAll(ArrayList arrayList) {
        int n = arrayList.size() - 1;
        while (n >= 0) {
            ((ItemHolder) arrayList.get(n)).itemView.animate().cancel();
            --n;
        }
    }

    /**
     * Clears whichever side of the record matches, checking newHolder first. Returns false, with
     * the record untouched, when the holder is on neither side.
     */
    public final boolean endChangeFor(ChangeInfo changeInfo, ItemHolder itemHolder) {
        if (changeInfo.newHolder == itemHolder) {
            changeInfo.newHolder = null;
        } else {
            if (changeInfo.oldHolder != itemHolder) {
                return false;
            }
            changeInfo.oldHolder = null;
        }
        View view = itemHolder.itemView;
        final View view2 = view;
        view2.setAlpha(1.0f);
        final View view3 = view2;
        view3.setTranslationX(0.0f);
        view3.setTranslationY(0.0f);
        this.dispatchAnimationFinished(itemHolder);
        return true;
    }

    /**
     * The interpolator is taken once from a new ValueAnimator's default and shared by all views.
     * Any running animation on the holder is then ended.
     */
    public final void prepareAnimation(ItemHolder itemHolder) {
        if (sDefaultInterpolator == null) {
            final ValueAnimator valueAnimator = new ValueAnimator();
            final TimeInterpolator interpolator = valueAnimator.getInterpolator();
            sDefaultInterpolator = interpolator;
        }
        itemHolder.itemView.animate().setInterpolator(sDefaultInterpolator);
        this.endAnimation(itemHolder);
    }

    /**
     * Acts only when nothing is pending or running. Like endAllAnimations, it throws if
     * finishedListeners has any entry.
     */
    public final void dispatchFinishedIfIdle() {
        if (!this.hasPendingAnimations()) {
            ArrayList listeners = this.finishedListeners;
            if (listeners.size() > 0) {
                throw FailFast.fromElement(listeners, 0);
            }
            listeners.clear();
        }
    }

    /**
     * A record leaves the list only after both its holders are cleared.
     */
    public final void removeChangesFor(ArrayList arrayList, ItemHolder itemHolder) {
        int n = arrayList.size() - 1;
        while (n >= 0) {
            final ChangeInfo changeInfo = (ChangeInfo) arrayList.get(n);
            if (this.endChangeFor(changeInfo, itemHolder) && changeInfo.oldHolder == null && changeInfo.newHolder == null) {
                arrayList.remove(changeInfo);
            }
            --n;
        }
    }
}
