/*
 * Runs one of many small deferred actions, chosen by kind and applied to target, so one Runnable
 * type can be posted to handlers and executors for unrelated jobs. Each branch casts target to the
 * type it expects, so the kind given to the constructor must match the target's type, or run
 * throws ClassCastException. The branches range from recreating an activity below API 28 through
 * lifecycle callbacks and a reflective call, to building emoji font metadata and reporting it to a
 * callback, to appending log lines, settling a side sheet and sending lifecycle events. The
 * runnable keeps no state of its own between runs; all effects land on the targets.
 */
package app.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Trace;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.graphics.TypefaceCompat;
import androidx.core.graphics.TypefaceCompatUtil;
import androidx.core.provider.FontsContractCompat;
import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.FontRequestEmojiCompatConfig;
import androidx.emoji2.text.MetadataRepo;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;

import com.google.android.material.carousel.CarouselLayoutManager;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.sidesheet.SideSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;
import com.unity3d.ads.InitializationListener;
import com.unity3d.ads.core.domain.InternalLoadListener;
import com.unity3d.services.ads.UnityAdsImplementation;
import com.unity3d.services.core.properties.SdkProperties;
import com.draronia.shortsmaker.CaptionStudioActivity;
import com.draronia.shortsmaker.KliporaApp;
import com.draronia.shortsmaker.MainActivity;
import com.draronia.shortsmaker.R;
import com.draronia.shortsmaker.core.ClipAiService;
import com.draronia.shortsmaker.core.ClipRequest;
import com.draronia.shortsmaker.core.ProcessingService;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DispatchRunnable implements Runnable {
    /**
     * Selects the branch in run. Values 0 to 20 have their own branches; every other value,
     * negatives included, takes the default branch, which treats target as a PagerHolder.
     */
    public final int kind;
    public final Object target;

    public DispatchRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            // Kind 0 recreates an Activity unless it is already finishing. API 28 and up call
            // recreate directly. Older levels first try a path driven by lifecycle callbacks and
            // the helper's handler, and fall back to a plain recreate when that path can't start
            // or fails.
            case 0:
                Activity activity = (Activity) this.target;
                if (!activity.isFinishing()) {
                    Handler handler = RecreateHelper.handler;
                    Method method = RecreateHelper.method;
                    int sdk = Build.VERSION.SDK_INT;
                    if (sdk >= 28) {
                        activity.recreate();
                    } else {
                        Throwable failure;
                        l1:
                        {
                            // On API 26 and 27 this path needs the resolved method. Without it, or
                            // on any older level without either shadow field, control drops to the
                            // plain recreate at the end.
                            if ((sdk == 26 || sdk == 27) && method == null) {
                                break l1;
                            }
                            if (RecreateHelper.shadowField == null && RecreateHelper.shadowFieldAlt == null) {
                                break l1;
                            }
                            l2:
                            {
                                Throwable pending;
                                Object token;
                                Object record;
                                Application application;
                                RecreateCallbacks callbacks;
                                int invokeKind;
                                try {
                                    // Both the token and the owner record must be known for this
                                    // activity; if either is missing, control goes to the plain
                                    // recreate.
                                    token = RecreateHelper.tokenMap.get(activity);
                                    if (token == null) {
                                        break l1;
                                    }
                                    record = RecreateHelper.ownerMap.get(activity);
                                    if (record == null) {
                                        break l1;
                                    }
                                    application = activity.getApplication();
                                    // The callbacks are registered before recreation starts, and
                                    // the first DelayedCallback (kind 1) is posted with the token.
                                    callbacks = new RecreateCallbacks(activity);
                                    application.registerActivityLifecycleCallbacks(callbacks);
                                    handler.post(new DelayedCallback(callbacks, token, 1, false));
                                    // invokeKind selects reflective invocation on API 26 and 27 and
                                    // the plain recreate() otherwise.
                                    invokeKind = sdk == 26 || sdk == 27 ? 1 : 0;
                                } catch (Throwable t) {
                                    failure = t;
                                    break l2;
                                }
                                l3:
                                {
                                    if (invokeKind != 0) {
                                        try {
                                            Integer zero = 0;
                                            Boolean falseValue = Boolean.FALSE;
                                            // Nine arguments are passed. They must match the
                                            // resolved method's parameter list, or invoke throws
                                            // and the failure path below runs.
                                            method.invoke(record, token, null, null, zero, falseValue, null, null, falseValue, falseValue);
                                            break l3;
                                        } catch (Throwable t) {
                                            pending = t;
                                        }
                                    } else {
                                        try {
                                            activity.recreate();
                                            break l3;
                                        } catch (Throwable t) {
                                            pending = t;
                                        }
                                    }
                                    // On failure the second DelayedCallback is still posted with
                                    // the application and callbacks before the error is rethrown
                                    // into failure, so the failure path schedules the same
                                    // follow-up as success.
                                    try {
                                        handler.post(new DelayedCallback(application, callbacks, 2, false));
                                        throw pending;
                                    } catch (Throwable t) {
                                        failure = t;
                                        break l2;
                                    }
                                }
                                // Success path: posts the same follow-up callback and returns
                                // without the plain recreate.
                                try {
                                    handler.post(new DelayedCallback(application, callbacks, 2, false));
                                    return;
                                } catch (Throwable t) {
                                    failure = t;
                                }
                            }
                        }
                        // Reached when the callback path was unavailable or failed. The failure is
                        // dropped and the activity is recreated normally.
                        activity.recreate();
                    }
                }
                return;
            // Kind 1 appends the LogEntry, formatted by MainActivity.buildLogSpan, to each
            // listener's log sheet text. Each listener is cast to MainActivity, and one whose text
            // view is null is skipped. Iterating a CopyOnWriteArrayList lets listeners be added or
            // removed during the loop without breaking it.
            case 1:
                LogEntry entry = (LogEntry) this.target;
                for (LogListener listener : (CopyOnWriteArrayList<LogListener>) AppLog.listeners) {
                    TextView logsSheetText = ((MainActivity) listener).logsSheetText;
                    if (logsSheetText != null) {
                        logsSheetText.append(MainActivity.buildLogSpan(entry));
                    }
                }
                return;
            // Kind 2 clears the checked chip in the caption studio's position chip group.
            case 2:
                AppContext studioActivity = (CaptionStudioActivity) this.target;
                Bitmap bitmap = CaptionStudioActivity.pendingBitmap;
                ((ChipGroup) studioActivity.findViewById(R.id.chipGroupPos)).clearCheck();
                return;
            case 3:
                CarouselLayoutManager carousel = (CarouselLayoutManager) this.target;
                // Setting the alignment again makes the carousel recompute its keylines.
                carousel.setCarouselAlignment(carousel.getCarouselAlignment());
                return;
            case 4:
                ((ClearTextEndIconDelegate) this.target).animateVisibility(true);
                return;
            // Kind 5 runs the slot's stored runnable once and then clears it, so a second dispatch
            // does nothing. The slot is null-checked under the name this$0.
            case 5:
                RunnableSlot slot = (RunnableSlot) this.target;
                NullChecks.checkNotNullParameter(slot, "this$0");
                Runnable current = slot.runnable;
                if (current != null) {
                    current.run();
                    // Cleared only after run returns; if run throws, the runnable stays in the
                    // slot.
                    slot.runnable = null;
                    return;
                }
                return;
            case 6:
                ActionHolder.runAction((ActionHolder) this.target);
                return;
            case 7:
                // Kind 7 passes whether the dropdown's popup is actually showing to
                // applyPopupState, then stores that value as the recorded state.
                DropdownHelper dropdown = (DropdownHelper) this.target;
                boolean isShowing = dropdown.dropdownView.isPopupShowing();
                dropdown.applyPopupState(isShowing);
                dropdown.wasPopupShowing = isShowing;
                return;
            // Kind 8 fetches an emoji font, builds a MetadataRepo from it and reports the result
            // to the loader's callback; finish runs after either report. The callback is read
            // under loader.lock each time, so a callback cleared in the meantime receives nothing.
            case 8:
                FontLoader loader = (FontLoader) this.target;
                // If no callback is set, the branch returns before any font fetch and without
                // calling finish.
                synchronized (loader.lock) {
                    if (loader.callback == null) {
                        return;
                    }
                }
                Throwable pendingError;
                l4:
                {
                    FontsContractCompat.FontInfo fontResult;
                    int resultCode;
                    try {
                        fontResult = loader.fetchFont();
                        resultCode = fontResult.getResultCode();
                        if (resultCode == FontsContractCompat.Columns.RESULT_CODE_FONT_UNAVAILABLE) {
                            synchronized (loader.lock) {
                            }
                        }
                    } catch (Throwable t) {
                        pendingError = t;
                        break l4;
                    }
                    // Only RESULT_CODE_OK builds the repo. Any other code, such as
                    // FONT_UNAVAILABLE, becomes a RuntimeException carrying the code, which goes
                    // to onFailed.
                    if (resultCode == FontsContractCompat.Columns.RESULT_CODE_OK) {
                        try {
                            MetadataRepo metadataRepo;
                            try {
                                int traceId = TraceIds.ID;
                                // The trace sections are nested. Each catch ends its own section
                                // before rethrowing, so begin and end calls stay paired when
                                // building fails.
                                Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                                FontRequestEmojiCompatConfig.FontProviderHelper fontProviderHelper = loader.fontProviderHelper;
                                Context context = loader.context;
                                fontProviderHelper.getClass();
                                FontsContractCompat.FontInfo[] results = {fontResult};
                                // The typeface is built from the fetched font, and the same file
                                // is memory-mapped. Both are needed; if either is null, the load
                                // fails with "Unable to open file.".
                                Typeface familyTypeface = TypefaceCompat.createFromFontInfo(context, null, results, 0);
                                ByteBuffer buffer = TypefaceCompatUtil.mmap(loader.context, null, fontResult.getUri());
                                if (buffer != null && familyTypeface != null) {
                                    try {
                                        Trace.beginSection("EmojiCompat.MetadataRepo.create");
                                        metadataRepo = MetadataRepo.create(familyTypeface, buffer);
                                    } catch (Throwable th) {
                                        int traceId3 = TraceIds.ID;
                                        Trace.endSection();
                                        throw th;
                                    }
                                } else {
                                    throw new RuntimeException("Unable to open file.");
                                }
                                Trace.endSection();
                            } catch (Throwable th2) {
                                int traceId4 = TraceIds.ID;
                                Trace.endSection();
                                throw th2;
                            }
                            Trace.endSection();
                            // onLoaded runs while loader.lock is held.
                            synchronized (loader.lock) {
                                EmojiCompat.MetadataRepoLoaderCallback callback = loader.callback;
                                if (callback != null) {
                                    callback.onLoaded(metadataRepo);
                                }
                            }
                            loader.finish();
                            return;
                        } catch (Throwable t) {
                            pendingError = t;
                        }
                    } else {
                        try {
                            throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
                        } catch (Throwable t) {
                            pendingError = t;
                        }
                    }
                }
                // An error from fetching, from building or from a non-OK code reaches onFailed
                // here. finish then runs, as it does on success.
                synchronized (loader.lock) {
                    EmojiCompat.MetadataRepoLoaderCallback errorCallback = loader.callback;
                    if (errorCallback != null) {
                        errorCallback.onFailed(pendingError);
                    }
                }
                loader.finish();
                return;
            case 9:
                // Kind 9 notifies each JobListener, passing the FeatureFlags object itself.
                FeatureFlags flags = (FeatureFlags) this.target;
                for (JobListener listener : flags.listeners) {
                    listener.onJobChanged(flags);
                }
                return;
            case 10:
                // Kind 10 initializes SharedUtils with the app. Any failure is swallowed, so it
                // doesn't propagate to the thread that runs this.
                KliporaApp app = (KliporaApp) this.target;
                WeakReference weakReference = KliporaApp.currentActivity;
                app.getClass();
                try {
                    SharedUtils.initialize(app);
                    return;
                } catch (Throwable t) {
                    return;
                }
            case 11:
                ScrollView scroll = (ScrollView) this.target;
                int[] options = MainActivity.SHORT_COUNT_OPTIONS;
                scroll.fullScroll(View.FOCUS_DOWN);
                return;
            case 12:
                ((TypedArrayWrapper) this.target).setVisible(true);
                return;
            case 13:
                // Kind 13 builds a ClipAiService from the request's context and cancel token and
                // calls pickModels. Errors are dropped, so a failed pick ends silently.
                ClipRequest request = (ClipRequest) this.target;
                ClipAiService service = new ClipAiService(request.context, request.cancelToken);
                try {
                    service.pickModels();
                    return;
                } catch (Throwable t) {
                    return;
                }
            case 14:
                // Kind 14 sends ON_PAUSE when resumedCount is 0. It sends ON_STOP when
                // startedCount is 0, but only once pauseSent is set, on this run or an earlier
                // one. For example, with both counts at 0, PAUSE and then STOP fire. With
                // resumedCount 1 and startedCount 0, STOP fires only if an earlier run already
                // sent PAUSE.
                LifecycleTracker tracker = (LifecycleTracker) this.target;
                LifecycleRegistry registry = tracker.registry;
                if (tracker.resumedCount == 0) {
                    tracker.pauseSent = true;
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
                }
                if (tracker.startedCount == 0 && tracker.pauseSent) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
                    tracker.stopSent = true;
                    return;
                }
                return;
            case 15:
                ProcessingService.showDoneNotification((ProcessingService) this.target, null);
                return;
            case 16:
                ((PendingFlush) this.target).flush();
                return;
            case 17:
                SdkProperties.e((InitializationListener) this.target);
                return;
            case 18:
                // Kind 18 continues a side sheet settle. It resets pending first. While the drag
                // helper is still settling, it calls settle again with the target state; once
                // settling is done, a behavior still in state 2 is moved to stateToSettle.
                SideSheetSettler settler = (SideSheetSettler) this.target;
                settler.pending = false;
                SideSheetBehavior behavior = settler.behavior;
                DragHelper helper = settler.dragHelper;
                if (helper != null && helper.continueSettling()) {
                    settler.settle(settler.stateToSettle);
                    return;
                }
                if (behavior.getState() == 2) {
                    behavior.setState(settler.stateToSettle);
                    return;
                }
                return;
            case 19:
                ((TextInputLayout) this.target).requestLayout();
                return;
            case 20:
                UnityAdsImplementation.a((InternalLoadListener) this.target);
                return;
            // Any other kind hands a ReadyAction of kind 15, built on the owner, to the owner's
            // executor.
            default:
                PagerHolder owner = (PagerHolder) this.target;
                ExecutorHolder executorHolder = (ExecutorHolder) owner.executorHolder;
                ReadyAction command = new ReadyAction(owner, 15);
                ((TaskExecutor) executorHolder).execute(command);
                return;
        }
    }
}
