/*
 * Handles a click on the legal notice dialog using the mode fixed at construction, not the button
 * pressed. Mode 0 closes every activity in the task; any other mode records acceptance and clears
 * the pending notice.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final AppContext host;

    public DialogClickListener(AppContext appContext, int mode) {
        this.mode = mode;
        this.host = appContext;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int button) {
        switch (this.mode) {
            case 0:
                // declined: leave the app
                this.host.finishAffinity();
                return;
            default:
                // accepted: remember the acceptance and when it happened
                this.host.getApplicationContext().getSharedPreferences("AppConfig", Context.MODE_PRIVATE).edit().putBoolean("legal_notice_accepted_v1", true).putLong("legal_notice_accepted_at", System.currentTimeMillis()).apply();
                AtomicHelper.legalNotice = null;
                return;
        }
    }
}
