package com.tortaFen;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Image view that sizes itself from its drawable's aspect ratio, optionally capped by a fraction
 * of an ancestor view's size.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean fitWidth;
	private final boolean fitHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 1 of fit enables fitting to width and bit 2 fitting to height; a
		// value of 3 sets both.
		fitWidth = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
		fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
		// View.NO_ID means no ancestor limit; it is compared against NO_ID in onMeasure.
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		// Ratios default to 1.0, and the ancestor limit is only applied when at least one ratio
		// differs from 1.0.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		// The typed array must be recycled after the last read; all values are copied into final
		// fields first.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		double widthSize = (double) MeasureSpec.getSize(widthMeasureSpec);
		double heightSize = (double) MeasureSpec.getSize(heightMeasureSpec);
		int horizontalPadding = (this.getPaddingLeft() + this.getPaddingRight());
		int verticalPadding = (this.getPaddingTop() + this.getPaddingBottom());
		// Available space excludes padding, so the scale below applies to the image content only
		// and padding is added back afterwards.
		double availableWidth = (double) MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double availableHeight = (double) MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
		// Try to limit to the size specified in the parent with the given id.
		if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// Walks up the parent chain until the view with the given id is found; if none
			// matches, the loop ends past the root view with no limit applied.
			View parentView = (this.getParent() instanceof View) ? (View) this.getParent() : null;
			while (parentView != null) {
				if (parentView.getId() == parentId) {
					ViewGroup.LayoutParams parentLP = parentView.getLayoutParams();
					if (parentLP != null) {
						double widthLimit = 0;
						double heightLimit = 0;
						// A positive layout width is a fixed size; MATCH_PARENT and WRAP_CONTENT
						// are negative, so the ancestor's last measured width is used instead. For
						// example, 400 at ratio 0.5 minus 20 padding gives a 180 limit.
						if (parentLP.width > 0) {
							widthLimit = ((double) parentLP.width) * widthRatio - horizontalPadding;
						} else {
							widthLimit = ((double) parentView.getMeasuredWidth()) * widthRatio - horizontalPadding;
						}
						if (parentLP.height > 0) {
							heightLimit = ((double) parentLP.height) * heightRatio - verticalPadding;
						} else {
							heightLimit = ((double) parentView.getMeasuredHeight()) * heightRatio - verticalPadding;
						}
						// A non-positive limit, such as an ancestor not yet measured, is ignored,
						// and a limit only ever shrinks the available space.
						if (widthLimit > 0 && availableWidth > widthLimit) {
							availableWidth = widthLimit;
						}
						if (heightLimit > 0 && availableHeight > heightLimit) {
							availableHeight = heightLimit;
						}
					}
					break;
				}
				parentView = (parentView.getParent() instanceof View) ? (View) parentView.getParent() : null;
			}
		}
		Drawable drawable = this.getDrawable();
		if (drawable != null) {
			if (fitWidth && fitHeight) { // Fit both image width and image height to available space.
				double imageWidth = (double) drawable.getIntrinsicWidth(); // Image's original width.
				double imageHeight = (double) drawable.getIntrinsicHeight(); // Image's original height.
				if (imageWidth > 0 && imageHeight > 0) {
					// Scale the image up/down to fit its view's size.
					// Note: aspect ratio maintained.
					double widthRatio = Math.abs(availableWidth / imageWidth);
					double heightRatio = Math.abs(availableHeight / imageHeight);
					// The smaller ratio keeps the image inside both bounds. For example, a 200x100
					// image in 300x300 gives min(1.5, 3.0) = 1.5, which is 300x150.
					double scale = Math.min(widthRatio, heightRatio);
					// Adding 0.5 before truncating rounds to the nearest pixel for non-negative
					// values.
					int newWidth = (int) (imageWidth * scale + 0.5); // Rounded.
					int newHeight = (int) (imageHeight * scale + 0.5); // Rounded.
					widthSize = newWidth + horizontalPadding;
					heightSize = newHeight + verticalPadding;
					// Both dimensions are forced as EXACTLY so the parent's modes are overridden
					// by the computed size.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) widthSize, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) heightSize, MeasureSpec.EXACTLY));
				} else {
					// Drawables with no intrinsic size, which report -1 or 0, fall back to the
					// normal measurement.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (fitWidth) { // Fit image width to available space.
				double imageWidth = (double) drawable.getIntrinsicWidth(); // Image's original width.
				if (imageWidth > 0) {
					double imageHeight = (double) drawable.getIntrinsicHeight(); // Image's original height.
					// Recalculate height by the same ratio as was in its
					// original dimensions.
					// Note: aspect ratio maintained.
					int newHeight = (int) (availableWidth * imageHeight / imageWidth + 0.5); // Rounded.
					heightSize = newHeight + verticalPadding;
					// Only the height is forced; the width spec from the parent is passed through
					// unchanged.
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) heightSize, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (fitHeight) { // Fit image height to available space.
				double imageHeight = (double) drawable.getIntrinsicHeight();
				if (imageHeight > 0) {
					double imageWidth = (double) drawable.getIntrinsicWidth();
					// Recalculate width by the same ratio as was in its
					// original dimensions.
					// Note: aspect ratio maintained.
					int newWidth = (int) (availableHeight * imageWidth / imageHeight + 0.5); // Rounded.
					widthSize = newWidth + horizontalPadding;
					// Only the width is forced; the height spec from the parent is passed through
					// unchanged.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) widthSize, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
