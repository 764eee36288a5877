/*
 * Exposes a shared static int array holding exactly one value.
 */
package app.ui;

public abstract class ThemeAttrs {
    public static final int[] themeAttrs = {2130903455};
}
