/*
 * Final concrete BaseConfig created through the base constructor.
 */
package app.ui;

public final class DefaultConfig extends BaseConfig {
    public DefaultConfig() {
        super();
        DefaultConfig.class.getClassLoader();
    }
}
