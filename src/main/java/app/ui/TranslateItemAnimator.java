/*
 * Animates list items by translation and alpha: animateMove and animateChange offset views back to
 * where they were drawn and queue a record, and the end methods snap views to their resting state
 * and report each holder finished. Requests wait in the four pending lists, the three batch lists
 * hold lists of records grouped per batch, and the four animation lists hold holders whose view
 * animations are running. prepareAnimation must run before a view is offset, because it ends any
 * earlier animation on that holder, which can zero its translation. hasPendingAnimations stays
 * true while any of these eleven lists is non-empty.
 */
package app.ui;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.view.View;

import java.util.ArrayList;

public final class TranslateItemAnimator extends BaseItemAnimator {
    /**
     * Cached on the first prepareAnimation and shared by every instance, since it is static.
     */
    public static TimeInterpolator sDefaultInterpolator;
    /**
     * Batches of holders being added; each element is itself a list.
     */
    public ArrayList mAdditionsList = new ArrayList();
    /**
     * Holders whose add animation is running; the end methods cancel their view animators.
     */
    public ArrayList mAddAnimations = new ArrayList();
    /**
     * Batches of change records, each element a list of ChangeInfo.
     */
    public ArrayList mChangesList = new ArrayList();
    /**
     * Batches of move records, each element a list of SliceState.
     */
    public ArrayList mMovesList = new ArrayList();
    public ArrayList mRemoveAnimations = new ArrayList();
    public ArrayList mChangeAnimations = new ArrayList();
    public ArrayList mMoveAnimations = new ArrayList();
    /**
     * Requests not yet started: holders for adds and removals, SliceState for moves, ChangeInfo
     * for changes.
     */
    public ArrayList mPendingAdds = new ArrayList();
    public ArrayList mPendingRemovals = new ArrayList();
    public ArrayList mPendingMoves = new ArrayList();
    public ArrayList mPendingChanges = new ArrayList();
    public boolean mIsDirty;

    /**
     * The start point includes the view's current translation, so a move begun mid-animation
     * continues from where the view is drawn. Example: fromX=100, translationX=-20, toX=120 gives
     * startX 80, a delta of 40 and a new translationX of -40.
     */
    public final boolean animateMove(ItemHolder itemHolder, int fromX, int fromY, int toX, int toY) {
        View view = itemHolder.itemView;
        int startX = fromX + (int) itemHolder.itemView.getTranslationX();
        int startY = fromY + (int) itemHolder.itemView.getTranslationY();
        // Translation is read above because this call ends any earlier animation on the holder and
        // can reset it to 0.
        this.prepareAnimation(itemHolder);
        int deltaX = toX - startX;
        int deltaY = toY - startY;
        // Nothing to move: the holder is reported finished at once, and false says no animation
        // was queued.
        if (deltaX == 0 && deltaY == 0) {
            this.dispatchAnimationFinished(itemHolder);
            return false;
        }
        // Only a moving axis is touched, so an unmoved axis keeps the translation it had after
        // prepareAnimation.
        if (deltaX != 0) {
            view.setTranslationX((float)(-deltaX));
        }
        if (deltaY != 0) {
            view.setTranslationY((float)(-deltaY));
        }
        SliceState sliceState = new SliceState();
        sliceState.source = itemHolder;
        sliceState.fromX = startX;
        sliceState.fromY = startY;
        sliceState.toX = toX;
        sliceState.toY = toY;
        this.mPendingMoves.add(sliceState);
        return true;
    }

    @Override
    public final boolean animateChange(ItemHolder oldHolder, ItemHolder newHolder, ItemInfo preInfo, ItemInfo postInfo) {
        int fromX = preInfo.left;
        int fromY = preInfo.top;
        // An ignored new holder gets the old position as its target, so the change has no
        // displacement.
        boolean ignored = newHolder.shouldIgnore();
        int toX = ignored ? preInfo.left : postInfo.left;
        int toY = ignored ? preInfo.top : postInfo.top;
        // The same holder on both sides is handled as a plain move.
        if (oldHolder == newHolder) {
            return this.animateMove(oldHolder, fromX, fromY, toX, toY);
        }
        // The old view's translation and alpha are saved before prepareAnimation, which may reset
        // them, and restored after it so the outgoing view stays where it is drawn.
        float translationX = oldHolder.itemView.getTranslationX();
        float translationY = oldHolder.itemView.getTranslationY();
        float alpha = oldHolder.itemView.getAlpha();
        this.prepareAnimation(oldHolder);
        oldHolder.itemView.setTranslationX(translationX);
        oldHolder.itemView.setTranslationY(translationY);
        oldHolder.itemView.setAlpha(alpha);
        this.prepareAnimation(newHolder);
        // The new view starts where the old one is drawn. Example: fromX 0, toX 50 and old
        // translationX 10 give -(50 - 0 - 10) = -40, so it is drawn at 50 - 40 = 10.
        newHolder.itemView.setTranslationX((float)(-(int)(toX - fromX - translationX)));
        newHolder.itemView.setTranslationY((float)(-(int)(toY - fromY - translationY)));
        // Starts invisible; the record keeps both holders until each side is ended.
        newHolder.itemView.setAlpha(0.0f);
        ChangeInfo changeInfo = new ChangeInfo();
        changeInfo.oldHolder = oldHolder;
        changeInfo.newHolder = newHolder;
        changeInfo.fromX = fromX;
        changeInfo.fromY = fromY;
        changeInfo.toX = toX;
        changeInfo.toY = toY;
        this.mPendingChanges.add(changeInfo);
        return true;
    }

    @Override
    public final void endAnimation(ItemHolder itemHolder) {
        ArrayList additionBatches = this.mAdditionsList;
        ArrayList moveBatches = this.mMovesList;
        ArrayList changeBatches = this.mChangesList;
        View view = itemHolder.itemView;
        // Stops any property animation on the view before its state is reset below.
        view.animate().cancel();
        int n = this.mPendingMoves.size() - 1;
        // Scanned from the end so removing an index does not skip the next entry.
        while (n >= 0) {
            if (((SliceState) this.mPendingMoves.get(n)).source == itemHolder) {
                view.setTranslationY(0.0f);
                view.setTranslationX(0.0f);
                this.dispatchAnimationFinished(itemHolder);
                this.mPendingMoves.remove(n);
            }
            --n;
        }
        // Change records stay queued until both holders are ended; see removeChangesFor.
        this.removeChangesFor(this.mPendingChanges, itemHolder);
        // An ArrayList remove returns true only if the holder was present, so finish is reported
        // only for a queued holder.
        if (this.mPendingAdds.remove(itemHolder)) {
            view.setAlpha(1.0f);
            this.dispatchAnimationFinished(itemHolder);
        }
        if (this.mPendingRemovals.remove(itemHolder)) {
            view.setAlpha(1.0f);
            this.dispatchAnimationFinished(itemHolder);
        }
        for (int i = changeBatches.size() - 1; i >= 0; --i) {
            ArrayList changes = (ArrayList) changeBatches.get(i);
            this.removeChangesFor(changes, itemHolder);
            if (changes.isEmpty()) {
                changeBatches.remove(i);
            }
        }
        int i;
        // Within each move batch only the first matching record is ended before the loop breaks;
        // an emptied batch is dropped.
        for (i = moveBatches.size() - 1; i >= 0; --i) {
            ArrayList moves = (ArrayList) moveBatches.get(i);
            int n2 = moves.size() - 1;
            while (n2 >= 0) {
                if (((SliceState) moves.get(n2)).source == itemHolder) {
                    view.setTranslationY(0.0f);
                    view.setTranslationX(0.0f);
                    this.dispatchAnimationFinished(itemHolder);
                    moves.remove(n2);
                    if (moves.isEmpty()) {
                        moveBatches.remove(i);
                    }
                    break;
                }
                --n2;
            }
        }
        for (i = additionBatches.size() - 1; i >= 0; --i) {
            ArrayList additions = (ArrayList) additionBatches.get(i);
            if (additions.remove(itemHolder)) {
                view.setAlpha(1.0f);
                this.dispatchAnimationFinished(itemHolder);
                if (additions.isEmpty()) {
                    additionBatches.remove(i);
                }
            }
        }
        // The running-animation lists just forget the holder; its view animation was cancelled
        // above.
        this.mRemoveAnimations.remove(itemHolder);
        this.mAddAnimations.remove(itemHolder);
        this.mChangeAnimations.remove(itemHolder);
        this.mMoveAnimations.remove(itemHolder);
        this.dispatchFinishedIfIdle();
    }

    @Override
    public final void endAllAnimations() {
        ArrayList changeBatches = this.mChangesList;
        ArrayList additionBatches = this.mAdditionsList;
        ArrayList moveBatches = this.mMovesList;
        ArrayList pendingChanges = this.mPendingChanges;
        ArrayList pendingRemovals = this.mPendingRemovals;
        ArrayList pendingAdds = this.mPendingAdds;
        ArrayList pendingMoves = this.mPendingMoves;
        // Pending records never started, so their views are snapped to rest and reported finished
        // first.
        int n = pendingMoves.size() - 1;
        while (n >= 0) {
            SliceState sliceState = (SliceState) pendingMoves.get(n);
            View view = sliceState.source.itemView;
            view.setTranslationY(0.0f);
            view.setTranslationX(0.0f);
            this.dispatchAnimationFinished(sliceState.source);
            pendingMoves.remove(n);
            --n;
        }
        int n2 = pendingAdds.size() - 1;
        while (n2 >= 0) {
            this.dispatchAnimationFinished((ItemHolder) pendingAdds.get(n2));
            pendingAdds.remove(n2);
            --n2;
        }
        ItemHolder itemHolder;
        int n3 = pendingRemovals.size() - 1;
        while (n3 >= 0) {
            itemHolder = (ItemHolder) pendingRemovals.get(n3);
            itemHolder.itemView.setAlpha(1.0f);
            this.dispatchAnimationFinished(itemHolder);
            pendingRemovals.remove(n3);
            --n3;
        }
        ChangeInfo changeInfo;
        // Each pending change ends both sides that are still set, then the list is cleared in one
        // step.
        int n4 = pendingChanges.size() - 1;
        while (n4 >= 0) {
            changeInfo = (ChangeInfo) pendingChanges.get(n4);
            if (changeInfo.oldHolder != null) {
                this.endChangeFor(changeInfo, changeInfo.oldHolder);
            }
            if (changeInfo.newHolder != null) {
                this.endChangeFor(changeInfo, changeInfo.newHolder);
            }
            --n4;
        }
        pendingChanges.clear();
        // Returns here when clearing the pending lists left nothing running or batched.
        if (!this.hasPendingAnimations()) {
            return;
        }
        // Batch lists are emptied from the last batch back; each record's view is reset and its
        // holder reported finished.
        int n5 = moveBatches.size() - 1;
        while (n5 >= 0) {
            ArrayList moves = (ArrayList) moveBatches.get(n5);
            int n6 = moves.size() - 1;
            while (n6 >= 0) {
                SliceState sliceState = (SliceState) moves.get(n6);
                View view = sliceState.source.itemView;
                view.setTranslationY(0.0f);
                view.setTranslationX(0.0f);
                this.dispatchAnimationFinished(sliceState.source);
                moves.remove(n6);
                if (moves.isEmpty()) {
                    moveBatches.remove(moves);
                }
                --n6;
            }
            --n5;
        }
        int n7 = additionBatches.size() - 1;
        while (n7 >= 0) {
            ArrayList additions = (ArrayList) additionBatches.get(n7);
            int n8 = additions.size() - 1;
            while (n8 >= 0) {
                itemHolder = (ItemHolder) additions.get(n8);
                itemHolder.itemView.setAlpha(1.0f);
                this.dispatchAnimationFinished(itemHolder);
                additions.remove(n8);
                if (additions.isEmpty()) {
                    additionBatches.remove(additions);
                }
                --n8;
            }
            --n7;
        }
        int n9 = changeBatches.size() - 1;
        while (n9 >= 0) {
            ArrayList changes = (ArrayList) changeBatches.get(n9);
            int n10 = changes.size() - 1;
            while (n10 >= 0) {
                changeInfo = (ChangeInfo) changes.get(n10);
                if (changeInfo.oldHolder != null) {
                    this.endChangeFor(changeInfo, changeInfo.oldHolder);
                }
                if (changeInfo.newHolder != null) {
                    this.endChangeFor(changeInfo, changeInfo.newHolder);
                }
                if (changes.isEmpty()) {
                    changeBatches.remove(changes);
                }
                --n10;
            }
            --n9;
        }
        TranslateItemAnimator.cancelAll(this.mRemoveAnimations);
        TranslateItemAnimator.cancelAll(this.mMoveAnimations);
        TranslateItemAnimator.cancelAll(this.mAddAnimations);
        TranslateItemAnimator.cancelAll(this.mChangeAnimations);
        ArrayList listeners = this.finishedListeners;
        if (listeners.size() > 0) {
            throw FailFast.fromElement(listeners, 0);
        }
        listeners.clear();
    }

    @Override
    public final boolean hasPendingAnimations() {
        return !this.mPendingRemovals.isEmpty() || !this.mPendingChanges.isEmpty() || !this.mPendingMoves.isEmpty() || !this.mPendingAdds.isEmpty() || !this.mAddAnimations.isEmpty() || !this.mChangeAnimations.isEmpty() || !this.mRemoveAnimations.isEmpty() || !this.mMoveAnimations.isEmpty() || !this.mAdditionsList.isEmpty() || !this.mMovesList.isEmpty() || !this.mChangesList.isEmpty();
    }

    /**
     * Cancels each holder's view property animation, last to first; the list itself is left
     * unchanged.
     */
    public static void cancelAll(ArrayList holders) {
        int n = holders.size() - 1;
        while (n >= 0) {
            ((ItemHolder) holders.get(n)).itemView.animate().cancel();
            --n;
        }
    }

    /**
     * Ends one side of a change record: the matching holder's slot is cleared, its view is reset
     * to alpha 1 and zero translation, and it is reported finished. Returns false, changing
     * nothing, when the holder is on neither side; the new side is checked first.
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
        view.setAlpha(1.0f);
        view.setTranslationX(0.0f);
        view.setTranslationY(0.0f);
        this.dispatchAnimationFinished(itemHolder);
        return true;
    }

    /**
     * Gives the view's property animator the cached default interpolator, then ends whatever this
     * animator still holds for the holder.
     */
    public final void prepareAnimation(ItemHolder itemHolder) {
        if (sDefaultInterpolator == null) {
            sDefaultInterpolator = new ValueAnimator().getInterpolator();
        }
        itemHolder.itemView.animate().setInterpolator(sDefaultInterpolator);
        this.endAnimation(itemHolder);
    }

    /**
     * Does nothing while any list still holds work.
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
     * Ends the holder's side in each record, walking from the end, and drops a record only once
     * both sides are null. Example: with old A and new B, ending A keeps the record, and ending B
     * afterwards removes it.
     */
    public final void removeChangesFor(ArrayList changes, ItemHolder itemHolder) {
        int n = changes.size() - 1;
        while (n >= 0) {
            final ChangeInfo changeInfo = (ChangeInfo) changes.get(n);
            if (this.endChangeFor(changeInfo, itemHolder) && changeInfo.oldHolder == null && changeInfo.newHolder == null) {
                changes.remove(changeInfo);
            }
            --n;
        }
    }
}
