package com.obdaro.android.mln.audio.views;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.google.common.base.Strings;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.Locale;

import timber.log.Timber;

/**
 * Layout for the Audio Dashboard. Looks like this for 3 rows:
 * +---------------------+
 * | ActionBar Spacer    |
 * |---------------------|
 * | Icon  Title  Desc   |
 * |---------------------|
 * |    Time     Time    |
 * |---------------------|
 * | Back  Play  Forward |
 * +---------------------+
 */
@SuppressWarnings("WeakerAccess")
public class AudioDashboardViewGroup extends ViewGroup {

    public static final int PLAY_MODE_PLAYING = 0;
    public static final int PLAY_MODE_PAUSED = 1;
    public static final int PLAY_MODE_LOADING = 2;

    /**
     * Unused by the layout code here.
     */
    private static final int IMAGE_WIDTH = 512;
    private static final int IMAGE_HEIGHT = 512;

    private final int maxWindowHeight;
    private boolean mPositionEnabled = false;

    private boolean mHasNext = false;
    private boolean mHasPrev = false;

    private View mActionBarSpacer = null;
    private ImageView mImageView = null;
    private TextView mAudioTitle = null;
    private TextView mDecorationText = null;
    private TextView mTimeElapsed = null;
    private SeekBar mSeekBar = null;
    private TextView mTimeRemaining = null;
    private ImageView mPrevButton = null;
    private ImageView mNextButton = null;
    private ImageView mPlayButton = null;
    private ProgressBar mProgressSpinner = null;

    private Callback mImageLoadCallback = null;

    /**
     * Construct a new Audio Dashboard
     *
     * @param context      The current Context in which to inflate the view hierarchy. This requires a LayoutInflater System Service
     * @param attrs        A collection of attributes, as found associated with a tag in an Xml document.
     *                     This can be null (as in for example when Java code is creating your View) but is highly advised
     *                     to include so that your view can automatically include any default style you specify in the attrs.xml file.
     * @param defStyleAttr An attribute in the current theme that contains a reference to a style resource that
     *                     supplies default values for the view. Can be 0 to not look for defaults.
     */
    public AudioDashboardViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Full display height, used as an off-screen offset before the view has been measured.
        maxWindowHeight = size.y;
        LayoutInflater.from(context).inflate(R.layout.view_audio_dashboard, this, true);

        mActionBarSpacer = findViewById(R.id.actionBarSpacer);
        mImageView = (ImageView) findViewById(R.id.stationImage);
        mAudioTitle = (TextView) findViewById(R.id.audioTitle);
        mDecorationText = (TextView) findViewById(R.id.decorationText);
        mTimeElapsed = (TextView) findViewById(R.id.videoElapsedTime);
        mSeekBar = (SeekBar) findViewById(R.id.seekBar);
        mTimeRemaining = (TextView) findViewById(R.id.videoRemainingTime);
        mPrevButton = (ImageView) findViewById(R.id.prevButton);
        mNextButton = (ImageView) findViewById(R.id.nextButton);
        mPlayButton = (ImageView) findViewById(R.id.playButton);
        mProgressSpinner = (ProgressBar) findViewById(R.id.audioLoadingSpinner);
        mImageLoadCallback = new PicassoCallback(mImageView);
        mSeekBar.getProgressDrawable().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
        mSeekBar.getThumb().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Set the percentage of the view slide.
     *
     * @param translation The percentage of the view slide. Where 0 is full hidden and 1 is full shown.
     */
    public void setSlideAmount(float translation) {
        int measuredHeight = getMeasuredHeight();
        int visibility = getVisibility();

        // Zero or negative hides the view; any positive amount makes it visible and asks for a new
        // layout so it gets measured.
        if (translation <= 0 && visibility != View.GONE) {
            setVisibility(GONE);
        } else if (translation > 0 && visibility != View.VISIBLE) {
            setVisibility(VISIBLE);
            requestLayout();
        }

        int y;
        if (measuredHeight == 0) {
            // Not measured yet: move the view a full screen height out of sight.
            y = maxWindowHeight;
        } else {
            // Example: height 300 at 0.25 gives y = 225, so the view sits 225 px above its resting
            // position.
            y = measuredHeight - (int) (measuredHeight * translation);
        }
        // Negative translation slides the dashboard upward, off the top.
        setTranslationY(y * -1);
    }

    /**
     * Get the percentage of the view slide
     *
     * @return The percentage of the view slide.  Where 0 is full hidden and 1 is full shown
     */
    public float getSlideAmount() {
        int measuredHeight = getMeasuredHeight();
        int visibility = getVisibility();
        float translationY = getTranslationY() * -1;
        float slideAmount = 0.0f;
        if (visibility != GONE && measuredHeight != 0) {
            // Inverse of setSlideAmount, clamped to 0..1; e.g. height 300, translation -225 gives
            // 0.25.
            slideAmount = Math.max(0.0f, (measuredHeight - translationY) / measuredHeight);
            slideAmount = Math.min(1.0f, slideAmount);
        }
        return slideAmount;
    }

    /**
     * Set whether the audio dashboard should include an extra spacer above the playing content.
     * This is to maintain enough space for the Android "ActionBar" at the top of the screen.
     *
     * @param enabled If true, use a spacer above. If false, measure without spacer.
     */
    public void setActionBarSpacer(boolean enabled) {
        int visibility = enabled ? View.VISIBLE : View.GONE;
        if (visibility != mActionBarSpacer.getVisibility()) {
            mActionBarSpacer.setVisibility(visibility);
        }
    }

    public void setTitle(String audioTitle) {
        // Ensures correct display (VISIBLE or GONE) even if the text doesn't change between calls
        setStreamInfo(mAudioTitle, audioTitle);
    }

    public void setAuthor(String audioAuthor) {
        // Ensures correct display (VISIBLE or GONE) even if the text doesn't change between calls
        setStreamInfo(mDecorationText, audioAuthor);
    }

    /**
     * Updates information about the current AudioStream, such as the station title and module title
     *
     * @param textView The TextView to put the information in (either mAudioTitle or Deco Text)
     * @param uiString The string containing the title or deco text
     */
    private void setStreamInfo(TextView textView, String uiString) {
        if (Strings.isNullOrEmpty(uiString)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(uiString);
        }
    }

    public void setHasNext(boolean hasNext) {
        mHasNext = hasNext;
        // The button state is set directly and then recomputed, because a loading spinner must
        // keep both skip buttons disabled.
        setInteractable(hasNext, mNextButton);
        refreshInteractions();
    }

    public void setHasPrevious(boolean hasPrevious) {
        mHasPrev = hasPrevious;
        setInteractable(hasPrevious, mPrevButton);
        refreshInteractions();
    }

    /**
     * Set the station dashboard image
     *
     * @param url The url to the image. Pass null to remove the image.
     */
    public void setStationImage(@Nullable final String url) {
        Picasso picasso = Picasso.get();
        // Cancel first so an older load cannot finish into the view after the URL changes or is
        // cleared.
        picasso.cancelRequest(mImageView);
        if (url == null) {
            mImageView.setVisibility(View.GONE);
        } else {
            mImageView.setVisibility(View.VISIBLE);
            picasso
                    .load(url)
                    .placeholder(R.drawable.audio_station_image_placeholder)
                    .into(mImageView, mImageLoadCallback);
        }
        // Image visibility changes the info row width and height, so the view must remeasure.
        requestLayout();
    }

    public void setControlListener(OnClickListener onClickListener) {
        mPrevButton.setOnClickListener(onClickListener);
        mPlayButton.setOnClickListener(onClickListener);
        mNextButton.setOnClickListener(onClickListener);
    }

    public void setSeekBarListener(SeekBar.OnSeekBarChangeListener audioSeekBarListener) {
        if (audioSeekBarListener == null) {
            // Null listeners are rejected rather than used to clear the listener.
            throw new IllegalArgumentException("Unable to set seekbar listener to a null listener");
        }
        mSeekBar.setOnSeekBarChangeListener(audioSeekBarListener);
    }

    /**
     * Update timing display
     *
     * @param position Position in milliseconds. Should be >= 0 and <= duration
     * @param duration Duration in milliseconds. Should be >= 0
     */
    public void updatePosition(int position, int duration) {
        // While position is disabled the seek bar and time labels are left untouched.
        if (mPositionEnabled) {
            mSeekBar.setMax(duration);
            mSeekBar.setProgress(position);
            mTimeElapsed.setText(getTimeString(position));
            mTimeRemaining.setText(getTimeString(duration - position));
        }
    }

    /**
     * Get the current seek position. Returns -1 when position is disabled.
     */
    public int getSeekPosition() {
        if (mPositionEnabled) {
            return mSeekBar.getProgress();
        }
        return -1;
    }

    /**
     * Converts a time into a formatted String
     *
     * @param timeInMs The time in milliseconds
     * @return If time >= 1 hour, then 'H:MM' else 'M:SS'
     */
    private String getTimeString(int timeInMs) {
        // Example: 3,725,000 ms gives 1 hour, 2 minutes, shown as "1:02"; 125,000 ms shows "2:05".
        // Seconds are dropped once past an hour.
        int seconds = timeInMs / 1000;
        int minute = seconds / 60;
        int hour = minute / 60;

        String formattedTime;
        if (hour > 0) {
            seconds %= 60;
            minute %= 60;
            formattedTime = String.format(Locale.US, "%01d:%02d", hour, minute);
        } else {
            seconds %= 60;
            formattedTime = String.format(Locale.US, "%01d:%02d", minute, seconds);
        }
        return formattedTime;
    }

    /**
     * Sets whether or not the position information (i.e. seekbar and times) is visible
     */
    public void setPositionEnabled(boolean enabled) {
        // Only acts on a change, avoiding needless relayouts on repeated calls.
        if (mPositionEnabled != enabled) {
            mPositionEnabled = enabled;
            int visibility = enabled ? View.VISIBLE : View.GONE;
            mTimeElapsed.setVisibility(visibility);
            mSeekBar.setVisibility(visibility);
            mTimeRemaining.setVisibility(visibility);
            requestLayout();
        }
    }

    public void setPlayModePlaying() {
        mPlayButton.setImageResource(R.drawable.pause);
        useLoadingSpinner(false);
        refreshInteractions();
    }

    public void setPlayModePaused() {
        mPlayButton.setImageResource(R.drawable.play);
        useLoadingSpinner(false);
        refreshInteractions();
    }

    public void setPlayModeLoading() {
        useLoadingSpinner(true);
        refreshInteractions();
    }

    public void useLoadingSpinner(boolean isVisible) {
        if (isVisible) {
            mProgressSpinner.setVisibility(View.VISIBLE);
            mPlayButton.setVisibility(View.GONE);
        } else {
            mProgressSpinner.setVisibility(View.GONE);
            mPlayButton.setVisibility(View.VISIBLE);
        }
        requestLayout();
    }

    /**
     * Refresh the interactability of the control buttons
     */
    private void refreshInteractions() {
        // While loading the play button is hidden, so skipping is disabled regardless of
        // hasNext/hasPrev.
        if (mPlayButton.getVisibility() == View.GONE) {
            setInteractable(false, mPrevButton, mNextButton);
        } else {
            setInteractable(mHasNext, mNextButton);
            setInteractable(mHasPrev, mPrevButton);
        }
    }

    /**
     * Set the interactable and alpha properties on the view. Interactable also works to disable
     * the view if needed
     *
     * @param isInteractable true if the view should be interactable, false otherwise
     * @param views          Array of views to modify
     */
    private void setInteractable(boolean isInteractable, View... views) {
        for (View subView : views) {
            // Dimmed to 30% opacity as well as disabled, so the disabled state is visible.
            subView.setAlpha(isInteractable ? 1.0f : 0.3f);
            subView.setEnabled(isInteractable);
        }
    }

    public AudioDashboardViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A hidden dashboard takes no space; onLayout skips it too.
        if (getVisibility() == GONE) {
            setMeasuredDimension(0, 0);
            return;
        }
        int x = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int y = paddingTop;
        int margin = (int) getResources().getDimension(R.dimen.audio_dashboard_row_margin);

        if (mActionBarSpacer.getVisibility() != View.GONE) {
            measureChild(mActionBarSpacer, widthMeasureSpec, heightMeasureSpec);
            y += mActionBarSpacer.getMeasuredHeight();
        }

        y += measureStreamInfoRow(x, y, widthMeasureSpec, heightMeasureSpec);
        // Add the row gap only when the spacer or info row added height.
        if (y != paddingTop) {
            y += margin;
        }
        if (mPositionEnabled) {
            int measuredStreamProgress = measureStreamProgress(x, y, widthMeasureSpec, heightMeasureSpec);
            measuredStreamProgress += margin;
            y += measuredStreamProgress;
        }

        // Controls are always measured last and at the bottom; total height includes bottom
        // padding.
        int measuredHeight = y + measureStreamControl(x, y, widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), measuredHeight + getPaddingBottom());
    }

    /**
     * The audio station imageView goes on the left & the title/deco text go on stacked together
     * on the right.
     *
     * @param x               The x padding
     * @param y               The y padding
     * @param widthMeasureS   The width measure spec
     * @param heightMeasureS  The height measure spec
     * @return The total measured height.
     */
    private int measureStreamInfoRow(int x, int y, int widthMeasureS, int heightMeasureS) {
        int imageMeasuredHeight = 0;
        int infoMeasuredHeight = 0;
        int imageMeasuredWidth = 0;
        if (mImageView.getVisibility() != View.GONE) {
            measureChild(mImageView, widthMeasureS, heightMeasureS);
            // Sizes include margins, and the title and decoration start to the right of the image.
            imageMeasuredHeight = LayoutParams.getFullHeight(mImageView);
            imageMeasuredWidth = LayoutParams.getFullWidth(mImageView);
            LayoutParams.setXY(mImageView, x, y);
            x += imageMeasuredWidth;
        }

        if (mAudioTitle.getVisibility() != View.GONE) {
            // The image width is passed as used width so the text fits in the rest of the row.
            measureChildWithMargins(mAudioTitle, widthMeasureS, imageMeasuredWidth, heightMeasureS, 0);
            infoMeasuredHeight = LayoutParams.getFullHeight(mAudioTitle);
            LayoutParams.setXY(mAudioTitle, x, y);
            y += infoMeasuredHeight;
            if (mDecorationText.getVisibility() != View.GONE) {
                // The decoration is only placed when a title is shown; without a title it is never
                // measured or positioned.
                measureChildWithMargins(mDecorationText, widthMeasureS, imageMeasuredWidth, heightMeasureS, infoMeasuredHeight);
                LayoutParams.setXY(mDecorationText, x, y);
                infoMeasuredHeight += LayoutParams.getFullHeight(mDecorationText);
            }
        }
        // Row height is the taller of the image and the stacked text.
        return Math.max(imageMeasuredHeight, infoMeasuredHeight);
    }

    /**
     *
     * @param x The x padding
     * @param y The y padding
     * @param widthMeasureS The width measure spec
     * @param heightMeasureS The height measure spec
     * @return The total measured height.
     */
    private int measureStreamProgress(int x, int y, int widthMeasureS, int heightMeasureS) {
        measureChild(mTimeElapsed, widthMeasureS, heightMeasureS);
        measureChild(mTimeRemaining, widthMeasureS, heightMeasureS);
        // Both time labels share the wider width so the seek bar stays centred as text length
        // changes.
        int containerWidth = Math.max(mTimeElapsed.getMeasuredWidth(), mTimeRemaining.getMeasuredWidth());
        centerHorizontal(containerWidth, mTimeElapsed, mTimeRemaining);
        int containerWidthWithMargins = LayoutParams.getFullWidth(mTimeElapsed)
                + LayoutParams.getFullWidth(mTimeRemaining);
        int containerMaxWidth = containerWidthWithMargins;
        // The seek bar gets the width remaining after both time labels.
        measureChildWithMargins(mSeekBar, widthMeasureS, containerMaxWidth, heightMeasureS, 0);
        int measuredHeight = centerVertical(mTimeElapsed, mSeekBar, mTimeRemaining);
        completeRow(x, y, mTimeElapsed, mSeekBar, mTimeRemaining);
        return measuredHeight;
    }

    /**
     *
     * @param x The x padding
     * @param y The y padding
     * @param widthMeasureS The width measure spec
     * @param heightMeasureS The height measure spec
     * @return The total measured height.
     */
    private int measureStreamControl(int x, int y, int widthMeasureS, int heightMeasureS) {
        // The spinner takes the play button's slot while loading, since only one of them is
        // visible.
        View middleControl = mPlayButton;
        if (middleControl.getVisibility() == View.GONE) {
            middleControl = mProgressSpinner;
        }

        View[] views = new View[] {mPrevButton, middleControl, mNextButton};
        int measuredWidth = MeasureSpec.getSize(widthMeasureS);
        int dynamicPaddingX = getPaddingLeft() + getPaddingRight();
        // Three equal columns across the inner width; e.g. 900 px with 30 px padding gives 290 px
        // each.
        int controlButtonWidth = (measuredWidth - dynamicPaddingX) / views.length;

        for (View view : views) {
            measureChild(view, widthMeasureS, heightMeasureS);
            // Controls wider than their column are remeasured to exactly the column width.
            if (view.getMeasuredWidth() > controlButtonWidth) {
                int w = MeasureSpec.makeMeasureSpec(controlButtonWidth, MeasureSpec.EXACTLY);
                int h = MeasureSpec.makeMeasureSpec(view.getMeasuredHeight(), MeasureSpec.AT_MOST);
                view.measure(w, h);
            }
        }
        int measuredHeight = centerVertical(views);
        centerHorizontal(controlButtonWidth, views);

        // Lay the views out
        for (View view : views) {
            LayoutParams.setXY(view, x, y);
            x += controlButtonWidth;
        }
        return measuredHeight;
    }

    private void completeRow(int x, int y, View... views) {
        for (View view : views) {
            LayoutParams.setXY(view, x, y);
            x += LayoutParams.getFullWidth(view);
        }
    }

    /**
     * Vertically center every view in views
     *
     * @param views Array of Views to modify
     * @return maxMeasuredHeight
     */
    private int centerVertical(View... views) {
        int maxMeasuredHeight = 0;
        for (View view : views) {
            maxMeasuredHeight = Math.max(maxMeasuredHeight, view.getMeasuredHeight());
        }
        for (View view : views) {
            // Offsets are stored in the layout params and applied in onLayout, not here.
            int centerOffset = (maxMeasuredHeight - view.getMeasuredHeight()) / 2;
            LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();
            layoutParams.centerOffsetY = centerOffset;
        }
        return maxMeasuredHeight;
    }

    private void centerHorizontal(int totalWidth, View... views) {
        for (View view : views) {
            int centerOffset = (totalWidth - view.getMeasuredWidth()) / 2;
            LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();
            layoutParams.centerOffsetX = centerOffset;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getVisibility() == GONE) {
            return;
        }

        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();
                // Position is the measured x/y plus margin plus the centring offset from
                // measurement.
                int outX = layoutParams.x + layoutParams.leftMargin + layoutParams.centerOffsetX;
                int outY = layoutParams.y + layoutParams.topMargin + layoutParams.centerOffsetY;
                int outR = outX + child.getMeasuredWidth();
                int outB = outY + child.getMeasuredHeight();
                child.layout(outX, outY, outR, outB);
            }
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attributeSet) {
        return new LayoutParams(getContext(), attributeSet);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams layoutParams) {
        return new LayoutParams(layoutParams);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Children added without params get this class so the casts in measurement do not fail.
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Other params are rejected, so generateLayoutParams converts them to this type.
        return p instanceof LayoutParams;
    }

    /**
     * Layout params storing the x and y coordinates of views in layout
     */
    @SuppressWarnings("WeakerAccess")
    public static class LayoutParams extends MarginLayoutParams {

        /**
         * Filled during onMeasure and read in onLayout; they are only valid after a measure pass.
         */
        public int x = 0;
        public int y = 0;
        public int centerOffsetX = 0;
        public int centerOffsetY = 0;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams p) {
            super(p);
        }

        public void setXY(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public static void setXY(View view, int x, int y) {
            LayoutParams params = (LayoutParams)view.getLayoutParams();
            params.setXY(x, y);
        }

        public static int getFullWidth(View view) {
            LayoutParams params = (LayoutParams)view.getLayoutParams();
            return params.leftMargin + params.rightMargin + view.getMeasuredWidth();
        }

        public static int getFullHeight(View view) {
            LayoutParams params = (LayoutParams)view.getLayoutParams();
            return params.topMargin + params.bottomMargin + view.getMeasuredHeight();
        }
    }

    // Holds the image view weakly so a pending image load doesn't keep the view alive.
    private static class PicassoCallback implements Callback {
        private final WeakReference<ImageView> viewRef;

        public PicassoCallback(ImageView imageView) {
            viewRef = new WeakReference<>(imageView);
        }

        @Override
        public void onSuccess() {
            ImageView imageView = viewRef.get();
            if (imageView != null) {
                // A successful load shows the view again, since setStationImage or an earlier
                // error may have hidden it.
                imageView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onError(Exception e) {
            Timber.e(e, "Failed to load audio dashboard image");
            ImageView imageView = viewRef.get();
            if (imageView != null) {
                // A failed load hides the view rather than leaving the placeholder shown.
                imageView.setVisibility(View.GONE);
            }
        }
    }
}
