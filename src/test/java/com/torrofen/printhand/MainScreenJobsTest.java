/*
 * Checks what the launcher's main screen starts: its Help menu item must open ActivityHelp on the
 * bundled overview page, and its web_pages dashboard tile must open ActivityDetails, whose Go
 * button loads nothing while the address field is empty. Robolectric only records an activity
 * started from the main screen, so each test builds that screen itself from the recorded intent.
 */
package com.torrofen.printhand;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.happy2print.premium.R;
import com.torrofen.printhand.ui.ActivityHelp;
import com.torrofen.printhand.ui.ActivityMain;
import com.torrofen.printhand.ui.phone.ActivityDetails;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the main screen opens: Help from its menu, and Web Pages from its dashboard.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {

	private ActivityMain main;

	@Before
	public void startApp() throws Exception {
		AppStart.newProcess();
		main = AppStart.start(AppStart.launcherIntent());
	}

	@Test
	public void helpShowsOverviewPage() throws Exception {
		shadowOf(main).clickMenuItem(R.id.menu_help);
		ActivityHelp help = Robolectric.buildActivity(ActivityHelp.class, next(ActivityHelp.class)).setup().get();

		// The help screen gives its page no id; its web view is the first child of the content
		// view.
		WebView page = (WebView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
		String url = shadowOf(page).getLastLoadedUrl();
		assertEquals("file:///android_asset/help/overview.html", url);
		// Dropping the asset URL's prefix leaves help/overview.html, which is opened to check that
		// it is the Help page.
		try (InputStream asset = RuntimeEnvironment.getApplication().getAssets().open(url.substring("file:///android_asset/".length()))) {
			assertTrue(new String(asset.readAllBytes(), StandardCharsets.UTF_8).contains("<h2>Help</h2>"));
		}
	}

	@Test
	public void emptyWebAddressLoadsNothing() throws Exception {
		main.getWindow().getDecorView().findViewWithTag("web_pages").performClick();
		ActivityDetails web = Robolectric.buildActivity(ActivityDetails.class, next(ActivityDetails.class)).setup().get();
		AppStart.idle();

		assertEquals("", ((EditText) web.findViewById(R.id.enter_url)).getText().toString());
		web.findViewById(R.id.button_go).performClick();

		// Null means no load at all, not even a blank page.
		assertNull(shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
	}

	private Intent next(Class<?> screen) {
		Intent intent = shadowOf(main).getNextStartedActivity();
		// Fails unless the next recorded start is that screen.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}
}
