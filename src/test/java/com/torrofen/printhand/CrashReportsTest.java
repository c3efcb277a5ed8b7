package com.torrofen.printhand;

import com.torrofen.CrashReporter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.file.Files;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The crash reports the application class sets up when the process starts.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportsTest {

	@Test
	public void engineErrorIsSavedAsReport() throws Exception {
		// The first start in this process chose the folder (Robolectric keeps statics between tests).
		Field field = CrashReporter.class.getDeclaredField("reportDir");
		field.setAccessible(true);
		File dir = (File) field.get(null);
		assertNotNull("crash reports were not started", dir);

		PrintHand.printingContext.onError(new IllegalStateException("engine failed"), "while printing");

		String report = null;
		for (File file : dir.listFiles()) {
			String text = URLDecoder.decode(new String(Files.readAllBytes(file.toPath()), "UTF-8"), "UTF-8");
			if (file.getName().endsWith(".dat") && text.contains("engine failed")) {
				report = text;
			}
		}
		assertNotNull("no report saved", report);
		assertTrue(report, report.contains("info:\"while printing\""));
	}
}
