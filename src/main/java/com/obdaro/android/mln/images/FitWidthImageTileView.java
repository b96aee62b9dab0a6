/*
 * Image tile whose height follows its measured width at a fixed aspect ratio, either one given
 * through setRatio or the parent's 150:125 default.
 */
package com.obdaro.android.mln.images;

import android.content.Context;
import android.view.View;

public class FitWidthImageTileView extends ImageTileView {

	private int mWidth, mHeight;
    private boolean mUseCustomRatio = false;

	public FitWidthImageTileView(Context context) {
		super(context);
	}

	public FitWidthImageTileView(Context context, int layout_id, int titleId, int imageId) {
		super(context, layout_id, titleId, imageId);
	}
	
	public void setRatio(int w, int h) {
		mWidth = w;
		mHeight = h;
        mUseCustomRatio = true;
	}

	/**
	 * Divides in float, so before setRatio is called both fields are zero and the result is NaN.
	 */
	public float getRatio() {
		return (float) mWidth / mHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The incoming height spec is ignored; for example, width 300 with setRatio(16, 9) gives
		// 300 / 16 * 9 = 168 after truncation, and both sizes are then passed on as EXACTLY.
		int requestedWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		int requestedHeight = 0;
        if(mUseCustomRatio) {
            requestedHeight = getApproxHeight(requestedWidth,mWidth,mHeight);
        } else {
            requestedHeight = getApproxHeight(requestedWidth);
        }

		widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(requestedWidth,View.MeasureSpec.EXACTLY);
		heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(requestedHeight, View.MeasureSpec.EXACTLY);
		super.onMeasure(widthMeasureSpec,heightMeasureSpec);
	}
}
