/*
 * Binds rows for three lists in one adapter, chosen by the final field kind: caption styles shown
 * in the caption studio (0), the clips of one VideoProject (1) and the project history (2). The
 * field items holds an ArrayList for kinds 0 and 2 and a VideoProject for kind 1, so each switch
 * casts it according to kind; host is cast the same way, to CaptionStudioActivity for kind 0 and
 * to MainActivity otherwise. Taps are not handled here but handed to listener objects that receive
 * this adapter and the bound item or holder.
 */
package app.ui;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.draronia.shortsmaker.CaptionStudioActivity;
import com.draronia.shortsmaker.MainActivity;
import com.draronia.shortsmaker.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Every override switches on kind, so an instance serves the same kind of list for its whole life.
 */
public final class ContentAdapter extends RecyclerAdapter {
    // 0: caption styles, 1: clips of one project, 2: project history
    public final int kind;
    public final BaseActivity host;
    /**
     * Not final, so the owner can swap in a new list or project and rebind; for kind 1 it starts
     * unset and can be null.
     */
    public Object items;

    public ContentAdapter(CaptionStudioActivity a, ArrayList styles) {
        kind = 0;
        host = a;
        items = styles;
    }

    /**
     * Only kind 2 gets an empty list; any other kind leaves items null until the owner sets it.
     */
    public ContentAdapter(MainActivity a, int kind) {
        this.kind = kind;
        switch (kind) {
            case 2:
                host = a;
                items = new ArrayList<>();
                return;
            default:
                host = a;
                return;
        }
    }

    @Override
    public final int getItemCount() {
        switch (kind) {
            case 0:
                return ((ArrayList) items).size();
            case 1: {
                VideoProject project = (VideoProject) items;
                // A null project yields zero rows, so a clip list with nothing loaded binds
                // nothing.
                return project == null ? 0 : project.clips.size();
            }
            default:
                return ((ArrayList) items).size();
        }
    }

    @Override
    public final ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (kind) {
            case 0:
                return new StyleHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_style, parent, false));
            case 1: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_clip, parent, false);
                ClipHolder h = new ClipHolder(view);
                h.thumbnail = view.findViewById(R.id.ivThumb);
                h.score = view.findViewById(R.id.tvScore);
                h.duration = view.findViewById(R.id.tvDur);
                h.title = view.findViewById(R.id.tvTitle);
                h.range = view.findViewById(R.id.tvRange);
                h.reason = view.findViewById(R.id.tvReason);
                h.captionState = view.findViewById(R.id.tvCaptionState);
                h.btnCaptions = view.findViewById(R.id.btnCaptions);
                h.btnSave = view.findViewById(R.id.btnSave);
                h.btnShare = view.findViewById(R.id.btnShare);
                h.thumbBox = view.findViewById(R.id.thumbBox);
                return h;
            }
            default:
                // The history row uses the host's own inflater, which requires host to be a
                // MainActivity.
                return new HistoryHolder(((MainActivity) host).getLayoutInflater()
                        .inflate(R.layout.item_history, parent, false));
        }
    }

    @Override
    public final void onBindViewHolder(ItemHolder holder, int pos) {
        switch (kind) {
            case 0: {
                StyleHolder h = (StyleHolder) holder;
                CaptionStyle style = (CaptionStyle) ((ArrayList) items).get(pos);
                h.preview.setStyle(style);
                TextView name = h.name;
                name.setText(style.name);
                // A style counts as selected when its id equals the id of the studio's current
                // styleConfig; selected and unselected rows get different stroke and text colours.
                boolean selected = style.id.equals(((CaptionStudioActivity) host).styleConfig.id);
                h.card.setStrokeColor(ColorStateList.valueOf(selected ? -8626945 : -14013893));
                name.setTextColor(selected ? Color.WHITE : -6579280);
                h.itemView.setOnClickListener(new StyleClickListener(0, this, style));
                return;
            }
            case 1: {
                ClipHolder h = (ClipHolder) holder;
                ShortItem clip = ((VideoProject) items).clips.get(pos);
                MainActivity activity = (MainActivity) host;
                View thumbBox = h.thumbBox;
                TextView captionState = h.captionState;
                TextView reasonView = h.reason;
                MaterialButton btnSave = h.btnSave;
                View itemView = h.itemView;
                // The thumbnail box is resized to the project's aspect, with 104 and 185 passed as
                // its size bounds.
                activity.sizeViewToAspect(thumbBox, (VideoProject) items, 104, 185);
                String reason = clip.reason;
                if (reason == null) {
                    reason = "";
                }
                String title = clip.title;
                if (title == null) {
                    title = "";
                }
                // "Title — reason" is split into its two parts
                int sep = reason.indexOf(" \u2014 ");
                if (sep > 0) {
                    if (title.isEmpty()) {
                        title = reason.substring(0, sep);
                    }
                    reason = reason.substring(sep + 3);
                } else if (!title.isEmpty() && reason.equals(title)) {
                    reason = "";
                }
                TextView hookView = itemView.findViewById(R.id.tvHook);
                TextView scoresView = itemView.findViewById(R.id.tvScores);
                boolean hasHook = clip.hook != null && !clip.hook.isEmpty();
                String hookText;
                if (hasHook) {
                    // The hook is wrapped in curly quotes; with no hook the view is hidden rather
                    // than left blank.
                    StringBuilder quoted = new StringBuilder("\u201c");
                    hookText = AspectUtils.appendAndBuild(clip.hook, "\u201d", quoted);
                } else {
                    hookText = "";
                }
                hookView.setText(hookText);
                hookView.setVisibility(hasHook ? View.VISIBLE : View.GONE);
                String scoresText;
                // A negative sub-score means that score is absent; when all four are negative the
                // scores row is hidden.
                if (clip.sHook < 0 && clip.sAlone < 0 && clip.sValue < 0 && clip.sPayoff < 0) {
                    scoresText = "";
                } else {
                    StringBuilder scores = new StringBuilder();
                    String[] labels = {"Hook", "Clear", "Value", "Payoff"};
                    int[] values = {clip.sHook, clip.sAlone, clip.sValue, clip.sPayoff};
                    // With sHook 8, sAlone -1, sValue 7 and sPayoff 9 this builds "Hook 8  ·
                    // Value 7  ·  Payoff 9", skipping the absent score and adding the separator
                    // only between entries.
                    for (int k = 0; k < 4; k++) {
                        if (values[k] >= 0) {
                            if (scores.length() > 0) {
                                scores.append("  \u00b7  ");
                            }
                            scores.append(labels[k]);
                            scores.append(' ');
                            scores.append(values[k]);
                        }
                    }
                    scoresText = scores.toString();
                }
                scoresView.setText(scoresText);
                scoresView.setVisibility(scoresText.isEmpty() ? View.GONE : View.VISIBLE);
                // When both a hook and scores are shown, the reason line is hidden even if it
                // survived the title split above.
                if (hasHook && !scoresText.isEmpty()) {
                    reason = "";
                }
                StringBuilder heading;
                // Position 0 with no title shows "Short #1"; with the title "Big reveal" it shows
                // "#1 · Big reveal", always counting from 1.
                if (title.isEmpty()) {
                    heading = new StringBuilder("Short #");
                    heading.append(pos + 1);
                } else {
                    heading = new StringBuilder("#");
                    heading.append(pos + 1);
                    heading.append(" \u00b7 ");
                    heading.append(title);
                }
                h.title.setText(heading.toString());
                TextView noteView = itemView.findViewById(R.id.tvNote);
                // The text gets a warning-sign prefix, but visibility is decided separately, so an
                // empty note stays hidden.
                noteView.setText(clip.note == null ? "" : "\u26a0 " + clip.note);
                String warning = clip.note;
                noteView.setVisibility(warning != null && !warning.isEmpty() ? View.VISIBLE : View.GONE);
                h.score.setText("\ud83d\udd25 " + clip.score);
                h.duration.setText(MainActivity.formatDuration(clip.duration()));
                h.range.setText(MainActivity.formatDuration(clip.start) + " \u2013 "
                        + MainActivity.formatDuration(clip.end));
                reasonView.setText(reason);
                reasonView.setVisibility(reason.isEmpty() ? View.GONE : View.VISIBLE);
                captionState.setText(clip.captionLang.isEmpty() ? "No captions" : "CC \u2022 " + clip.captionLang);
                captionState.setTextColor(clip.captionLang.isEmpty() ? -9737344 : -14494738);
                // The save button's icon and tint reflect the saved flag on every bind, so a
                // recycled row never keeps another clip's state.
                btnSave.setIconResource(clip.saved ? R.drawable.ic_v_check : R.drawable.ic_v_save);
                btnSave.setIconTint(ColorStateList.valueOf(clip.saved ? -14498466 : -723720));
                MainActivity.loadThumbnail(activity, clip, h.thumbnail);
                thumbBox.setOnClickListener(new VideoItemClickListener(this, clip, 0));
                // The captions and save listeners receive the holder, while the thumbnail and
                // share listeners receive the clip itself.
                h.btnCaptions.setOnClickListener(new ClipHolderClickListener(this, h, 0));
                btnSave.setOnClickListener(new ClipHolderClickListener(this, h, 1));
                h.btnShare.setOnClickListener(new VideoItemClickListener(this, clip, 1));
                // Animate each row in only the first time it is bound
                if (itemView.getTag() == null) {
                    itemView.setTag(Integer.valueOf(1));
                    itemView.setAlpha(0.0F);
                    itemView.setTranslationY(40.0F);
                    itemView.animate().alpha(1.0F).translationY(0.0F)
                            .setStartDelay(pos * 60L).setDuration(260L).start();
                }
                return;
            }
            default: {
                HistoryHolder h = (HistoryHolder) holder;
                VideoProject p = (VideoProject) ((ArrayList) items).get(pos);
                // The aspect sizing applies to the thumbnail's parent and is skipped when that
                // parent is not a View.
                if (h.thumbnail.getParent() instanceof View)
                    ((MainActivity) host).sizeViewToAspect((View) h.thumbnail.getParent(), p, 68, 120);

                h.title.setText(p.title == null || p.title.isEmpty() ? "Untitled" : p.title);
                int n = p.clips.size();
                double totalDur = 0;
                for (ShortItem s : p.clips) totalDur += s.duration();
                // A createdAt of zero or below shows the current time instead of the epoch.
                long createdAt = p.createdAt > 0 ? p.createdAt : System.currentTimeMillis();
                String date = new SimpleDateFormat("d MMM, h:mm a", Locale.getDefault())
                        .format(new Date(createdAt));
                // Three clips totalling their durations give "3 shorts • <total>" followed by the
                // date on a second line; exactly one clip uses the singular "short".
                h.meta.setText(n + (n == 1 ? " short" : " shorts") + " • " +
                        MainActivity.formatDuration(totalDur) + "\n" + date);

                // Tags: source type, top score, captions and whether the project is open
                boolean hasCaptions = false;
                for (ShortItem s : p.clips) {
                    if (s.captionLang != null && !s.captionLang.isEmpty()) { hasCaptions = true; break; }
                }
                // The project is tagged as open when its id matches the project held by
                // FeatureFlags.INSTANCE.
                boolean isCurrent = FeatureFlags.INSTANCE.project != null && p.id.equals(FeatureFlags.INSTANCE.project.id);
                int topScore = 0;
                // topScore starts at 0, so a project whose clips all score 0 or less, or that has
                // no clips, gets no score tag.
                for (ShortItem s : p.clips) topScore = Math.max(topScore, s.score);
                // Tags always start with "Upload" for a local project or "Link" otherwise; the
                // score, captions and open parts are appended only when they apply.
                String tags = (p.isLocal() ? "Upload" : "Link")
                        + (topScore > 0 ? StringBuild.withPrefix(topScore, " • 🔥 ") : "")
                        + (hasCaptions ? " • Captions" : "")
                        + (isCurrent ? " • Open" : "");
                h.tags.setText(tags);

                h.count.setText(String.valueOf(n));
                MainActivity activity = (MainActivity) host;
                File thumb = new File(p.projectDir(activity), "thumb.jpg");
                // Clearing first keeps a recycled holder from showing the previous project's image
                // while the new one loads.
                h.thumbnail.setImageDrawable(null);

                if (thumb.exists()) {
                    // The absolute path is both the view's tag and the key into the activity's
                    // thumbCache.
                    h.thumbnail.setTag(thumb.getAbsolutePath());
                    Bitmap cached = activity.thumbCache.get(thumb.getAbsolutePath());
                    if (cached != null) {
                        h.thumbnail.setImageBitmap(cached);
                    } else {
                        // Decode on a background thread
                        new Thread(new TaskRunnable(this, thumb, h, 10)).start();
                    }
                } else if (n > 0) {
                    // With no thumb.jpg the first clip's thumbnail is used; a project with no
                    // clips keeps an empty image.
                    MainActivity.loadThumbnail(activity, p.clips.get(0), h.thumbnail);
                }

                // A plain tap and the open button use the same listener class with codes 0 and 1;
                // a long press gets the holder as well as the project.
                h.itemView.setOnClickListener(new ProjectClickListener(this, p, 0));
                h.btnOpen.setOnClickListener(new ProjectClickListener(this, p, 1));
                h.itemView.setOnLongClickListener(new ProjectLongClickListener(this, h, p));
                return;
            }
        }
    }
}
