package com.torrofen.printhand;

import android.arch.lifecycle.ViewModelProviders;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.graphics.Rect;
import android.support.v4.app.FragmentActivity;

import com.torrofen.printhand.rendering.RenderedPage;
import com.torrofen.rendering.ui.fragment.ActivityPreviewFragment;
import com.torrofen.rendering.viewmodel.RenderingViewModel;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.happy2print.premium.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The later version's settings, purchase and scan screens, started through their launchers, and
 * its page preview.
 */
@RunWith(RobolectricTestRunner.class)
public class LaterScreensTest {

	/** Starts the screen as its launcher does, from the activity given. */
	private static <T extends Activity> T open(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		if (view instanceof android.widget.TextView && view.isShown()) {
			texts.add(((android.widget.TextView) view).getText().toString());
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((android.view.ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	@Test
	public void purchaseOffersWhatItCanAndRefusesAWrongActivationCode() throws Exception {
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		PurchaseActivity.start(caller, "settings");
		PurchaseActivity purchase = open(caller, PurchaseActivity.class);
		RecyclerView plans = purchase.findViewById(R.id.in_app_content_list);
		Pickers.waitFor("the plans", () -> plans.isShown() && plans.getChildCount() == 4);
		// no store here: the other plans, behind their button, and the activation code
		assertEquals("[Upgrade to Premium, What Premium gives, Show other plans, Restore with an activation code, Upgrade to Premium, "
				+ "By buying you agree to the terms and the privacy policy., Terms of use, Privacy policy, Help]", texts(plans).toString());

		plans.getChildAt(2).findViewById(R.id.item_action_button).performClick();
		TextInputLayout code = purchase.findViewById(R.id.check_code_input);
		Pickers.waitFor("the code field", code::isShown);
		code.getEditText().setText("wrong-code");
		try (LicenceServerStandIn server = new LicenceServerStandIn()) {
			code.getEditText().onEditorAction(EditorInfo.IME_ACTION_DONE);
			Pickers.waitFor("the code refused", () -> purchase.findViewById(R.id.check_code_error).isShown());
		}
		assertFalse(PrintHand.isPremium());
	}

	@Test
	public void previewListsThePagesRendered() {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		ActivityPreviewFragment preview = new ActivityPreviewFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, preview).commitNow();

		List<RenderedPage> pages = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			final Picture picture = new Picture();
			picture.beginRecording(100, 140).drawColor(0xff000000 + i);
			picture.endRecording();
			pages.add(new RenderedPage() {
				public Picture getPicture() {
					return picture;
				}

				public Bitmap getBitmap(Rect area) {
					return null;
				}
			});
		}
		ViewModelProviders.of(preview).get(RenderingViewModel.class).getPages().setValue(pages);

		android.support.v7.widget.RecyclerView list = preview.getView().findViewById(com.torrofen.printhand.rendering.R.id.list_preview);
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		assertEquals(2, list.getChildCount());
	}
}
