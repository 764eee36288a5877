/*
 * Three bridge modes whose toString returns the lowercase label instead of the constant name.
 */
package app.ui;

public enum BridgeMode
{
    NATIVE("native"),
    JAVASCRIPT("javascript"),
    NONE("none");

    public final String label;

    BridgeMode(String label)
    {
        this.label = label;
    }

    @Override
    public final String toString()
    {
        return label;
    }
}
