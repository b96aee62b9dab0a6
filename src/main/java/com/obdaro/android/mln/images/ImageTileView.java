/*
 * Frame layout that pairs a title text with an image loaded by Picasso. It is built either in code
 * or from an inflated layout, and both constructors finish in configureViews, which sets
 * center-crop scaling and the title font. The static getApproxHeight scales a height from a
 * reference width and height.
 */
package com.obdaro.android.mln.images;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.tools.data.FontUtils;
import com.squareup.picasso.Picasso;

/**
 * Helper class for displaying a text and an image
 *
 */
public class ImageTileView extends FrameLayout {

	public static final int BASE_WIDTH = 150;
	public static final int BASE_HEIGHT = 125;
	protected TextView mItemTitle = null;
	protected ImageView mItemImage = null;

	protected final Picasso mPicasso;

	public ImageTileView(Context context) {
		super(context);
		mItemTitle = new TextView(context);
		mItemImage = new ImageView(context);
		// The image is added before the title, so the frame layout draws the title over the image.
		addView(mItemImage);
		addView(mItemTitle);
		mPicasso = Picasso.get();
		configureViews();
	}

	/**
	 * Constructs from an inflated layout
	 *
	 * @param context
	 * @param layout_id inflater view Resource
	 * @param titleId id of the title view inside the layout
	 * @param imageId id of the image view inside the layout
	 */
	public ImageTileView(Context context, int layout_id, int titleId, int imageId) {
		super(context);
		// The inflated layout must contain titleId and imageId, because configureViews uses both
		// views at once.
		LayoutInflater.from(context).inflate(layout_id, this, true);
		mItemTitle = (TextView) findViewById(titleId);
		mItemImage = (ImageView) findViewById(imageId);
		mPicasso = Picasso.get();
		configureViews();
	}

	public static final int getApproxHeight(int width) {
		return getApproxHeight(width,BASE_WIDTH,BASE_HEIGHT);
	}

    /**
     * Scales compHeight by width / compWidth and truncates, so getApproxHeight(300) gives 125 *
     * 2.0 = 250.
     */
    public static final int getApproxHeight(int width, int compWidth, int compHeight) {
        float ratio = ((float) width / compWidth);
        int h = (int)(compHeight*ratio);
        return h;
    }

    private void configureViews() {
        mItemImage.setScaleType(ImageView.ScaleType.CENTER_CROP);


        mItemTitle.setTextSize(
			TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.stream_title_font_size)
		);
		FontUtils.setTypeface(mItemTitle, FontUtils.InternalFont.ROBOTO_MEDIUM);
    }

	public final void loadImageUrl(final String url) {
    mPicasso
        .load(url)
        .resize(350,350)
        .centerInside()
        .into(mItemImage);
	}

    public final void setRequestableSize(int width, int height) {
        mItemImage.setMaxWidth(width);
        mItemImage.setMaxHeight(height);
    }

	public final void setTitle(final String title) {
		// A null, empty or whitespace-only title hides the text view instead of showing an empty
		// strip.
		if (title == null || title.trim().length() == 0) {
			mItemTitle.setVisibility(GONE);
			mItemTitle.setText(title);
		} else {
			mItemTitle.setVisibility(VISIBLE);
			mItemTitle.setText(title);
		}
	}
}
