package com.torrofen.printhand;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Surefire's listener: sets up Conscrypt before any test runs. Robolectric shares Conscrypt and
 * the Kotlin standard library between its sandboxes, outside them, and both read
 * android.os.Build$VERSION from the JVM's class loader, where it can't be set up (its
 * SystemProperties has no native code there). Conscrypt survives that failure only at the first
 * attempt: after Kotlin code (in a class with Conscrypt off, such as CloudPickersTest) has met it
 * first, every sandbox with Conscrypt fails to start. So the test order makes no difference.
 */
public class ConscryptFirst extends RunListener {

	@Override
	public void testRunStarted(Description description) throws Exception {
		Class.forName("org.conscrypt.Platform");
	}
}
