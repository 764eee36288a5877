/*
 * Holds five fixed integer arrays of attribute ids, built once in the static initialiser when the
 * class first loads and exposed as public static fields.
 */
package app.ui;

public abstract class StyleableIds
{
    public static final int[] attrIdsA;
    public static final int[] attrIdsB;
    public static final int[] attrIdsC;
    public static final int[] attrIdsD;
    public static final int[] attrIdsE;

    static
    {
        attrIdsA = new int[]{16843173, 16843551, 16844359, 2130903086, 2130903657};
        attrIdsB = new int[]{2130903552, 2130903553, 2130903554, 2130903555, 2130903556, 2130903557, 2130903558};
        attrIdsC = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130903550, 2130903559, 2130903560, 2130903561, 2130904259};
        attrIdsD = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        // Shares its first value with the first entry of attrIdsA; the five arrays hold 5, 7, 10,
        // 12 and 2 ids.
        attrIdsE = new int[]{16843173, 16844052};
    }
}
