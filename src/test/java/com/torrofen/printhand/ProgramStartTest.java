package com.torrofen.printhand;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.torrofen.printhand.ui.ActivityMain;
import com.torrofen.printhand.ui.dialog.WelcomeDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * The program's start, run by `mvn -B test -Dtest=ProgramStartTest`: the launcher's intent under
 * Robolectric, the splash let finish; prints the texts on the main screen and writes the screen
 * to screenshot.png in the build directory (target/).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class ProgramStartTest {

	@Test
	public void showsDashboardAfterSplash() throws Exception {
		AppStart.newProcess();
		ActivityMain main = AppStart.start(AppStart.launcherIntent());

		View screen = main.getWindow().getDecorView();
		System.out.println("Main screen:");
		for (String text : AppStart.texts(screen)) {
			System.out.println("  " + text);
		}
		WelcomeDialog welcome = AppStart.welcomeDialog(main);
		assertNotNull("no welcome dialog", welcome);
		View dialog = welcome.getDialog().getWindow().getDecorView();
		System.out.println("Dialog over it:");
		for (String text : AppStart.texts(dialog)) {
			System.out.println("  " + text);
		}

		// The screen as it shows: the dialog, centred, over the dimmed main screen.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		canvas.drawColor(Color.argb(153, 0, 0, 0));
		canvas.translate((screen.getWidth() - dialog.getWidth()) / 2f, (screen.getHeight() - dialog.getHeight()) / 2f);
		dialog.draw(canvas);
		File png = new File(buildDir(), "screenshot.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getPath());

		assertEquals(Arrays.asList("Files", "Gallery", "Web Pages", "Google Drive", "Gmail", "Emails", "Contacts",
				"Calendar", "Facebook", "Box", "Dropbox", "OneDrive", "Evernote", "Creative Cloud",
				"SugarSync"), AppStart.sourceButtons(main));
	}

	/**
	 * The build directory: the parent of the folder the test resources are in.
	 */
	private static File buildDir() throws Exception {
		return new File(ProgramStartTest.class.getResource("/robolectric.properties").toURI()).getParentFile().getParentFile();
	}
}
