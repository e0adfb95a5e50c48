package com.dranoto.dog.sounds;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView which can scale itself to the aspect ratio of its drawable,
 * fitting the width, the height or both. If parentId names an ancestor view
 * and widthRatio or heightRatio differ from 1, the available size is limited
 * to that ancestor's size multiplied by the ratio, minus this view's padding.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean fitWidth;
	private final boolean fitHeight;
	private final int parentId;		//the parent to benchmark against
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// The fit flags are a bit mask: 1 fits the width, 2 fits the height and 3 fits both. With
		// neither bit set (the default 0), the view measures like a plain ImageView.
		this.fitWidth = ((a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1);
		this.fitHeight = ((a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2);
		// -1 means no ancestor to compare against, and the ancestor search in onMeasure is
		// skipped.
		this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		//subtract padding
		final int paddedWidth = this.getPaddingLeft() + this.getPaddingRight();
		final int paddedHeight = this.getPaddingTop() + this.getPaddingBottom();
		// These are content sizes without padding. They can be zero or negative when the spec size
		// is smaller than the padding.
		double maxWidth = widthSize - paddedWidth;
		double maxHeight = heightSize - paddedHeight;

		//walk up the view hierarchy to find the parent this view relates to, if any,
		//and use its size times the ratio, minus this view's padding, as the max width or max height
		if (this.parentId != -1 && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
			ViewParent viewParent = this.getParent();
			// The walk stops at the first ancestor with the id, or at the top, where getParent()
			// no longer returns a View.
			while (viewParent instanceof View) {
				final View parent = (View) viewParent;
				if (parent.getId() == this.parentId) {
					final ViewGroup.LayoutParams params = parent.getLayoutParams();
					if (params != null) {
						//use the size from the LayoutParams if it is set (> 0), otherwise the measured size
						final double parentWidth = ((params.width > 0 ? params.width : parent.getMeasuredWidth()) * this.widthRatio) - paddedWidth;
						final double parentHeight = ((params.height > 0 ? params.height : parent.getMeasuredHeight()) * this.heightRatio) - paddedHeight;
						// The ancestor can only shrink the limit, never grow it, and a result of 0
						// or less is ignored. Example: an ancestor 1000 wide with widthRatio 0.5
						// and padding 20 gives 480, so a maxWidth of 700 becomes 480.
						if (parentWidth > 0 && maxWidth > parentWidth) {
							maxWidth = parentWidth;
						}
						if (parentHeight > 0 && maxHeight > parentHeight) {
							maxHeight = parentHeight;
						}
					}
					break;
				}
				viewParent = parent.getParent();
			}
		}

		final Drawable drawable = this.getDrawable();
		if (drawable != null) {
			if (this.fitWidth && this.fitHeight) {
				final double drawableWidth = drawable.getIntrinsicWidth();
				final double drawableHeight = drawable.getIntrinsicHeight();
				// getIntrinsicWidth/Height return -1 for drawables without an intrinsic size, so
				// those fall back to normal measuring.
				if (drawableWidth > 0 && drawableHeight > 0) {
					//take the smaller of the two scale factors so the drawable fits in both dimensions;
					//we add 0.5 before converting to integers to force rounding instead of truncation
					final double ratio = Math.min(Math.abs(maxWidth / drawableWidth), Math.abs(maxHeight / drawableHeight));
					// EXACTLY overrides whatever mode the parent asked for.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(((int)(drawableWidth * ratio + 0.5)) + paddedWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(((int)(drawableHeight * ratio + 0.5)) + paddedHeight, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (this.fitWidth) {
				//set width according to view width and compute height according to drawable aspect ratio
				final double drawableWidth = drawable.getIntrinsicWidth();
				if (drawableWidth > 0) {
					// The width spec passes through unchanged. Example: maxWidth 300 and a 100x50
					// drawable give a height of 150 plus padding.
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(((int)(0.5 + maxWidth * drawable.getIntrinsicHeight() / drawableWidth)) + paddedHeight, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (this.fitHeight) {
				//set height according to view height and compute width according to drawable aspect ratio
				final double drawableHeight = drawable.getIntrinsicHeight();
				if (drawableHeight > 0) {
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(((int)(0.5 + maxHeight * drawable.getIntrinsicWidth() / drawableHeight)) + paddedWidth, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
