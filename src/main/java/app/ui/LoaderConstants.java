/*
 * Exposes a zero flag; class initialisation also looks up its class loader.
 */
package app.ui;

public abstract class LoaderConstants
{
    public static final int FLAG_NONE;

    static
    {
        FLAG_NONE = 0;
        LoaderConstants.class.getClassLoader();
    }
}
