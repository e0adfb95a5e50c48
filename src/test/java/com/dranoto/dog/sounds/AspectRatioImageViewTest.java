/*
 * Measures an AspectRatioImageView inside a FrameLayout, using attributes built in code and a
 * bitmap drawable of known size, and checks the size it settles on.
 */
package com.dranoto.dog.sounds;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	/**
	 * fit="width|height" scales a 100x50 drawable up as far as the limits allow: the parent of 600x400
	 * with widthRatio 0.5 caps the width at 300 (not the 600 offered), so the view is 300x150.
	 */
	@Test
	public void fitsDrawableRatioWithinHalfTheParentWidth() {
		final Context context = RuntimeEnvironment.getApplication();
		final AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.fit, "width|height")
				.addAttribute(R.attr.parentId, "@android:id/content")
				.addAttribute(R.attr.widthRatio, "0.5")
				.build();
		final AspectRatioImageView view = new AspectRatioImageView(context, attrs);
		// A 100x50 bitmap gives a 2:1 width-to-height ratio for the view to keep.
		view.setImageDrawable(new BitmapDrawable(context.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
		final FrameLayout parent = new FrameLayout(context);
		// This id is what the parentId attribute names, so the view can find its parent.
		parent.setId(android.R.id.content);
		parent.setLayoutParams(new ViewGroup.LayoutParams(600, 400));
		// WRAP_CONTENT leaves the size entirely to the view's own measuring.
		parent.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// EXACTLY specs fix the parent at 600x400, which the view sees as its limits.
		parent.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));

		assertEquals(300, view.getMeasuredWidth());
		// 300 wide at 2:1 gives 150 high, which is within the parent's 400.
		assertEquals(150, view.getMeasuredHeight());
	}
}
