package app.ui;

import android.content.Context;

/** An AppLocales delegate with the app context it was made for. */
public class LocaleHost extends AppLocales {
	public Context appContext;

	public LocaleHost(Context appContext) {
		this.appContext = appContext;
	}
}
