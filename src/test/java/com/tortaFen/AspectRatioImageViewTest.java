/*
 * Checks how AspectRatioImageView sizes itself around a 200x100 drawable. The fit flags "1", "2"
 * and "3" are expected to fit the width, the height or both, always keeping the image's 2:1 shape.
 * An ancestor whose id is named by parentId caps the space by widthRatio and heightRatio. Without
 * a drawable, the parent's spec is used unchanged.
 */
package com.tortaFen;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** A view with the given fit flags (and ratios, when given) showing a 200x100 image, or none. */
	private AspectRatioImageView view(String fit, String ratio, boolean withImage) {
		// The fit value goes in as a string attribute; a ratio also names the recycler id as the
		// ancestor to look for and uses the same value for both ratios.
		org.robolectric.android.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit);
		if (ratio != null) {
			attrs.addAttribute(R.attr.parentId, "@+id/recycler");
			attrs.addAttribute(R.attr.widthRatio, ratio);
			attrs.addAttribute(R.attr.heightRatio, ratio);
		}
		AspectRatioImageView view = new AspectRatioImageView(app, attrs.build());
		if (withImage) {
			ShapeDrawable image = new ShapeDrawable();
			image.setIntrinsicWidth(200);
			image.setIntrinsicHeight(100);
			view.setImageDrawable(image);
		}
		return view;
	}

	private static void measure(AspectRatioImageView view, int width, int widthMode, int height, int heightMode) {
		view.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
	}

	@Test
	public void fitsWidthHeightOrBothKeepingTheImageRatio() {
		AspectRatioImageView width = view("1", null, true);
		// An exact width of 300 with a 2:1 image gives 300*100/200 = 150 tall, well inside the
		// AT_MOST height of 1000.
		measure(width, 300, MeasureSpec.EXACTLY, 1000, MeasureSpec.AT_MOST);
		assertEquals(300, width.getMeasuredWidth());
		assertEquals(150, width.getMeasuredHeight());

		AspectRatioImageView height = view("2", null, true);
		// An exact height of 100 gives 100*200/100 = 200 wide.
		measure(height, 1000, MeasureSpec.AT_MOST, 100, MeasureSpec.EXACTLY);
		assertEquals(200, height.getMeasuredWidth());
		assertEquals(100, height.getMeasuredHeight());

		AspectRatioImageView both = view("3", null, true);
		// In a 300x300 box, fitting the height would need 600 wide, so the width wins at 300x150.
		measure(both, 300, MeasureSpec.EXACTLY, 300, MeasureSpec.EXACTLY);
		assertEquals(300, both.getMeasuredWidth());
		assertEquals(150, both.getMeasuredHeight());
	}

	@Test
	public void anAncestorCapsTheSpaceByItsRatio() {
		AspectRatioImageView view = view("3", "0.5", true);
		FrameLayout ancestor = new FrameLayout(app);
		ancestor.setId(R.id.recycler);
		// The test expects a cap of 400*0.5 = 200 on each side, into which the 2:1 image fits as
		// 200x100.
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		FrameLayout parent = new FrameLayout(app);
		ancestor.addView(parent);
		parent.addView(view);
		measure(view, 300, MeasureSpec.EXACTLY, 300, MeasureSpec.EXACTLY);
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());

		// On a screen where no ancestor has the id, the walk ends at the root and nothing caps.
		AspectRatioImageView shown = view("3", "0.5", true);
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(shown);
		// With no cap, the result equals the plain fit-both case above: 300x150.
		measure(shown, 300, MeasureSpec.EXACTLY, 300, MeasureSpec.EXACTLY);
		assertEquals(300, shown.getMeasuredWidth());
		assertEquals(150, shown.getMeasuredHeight());
	}

	@Test
	public void withoutADrawableTheParentSpecStands() {
		AspectRatioImageView view = view("3", null, false);
		// With no image there is no shape to keep, so the exact 300x250 stands.
		measure(view, 300, MeasureSpec.EXACTLY, 250, MeasureSpec.EXACTLY);
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(250, view.getMeasuredHeight());
	}
}
