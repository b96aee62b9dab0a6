package com.ixrotor.android.mln.streams.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrotor.android.mln.streams.R;
import com.ixrotor.android.mln.views.utils.AppThemeTinter;

/**
 * A container for a content view that shows an error layout when the content is empty.
 */
public class EmptiableListContainer extends FrameLayout implements EmptyRecyclerViewWatcher.OnEmptyStatusListener {
    private View contentView;
    private ConstraintLayout errorLayout;
    private TextView textView;
    private TextView subtextView;
    private ImageView imageBackground;
    private ImageView image;
    private boolean contentEmpty = true;
    private Boolean darkMode;

    public EmptiableListContainer(Context context) {
        this(context, null);
    }

    public EmptiableListContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmptiableListContainer(Context context, AttributeSet attrs, int styleAttr) {
        super(context, attrs, styleAttr);

        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false so the view is added explicitly below; it comes first, so content
        // added later sits above it by default.
        View errorView = inflater.inflate(R.layout.categoryviewer_empty_list_layout, this, false);

        errorLayout = (ConstraintLayout) errorView.findViewById(R.id.error_layout);

        textView = (TextView) errorView.findViewById(R.id.text);

        subtextView = (TextView) errorView.findViewById(R.id.subtext);

        imageBackground = (ImageView) errorView.findViewById(R.id.image_background);

        image = (ImageView) errorView.findViewById(R.id.image);

        addView(errorView);
    }

    public enum ErrorType {
        INTERNET, LOADING, CONTENT;
    }

    /**
     * dark is unboxed, so null throws. An unknown errorType keeps the previous image but still
     * updates the background and colours.
     */
    public void setError(ErrorType errorType, Integer color, Boolean dark) {
        Drawable errorImageDrawable = null;

        if (errorType == ErrorType.INTERNET) {
            textView.setText(R.string.error_internet_text);
            subtextView.setText(R.string.error_internet_subtext);
            errorImageDrawable = AppThemeTinter.getDrawable(this.getContext(), R.drawable.ic_wifi_white_24dp, color);
        }
        else if (errorType == ErrorType.LOADING) {
            textView.setText(R.string.error_loading_text);
            subtextView.setText(R.string.error_loading_subtext);
            errorImageDrawable = AppThemeTinter.getDrawable(this.getContext(), R.drawable.ic_sync_problem_white_24dp, color);
        }
        else if (errorType == ErrorType.CONTENT) {
            textView.setText(R.string.error_content_text);
            subtextView.setText(R.string.error_content_subtext);
            errorImageDrawable = AppThemeTinter.getDrawable(this.getContext(), R.drawable.news_paper, color);
        }
        if (errorImageDrawable != null) {
            image.setImageDrawable(errorImageDrawable);
        }

        // The circle behind the icon is drawn the same for every error type and theme.
        Drawable circleBackgroundDrawable = AppThemeTinter.getDrawable(this.getContext(), R.drawable.circle_background, Color.parseColor("#319C9C9C"));
        imageBackground.setImageDrawable(circleBackgroundDrawable);



        // Only the dark branch sets a background, so switching back to light keeps the black
        // background.
        if (dark) {
            errorLayout.setBackground(new ColorDrawable(Color.parseColor("#FF000000")));
            textView.setTextColor(Color.WHITE);
            subtextView.setTextColor(Color.parseColor("#ffeeeeee"));
        }
        else {
            textView.setTextColor(Color.BLACK);
            subtextView.setTextColor(Color.parseColor("#ff111111"));
        }

    }

    @Override
    public void onEmpty(boolean isEmpty) {
        // The error layout is brought to the front as well as made visible, so it is drawn above
        // the content.
        if (isEmpty) {
            if (contentView != null) {
                contentView.setVisibility(GONE);
            }
            errorLayout.setVisibility(VISIBLE);
            errorLayout.bringToFront();
        }
        else {
            // Non-empty content needs a content view to show, so without one this fails instead of
            // leaving a blank container.
            if (contentView == null) {
                throw new IllegalStateException("Unable to mark null content as non-empty");
            }
            contentView.bringToFront();
            contentView.setVisibility(VISIBLE);
            errorLayout.setVisibility(GONE);
        }
        contentEmpty = true;
    }

    public void setContentView(View view) {
        // The old view is removed before the new one is added, so only one content view is ever a
        // child.
        if (contentView != null) {
            removeView(contentView);
        }
        if (view != null) {
            addView(view);
        }
        contentView = view;
    }

    public void setMessage(CharSequence message) {
        textView.setText(message);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        if (contentView != null) {
            // Touches go to the content view even when it is hidden behind the error layout.
            return contentView.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Delegates to the content view; without one the container cannot scroll.
     */
    @Override
    public boolean canScrollVertically(int direction) {
        return contentView != null ? contentView.canScrollVertically(direction) : false;
    }
}
