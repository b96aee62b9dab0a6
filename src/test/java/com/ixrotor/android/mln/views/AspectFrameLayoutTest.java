/*
 * Checks that AspectFrameLayout takes its ratio and its constrained side from XML attributes, and
 * measures the constrained side from the other one.
 */
package com.ixrotor.android.mln.views;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectFrameLayoutTest {
	@Test
	public void takesItsRatioFromItsStyleableAttributes() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Sets the ratio to 0.5 and constrains the height.
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectRatio, "0.5")
				.addAttribute(R.attr.constrain, "height")
				.build();
		AspectFrameLayout layout = new AspectFrameLayout(activity, attrs);

		// Both sides are given as exact sizes: 400 wide and 300 high.
		layout.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));

		// The height comes from the width times the ratio, 400 × 0.5 = 200, and replaces the exact
		// 300; the width stays 400.
		assertEquals(200, layout.getMeasuredHeight());
		assertEquals(400, layout.getMeasuredWidth());
	}
}
