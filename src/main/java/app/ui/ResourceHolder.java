/*
 * Holds a SettingsStore plus two volatile cache slots whose writes are visible across threads.
 */
package app.ui;

public final class ResourceHolder {
    public final SettingsStore settings;
    public volatile TypedArrayWrapper primaryCache;
    public volatile PagerHolder fallbackCache;

    public ResourceHolder(SettingsStore settings) {
        this.settings = settings;
    }
}
