/*
 * Finds the system emoji font provider and wraps a FontLoader for it: create queries content
 * providers for the emoji-font load action and takes the first one installed as a system app whose
 * package info can be read. It then builds a font request from that provider's authority, package
 * and signing certificates.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;

import androidx.core.provider.FontRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The emoji font set-up of TaskRunnable 4: a loader for the system's emoji font provider. */
public final class OrientationHelper {
	public final Object loader;

	public OrientationHelper(Object loader) {
		this.loader = loader;
	}

	/** Null when no system app provides the emoji font. */
	public static OrientationHelper create(Context context) {
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> providers = pm.queryIntentContentProviders(new Intent("androidx.content.action.LOAD_EMOJI_FONT"), 0);
		for (ResolveInfo ri : providers) {
			ProviderInfo p = ri.providerInfo;
			// Providers without provider or application info, or not flagged as system apps, are
			// skipped.
			if (p == null || p.applicationInfo == null || (p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) continue;
			try {
				Signature[] signatures = pm.getPackageInfo(p.packageName, PackageManager.GET_SIGNATURES).signatures;
				List<byte[]> certs = new ArrayList<>();
				for (Signature sig : signatures) certs.add(sig.toByteArray());
				// All of the package's signatures form a single certificate set inside the
				// request's list.
				FontRequest request = new FontRequest(p.authority, p.packageName, "emojicompat-emoji-font",
						Collections.singletonList(certs));
				return new OrientationHelper(new FontLoader(context, request));
			} catch (PackageManager.NameNotFoundException ignored) {
			}
		}
		// Also reached when every system provider's package lookup threw NameNotFoundException.
		return null;
	}
}
