/*
 * Runs loadOptions on its own thread and posts the status code as msg.what to the driver's
 * callbackHandler.
 */
package com.torrofen.printservice.core.driver;

import android.os.Message;

class LoadOptionsThread extends Thread {

	SaneDriver driver;

	@Override
	public void run() {
		Message message = new Message();
		message.what = driver.loadOptions();
		driver.callbackHandler.sendMessage(message);
	}

}
