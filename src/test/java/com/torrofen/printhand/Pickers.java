package com.torrofen.printhand;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.appcompat.view.menu.MenuView;
import androidx.lifecycle.ViewModelProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts a picker as its callers do, through its ActivityResultContract, and hands its result
 * back through the same contract.
 */
final class Pickers {

	private static final String PICASSO = "com.happy2print.premium.com.squareup.picasso";

	static <I> Activity start(ActivityResultContract<I, ?> contract, I input) throws Exception {
		return launch(contract, input).get();
	}

	static <I> ActivityController<? extends Activity> launch(ActivityResultContract<I, ?> contract, I input) throws Exception {
		// Android creates the app's providers as the process starts; Robolectric when first asked.
		RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient(PICASSO).close();
		// Each test has its own Application, but lifecycle's factory keeps the first one it was
		// given; the view models would read an earlier test's settings through it.
		Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
		factory.setAccessible(true);
		factory.set(null, null);
		Intent intent = contract.createIntent(RuntimeEnvironment.getApplication(), input);
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(screen, intent).setup();
	}

	/** What the caller gets back: the contract's reading of the finished picker's result. */
	static <O> O result(ActivityResultContract<?, O> contract, Activity picker) {
		return contract.parseResult(shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	/** Runs the main looper, where the pickers' loads come back to, until the condition holds. */
	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(10);
		}
		assertTrue(what, condition.getAsBoolean());
	}

	static void waitUntilFinishing(Activity picker) throws InterruptedException {
		waitFor(picker.getClass().getSimpleName() + " did not finish", picker::isFinishing);
	}

	/** Taps the item with the id among the shown menu items, such as those of an action mode. */
	static void tapMenuItem(Activity activity, int id) throws InterruptedException {
		waitFor("menu item shown", () -> findMenuItem(activity.getWindow().getDecorView(), id) != null);
		findMenuItem(activity.getWindow().getDecorView(), id).performClick();
	}

	private static View findMenuItem(View view, int id) {
		if (view instanceof MenuView.ItemView && view.isShown() && ((MenuView.ItemView) view).getItemData().getItemId() == id) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findMenuItem(((ViewGroup) view).getChildAt(i), id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static String read(Uri file) throws Exception {
		return new String(Files.readAllBytes(new File(file.getPath()).toPath()), StandardCharsets.UTF_8);
	}

	private Pickers() {
	}
}
