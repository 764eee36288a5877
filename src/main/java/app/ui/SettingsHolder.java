/*
 * Holds a SettingsStore in the final delegate field.
 */
package app.ui;

public final class SettingsHolder {
    public final SettingsStore delegate;

    public SettingsHolder(SettingsStore delegate) {
        this.delegate = delegate;
    }
}
