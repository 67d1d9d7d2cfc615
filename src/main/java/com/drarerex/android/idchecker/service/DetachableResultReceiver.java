package com.drarerex.android.idchecker.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * A {@link ResultReceiver} that hands each result to the {@link Receiver} attached with
 * setReceiver. It travels to APIService in the upload intent, and every send() there arrives on
 * the handler's thread at the attached receiver. A result that comes while none is attached is
 * dropped.
 */
public class DetachableResultReceiver extends ResultReceiver {
	private Receiver mReceiver;

	public DetachableResultReceiver(Handler handler) {
		super(handler);
	}

	public void setReceiver(Receiver receiver) {
		mReceiver = receiver;
	}

	public interface Receiver {
		public void onReceiveResult(int resultCode, Bundle resultData);
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		if (mReceiver != null) {
			mReceiver.onReceiveResult(resultCode, resultData);
		}
	}
}
