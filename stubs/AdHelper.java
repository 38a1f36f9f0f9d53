package com.tortaFen;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: it loads no ads and leaves the
 * screen's ad area empty, so the screens run as they do where no ad is served.
 */
public final class AdHelper {
	private AdHelper() {
	}

	public static void loadAd(Activity activity, LinearLayout adLayout) {
	}

	public static void reload() {
	}
}
