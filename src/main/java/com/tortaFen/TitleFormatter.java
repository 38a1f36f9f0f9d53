package com.tortaFen;

import android.content.Context;

/**
 * Names the app in texts such as "Listening to ...", by the resource id of the app's label.
 */
public final class TitleFormatter {
	private TitleFormatter() {
	}

	public static int getTitleResId(Context context) {
		// 0 when the manifest gives the label as literal text instead of a string resource.
		return context.getApplicationInfo().labelRes;
	}

	/** The title the resource id names, or the app's label when it names none. */
	public static String getTitle(Context context, int titleResId) {
		// Resource ids are positive, so 0 falls through to loading the label from the package
		// manager.
		if (titleResId > 0)
			return context.getString(titleResId);
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
