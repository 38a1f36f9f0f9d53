package com.tortaFen;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from the app's themes. A swatch is the primary colour of a theme, the colour a
 * toolbar of that theme is drawn in.
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The resource id the current theme gives the attribute, 0 when it gives none. */
	public static int getThemeResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs true, a reference is followed to its final resource. This returns false
		// when the theme lacks the attribute.
		if (context.getTheme().resolveAttribute(attr, value, true))
			return value.resourceId;
		return 0;
	}

	public static int getSwatch(Context context, int themeId) {
		TypedArray a = context.obtainStyledAttributes(themeId, new int[] {R.attr.colorPrimary});
		// Black when the theme sets no colorPrimary, so getForegroundColor then picks white.
		int swatch = a.getColor(0, Color.BLACK);
		a.recycle();
		return swatch;
	}

	/** White on a dark swatch, black on a light one. */
	public static int getForegroundColor(int swatch) {
		// Weighted luma, from 0 to 1. Pure red gives 0.299, so white is picked; grey 0x808080
		// gives 128/255 ≈ 0.502, so black is picked.
		double luminance = (0.299 * Color.red(swatch) + 0.587 * Color.green(swatch) + 0.114 * Color.blue(swatch)) / 255;
		return (luminance < 0.5) ? Color.WHITE : Color.BLACK;
	}

	/** The colour halfway between color and the swatch: a muted form of color drawn on the swatch. */
	public static int getAccentColor(int swatch, int color) {
		// Each channel is halved with integer division. Black on white, both opaque, gives
		// 0xFF7F7F7F.
		return Color.argb((Color.alpha(swatch) + Color.alpha(color)) / 2,
				(Color.red(swatch) + Color.red(color)) / 2,
				(Color.green(swatch) + Color.green(color)) / 2,
				(Color.blue(swatch) + Color.blue(color)) / 2);
	}

	/** The colour the current theme gives the attribute, transparent when it gives none. */
	public static int resolveColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] {attr});
		int color = a.getColor(0, Color.TRANSPARENT);
		a.recycle();
		return color;
	}
}
