/*
 * Turns print callbacks into Handler messages so code on the handler's thread can react; start,
 * progress, success, a missing library pack and any other failure each arrive under their own what
 * code.
 */
package com.torrofen.printhand;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.PrintCallback;

public class HandlerResultListener implements PrintCallback {

	private Handler handler;
	
	public HandlerResultListener(Handler handler) {
		this.handler = handler;
	}
	
	@Override
	public void onStart() {
		handler.sendEmptyMessage(13);
	}

	@Override
	public void onProgress(int percent) {
		// Progress goes out as what 12, with the percentage stored under the key "percent" in the
		// message data.
		Message message = handler.obtainMessage();
		Bundle data = new Bundle();
		data.putInt("percent", percent);
		message.setData(data);
		message.what = 12;
		handler.sendMessage(message);
	}

	@Override
	public void onFinish(Result result) {
		if (result == Result.OK) {
			handler.sendEmptyMessage(14);
		} else if (result.getType() == ResultType.ERROR_LIBRARY_PACK_NOT_INSTALLED) {
			handler.sendEmptyMessage(11);
		} else {
			Message message = handler.obtainMessage();
			message.obj = result;
			message.what = 15;
			handler.sendMessage(message);
		}
	}
	
}
