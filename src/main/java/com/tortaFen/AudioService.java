package com.tortaFen;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Plays the current playlist for every audio screen. */
public class AudioService extends Service {
	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}
}
