package app.ui;

import android.app.PendingIntent;
import android.os.Build;

public abstract class BackCompatFlags
{
    public static final int MUTABLE_FLAG;

    /**
     * Fixed once at class initialisation, so every reader sees the same value.
     */
    static
    {
        // 0x02000000 on API 31+, or on API 30 with a one-letter preview codename from S to Z; otherwise 0.
        int result = PendingIntent.FLAG_MUTABLE;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                String code = Build.VERSION.CODENAME;
                // A release build's codename "REL" has length 3, so it gives 0 here.
                if (code.length() != 1 || code.charAt(0) < 'S' || code.charAt(0) > 'Z')
                {
                    result = 0;
                }
            }
            else
            {
                result = 0;
            }
        }
        MUTABLE_FLAG = result;
    }
}
