/*
 * Declares one callback that receives a chip group together with its selected items.
 */
package app.ui;

import com.google.android.material.chip.ChipGroup;

import java.util.ArrayList;

public interface ChipSelectionListener {
    void onChipSelectionChanged(ChipGroup group, ArrayList selected);
}
