/*
 * Checks that a browsable VIEW of the return URL resolves to WebPurchaseResultHandleActivity and
 * that this activity is finishing once created. A CANCELLED status must leave the app unactivated,
 * and a later SUCCESS status must activate it. Premium is read after each return, so the order of
 * the two returns matters.
 */
package com.torrofen.printhand.purchasing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import com.torrofen.printhand.PrintHand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The browser's return from a web purchase, delivered where the manifest routes it.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPurchaseReturnTest {

	@Test
	public void onlySuccessfulReturnMakesAppPremium() {
		returnFromBrowser("https://shop.example/returnLicensing.php?mode=card&status=CANCELLED");
		assertFalse(PrintHand.isPremium());
		returnFromBrowser("https://shop.example/returnLicensing.php?mode=card&status=SUCCESS");
		assertTrue(PrintHand.isPremium());
	}

	/**
	 * Resolving through the package manager checks the manifest's intent filter. The activity is
	 * only created, not resumed, so it must be finishing by the end of onCreate.
	 */
	private static void returnFromBrowser(String url) {
		Context app = RuntimeEnvironment.getApplication();
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
		ActivityInfo target = app.getPackageManager().resolveActivity(view, 0).activityInfo;
		assertEquals(WebPurchaseResultHandleActivity.class.getName(), target.name);
		Activity handler = Robolectric.buildActivity(WebPurchaseResultHandleActivity.class, view).create().get();
		assertTrue(handler.isFinishing());
	}
}
