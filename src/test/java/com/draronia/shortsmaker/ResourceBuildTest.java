package com.draronia.shortsmaker;

import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.view.ContextThemeWrapper;
import com.google.android.material.button.MaterialButton;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// The app's resources linked with the Material closure by build/prep.sh: the theme resolves and a
// Material widget inflates in it (this fails when a library resource or R field is wrong).
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourceBuildTest {
	@Test
	public void materialWidgetInflatesInTheAppTheme() {
		ContextThemeWrapper ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_ShortsMaker);
		MaterialButton button = new MaterialButton(ctx);
		assertNotNull(button.getBackground());
	}
}
