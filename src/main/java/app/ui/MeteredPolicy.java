package app.ui;

import android.util.SparseArray;

/**
 * Wire values 0 to 4 follow declaration order, but UNRECOGNIZED stands for -1, not its ordinal 5.
 */
public enum MeteredPolicy {
    DEFAULT,
    UNMETERED_ONLY,
    UNMETERED_OR_DAILY,
    FAST_IF_RADIO_AWAKE,
    NEVER,
    UNRECOGNIZED
  ;

  static {
    // Maps wire values to constants; the table is not kept.
    SparseArray byValue = new SparseArray();
    byValue.put(0, DEFAULT);
    byValue.put(1, UNMETERED_ONLY);
    byValue.put(2, UNMETERED_OR_DAILY);
    byValue.put(3, FAST_IF_RADIO_AWAKE);
    byValue.put(4, NEVER);
    byValue.put(-1, UNRECOGNIZED);
  }

  MeteredPolicy() {
  }
}
