package com.tortaFen;

import android.content.Context;

/**
 * Names the app in texts such as "Listening to ...". The title index is the resource id of the
 * app's label.
 */
public final class TitleFormatter {
	private TitleFormatter() {
	}

	public static int getTitleIndex(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/** The title the index names, or the app's label when the index names none. */
	public static String getTitle(Context context, int index) {
		if (index > 0)
			return context.getString(index);
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
