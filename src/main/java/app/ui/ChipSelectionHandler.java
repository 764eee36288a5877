/*
 * Routes chip-group checks and bottom-navigation taps from the main activity to one behaviour,
 * picked by the mode given at construction. Chip changes land in onChipSelectionChanged. There,
 * modes 0 to 3 save video quality, caption script, frame mode or output aspect to the "AppConfig"
 * preferences and refresh the matching activity display, and any other mode sets the activity's
 * audio language. Navigation selection and reselection map the tapped item to a tab position
 * through tabIndex, then show, hide or scroll the activity's three tab views.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.core.widget.NestedScrollView;

import com.google.android.material.chip.ChipGroup;
import com.google.android.material.navigation.NavigationBarView;
import com.draronia.shortsmaker.MainActivity;
import com.draronia.shortsmaker.R;

import java.util.ArrayList;
import java.util.List;

public final class ChipSelectionHandler implements ChipSelectionListener, ChipGroup.OnCheckedStateChangeListener,
        NavigationBarView.OnItemSelectedListener, NavigationBarView.OnItemReselectedListener {

    public final MainActivity activity;
    /**
     * Fixed for the handler's life; each listener method branches on it rather than on the event
     * source.
     */
    public final int mode;

    public ChipSelectionHandler(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(ChipGroup group, List<Integer> checkedIds) {
        // Copies the checked ids into an ArrayList so the platform callback can share the mode
        // switch below.
        onChipSelectionChanged(group, new ArrayList<>(checkedIds));
    }

    /**
     * Position of the item in the bottom navigation: 0 create, 1 history, 2 settings.
     */
    public final int tabIndex(MenuItem item) {
        Menu menu = activity.bottomNav.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getItemId() == item.getItemId()) return i;
        }
        // An item missing from the menu falls back to 0, so it is handled as the create tab.
        return 0;
    }

    /**
     * Mode 6: shows the chosen tab and hides the others; the history list and the settings rows
     * are refreshed as their tab opens.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int tab = tabIndex(item);
        MainActivity.setVisibleAnimated(activity.tabCreate, tab == 0);
        MainActivity.setVisibleAnimated(activity.tabHistory, tab == 1);
        MainActivity.setVisibleAnimated(activity.tabSettings, tab == 2);
        if (tab == 1) {
            activity.refreshHistory();
        } else if (tab == 2) {
            activity.updateKeyStatus();
            activity.refreshAdsState();
        }
        return true;
    }

    /**
     * Mode 7: tapping the open tab again scrolls it back to the top.
     */
    @Override
    public void onNavigationItemReselected(MenuItem item) {
        int tab = tabIndex(item);
        if (tab == 0) {
            ((NestedScrollView) activity.tabCreate).smoothScrollTo(0, 0);
        } else if (tab == 1) {
            activity.rvHistory.smoothScrollToPosition(0);
        } else {
            // Any position other than 0 or 1 lands here, so only the settings view is reset.
            activity.tabSettings.scrollTo(0, 0);
        }
    }

    @Override
    public void onChipSelectionChanged(ChipGroup chipGroup, ArrayList selectedChipIds) {
        // Starts true, so a missing or empty chip tag also clears the explicit language.
        boolean useDefaultLang = true;
        MainActivity activity = this.activity;
        switch (mode) {
            case 0:
                // The activity raises suppressChipEvents while it sets chips itself; skipping here
                // keeps those changes from being written back.
                if (selectedChipIds.isEmpty() || activity.suppressChipEvents) {
                    return;
                }
                // Only the first checked id is read, as the group is treated as single-choice.
                int firstChipId = ((Integer) selectedChipIds.get(0)).intValue();
                int hdChipId = R.id.chipExp1080;
                boolean wants1080 = firstChipId == hdChipId;
                // A non-1080 choice always proceeds; a 1080 choice proceeds only when
                // CaptionSupport grants HD access.
                if (!wants1080 || CaptionSupport.hasHdAccess(activity)) {
                    int currentQuality = activity.getApplicationContext().getSharedPreferences("AppConfig", 0).getInt("video_quality", 0);
                    if (wants1080) {
                        activity.getApplicationContext().getSharedPreferences("AppConfig", 0).edit().putInt("video_quality", 1).apply();
                    } else if (currentQuality == 1) {
                        activity.getApplicationContext().getSharedPreferences("AppConfig", 0).edit().putInt("video_quality", 0).apply();
                    }
                    // Reapplies the quality options after the preference write so they reflect the
                    // new value.
                    activity.applyQualityOptions();
                    return;
                }
                // Without HD access nothing is saved; the unlock prompt opens and the options are
                // reapplied from the unchanged preference.
                activity.show1080Unlock();
                activity.applyQualityOptions();
                return;

            case 1:
                // ignoreCaptionChange plays the same role as suppressChipEvents in mode 0, for the
                // caption chips.
                if (selectedChipIds.isEmpty() || activity.ignoreCaptionChange) {
                    return;
                }
                int captionChipId = ((Integer) selectedChipIds.get(0)).intValue();
                SharedPreferences.Editor captionEditor = activity.getApplicationContext().getSharedPreferences("AppConfig", Context.MODE_PRIVATE).edit();
                // chipCapHi maps to "deva", chipCapEn to "en", and any other id to "roman".
                String script = captionChipId == R.id.chipCapHi ? "deva" : captionChipId == R.id.chipCapEn ? "en" : "roman";
                captionEditor.putString("caption_script", script).apply();
                activity.updateCaptionSummary();
                return;

            case 2:
                if (selectedChipIds.isEmpty()) {
                    return;
                }
                // The value comes from the activity's own chip reading; the ids only guard against
                // an empty selection. It is stored by enum name.
                FrameMode frameMode = activity.selectedFrameMode();
                activity.getApplicationContext().getSharedPreferences("AppConfig", Context.MODE_PRIVATE).edit().putString("frame_mode", frameMode.name()).apply();
                return;

            case 3:
                if (selectedChipIds.isEmpty()) {
                    return;
                }
                int aspectCode = activity.selectedAspectCode();
                SharedPreferences.Editor aspectEditor = activity.getApplicationContext().getSharedPreferences("AppConfig", Context.MODE_PRIVATE).edit();
                // The aspect code is converted by AspectUtils.aspectName before it is stored, and
                // the frame label is then refreshed.
                aspectEditor.putString("out_aspect", AspectUtils.aspectName(aspectCode)).apply();
                activity.updateFrameLabel();
                return;

            default:
                if (selectedChipIds.isEmpty()) {
                    return;
                }
                int langChipId = ((Integer) selectedChipIds.get(0)).intValue();
                View langChip = chipGroup.findViewById(langChipId);
                String noLang = "";
                // A chip that cannot be found, or has no tag, yields an empty tag.
                String tag = (langChip != null && langChip.getTag() != null) ? langChip.getTag().toString() : "";
                // An empty tag or the default language clears the explicit selection
                if (tag != null && !tag.isEmpty()) {
                    // A tag equal to the default language code, ignoring case, keeps
                    // useDefaultLang true.
                    useDefaultLang = tag.equalsIgnoreCase(JsonFormatHelper.defaultLangCode(activity.audioLanguages));
                }
                // An empty selectedAudioLang stands for the default language; for example, a tag
                // matching the default stores "" and any other tag stores itself.
                activity.selectedAudioLang = useDefaultLang ? noLang : tag;
                activity.updateAudioHint();
                return;
        }
    }
}
