/*
 * Shows a full-screen app-open ad taken from the hosting activity and reacts to taps and vertical
 * swipes. onCreateView inflates the layout, tints the header and call-to-action with the app theme
 * color, attaches a gesture detector and a SwipeTouchListener to the scrollable area and starts an
 * endless hint animation. onActivityCreated then fetches the ad from the host, which must
 * implement AppOpenAdHost or it throws, loads the image, records an impression and hooks up the
 * buttons, or removes the fragment at once when there is no ad. The call-to-action and image open
 * the ad; the skip button or a long enough swipe animates the card away. Every exit path ends the
 * hint animation and removes the fragment.
 */
package com.obdaro.android.mln.ads.views.appopen;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.format.DateUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.mediation.AdResponse;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.ixrotor.android.mln.views.utils.AppThemeTinter;
import com.squareup.picasso.Picasso;

import timber.log.Timber;

/**
 * A fragment for showing an AppOpen ad and handling events
 * It depends on having a host context that implements {@link AppOpenAdHost}
 */
public class AppOpenAdFragment extends Fragment
        implements View.OnClickListener, TargetViewSingleTapGestureListener.Listener, SwipeTouchListener.Listener {
    /**
     * Milliseconds for swipe snap-back and dismiss animations; it also scales the swipe velocity
     * into a travel distance.
     */
    public static final int DEFAULT_ANIM_DURATION = 250;
    public interface AppOpenAdHost {
        @Nullable AdResponse.AppOpen getAppOpenAd();
    }

    /**
     * Set in onActivityCreated; null until then or when the host had no ad, and onClick does
     * nothing while it is null.
     */
    AdResponse.AppOpen appOpenNativeAd;

    ImageView creativeImageView;
    private Button ctaButton;
    private GestureDetector gestureDetector;
    private TextView gestureTextHintView;
    private Button skipButton;
    private View scrollableArea = null;


    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate( savedInstanceState);
    }

    View backgroundView = null;
    ImageView gestureArrowHintView = null;

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        backgroundView = inflater.inflate(R.layout.app_open_dialog_fragment, container, false);
        View root = backgroundView.findViewById(R.id.adlayout);
        // The card inside the background that takes swipes and moves and fades with them.
        scrollableArea = (RelativeLayout) backgroundView.findViewById(R.id.scrollable_area);
        gestureArrowHintView = backgroundView.findViewById(R.id.arrow);
        gestureTextHintView = backgroundView.findViewById(R.id.gestureHint);
        creativeImageView = root.findViewById(R.id.adImage);

        ctaButton = root.findViewById(R.id.ctaButton);
        skipButton = root.findViewById(R.id.skipButton);

        AppThemeTinter appThemeTinter = MobileLocalNews.getAppThemeTinter();
        int color = appThemeTinter.getColor();
        root.findViewById(R.id.header_text).setBackgroundColor(color);
        ctaButton.setTextColor(color);

        // SwipeTouchListener hands each touch to this detector first; only events it does not
        // consume drive the swipe.
        gestureDetector = new GestureDetector(container.getContext(),
                new TargetViewSingleTapGestureListener(creativeImageView, this));
        scrollableArea.setOnTouchListener(new SwipeTouchListener(this, gestureDetector));

        float density = getResources().getDisplayMetrics().density;
        // 8 dp in pixels: at density 2 the arrow rises 16 px, as a negative translationY.
        final float translateHeightDelta = density * 8;

        // Endless hint animation: the arrow bounces while the hint text pulses
        int total = 80;
        // Keyframe positions are frame/80 of a 4 s cycle, so one frame is 50 ms; the arrow bounces
        // twice in frames 0 to 8 (0 to 400 ms), rests, then bounces once more at frame 12 (600 ms)
        // and is back by frame 17 (850 ms).
        PropertyValuesHolder tyFrames = PropertyValuesHolder.ofKeyframe("translationY",
                Keyframe.ofFloat(getFrame(0, total), 0), // start peak
                Keyframe.ofFloat(getFrame(2, total), -translateHeightDelta),
                Keyframe.ofFloat(getFrame(4, total), 0), //end peak
                Keyframe.ofFloat(getFrame(6, total), -translateHeightDelta),
                Keyframe.ofFloat(getFrame(8, total), 0), // start peak
                Keyframe.ofFloat(getFrame(10, total), 0),
                Keyframe.ofFloat(getFrame(12, total), -translateHeightDelta),
                Keyframe.ofFloat(getFrame(17, total), 0)

        );

        ObjectAnimator arrowDrop = ObjectAnimator.ofPropertyValuesHolder(
                gestureArrowHintView, tyFrames);
        arrowDrop.setRepeatCount(ObjectAnimator.INFINITE);
        // Same 4 s period as the text pulse, so the two stay in step on every repeat.
        arrowDrop.setDuration(4 * DateUtils.SECOND_IN_MILLIS);

        // The hint text grows to 1.3 times at frame 12, together with the arrow's last bounce,
        // shrinks back by frame 17 and keeps normal size through frame 80, filling out the whole
        // cycle.
        PropertyValuesHolder scaleYKeyFrames = PropertyValuesHolder.ofKeyframe("scaleY",
                Keyframe.ofFloat(getFrame(0, total), 1),
                Keyframe.ofFloat(getFrame(10, total), 1),
                Keyframe.ofFloat(getFrame(12, total), 1.3f),
                Keyframe.ofFloat(getFrame(17, total), 1),
                Keyframe.ofFloat(getFrame(80, total), 1)
        );
        PropertyValuesHolder scaleXKeyFrames = PropertyValuesHolder.ofKeyframe("scaleX",
                Keyframe.ofFloat(getFrame(0, total), 1),
                Keyframe.ofFloat(getFrame(10, total), 1),
                Keyframe.ofFloat(getFrame(12, total), 1.3f),
                Keyframe.ofFloat(getFrame(17, total), 1),
                Keyframe.ofFloat(getFrame(80, total), 1)
        );

        ObjectAnimator gestureHintAnim = ObjectAnimator.ofPropertyValuesHolder(
                gestureTextHintView, scaleXKeyFrames, scaleYKeyFrames);
        gestureHintAnim.setRepeatCount(ObjectAnimator.INFINITE);
        gestureHintAnim.setDuration(4 * DateUtils.SECOND_IN_MILLIS);

        // Kept in a field so swipe callbacks can pause, resume or end it.
        passiveAnimation = new AnimatorSet();
        passiveAnimation.playTogether(arrowDrop, gestureHintAnim);
        passiveAnimation.start();

        return backgroundView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentActivity fragmentActivity = getActivity();

        // Fails fast when the activity cannot supply an ad, since everything below reads it from
        // the host.
        if(!(fragmentActivity instanceof AppOpenAdHost)) {
            throw new IllegalStateException("Host context must implement AppOpenAdListener interface");
        }


        // Load ad image and replace placeholders with real assets
        appOpenNativeAd = ((AppOpenAdHost)fragmentActivity).getAppOpenAd();
        if(appOpenNativeAd != null) {

            // The impression is recorded as soon as the image load starts; Picasso loads
            // asynchronously, so the image may not be shown yet.
            Picasso.get().load(appOpenNativeAd.getImageUrl()).into(creativeImageView);
            appOpenNativeAd.recordImpression(fragmentActivity);

            ctaButton.setText(appOpenNativeAd.getCallToAction());
            ctaButton.setOnClickListener(this);
            skipButton.setOnClickListener(this);

        } else {
            // With nothing to display, the fragment removes itself instead of showing an empty
            // card.
            Timber.e("AppOpen ad constructed without an ad to display (maybe config change?)");
            removeSelf();
        }
    }

    @Override
    public void onClick(View view) {
        // The host is null once the fragment is detached; a null ad leaves nothing to click
        // through to.
        AppOpenAdHost host = (AppOpenAdHost)getActivity();
        if(host != null && appOpenNativeAd != null) {
            // Call-to-action and image open the ad; any other clicked view, which is the skip
            // button, dismisses with zero velocity, so the card fades without sliding.
            if (view.getId() == ctaButton.getId() || creativeImageView.getId() == view.getId()) {
                Context context = view.getContext();
                appOpenNativeAd.handleClick(context, "CallToAction");
                removeSelf();
            } else {
                onDismissedWithSwipe(scrollableArea, 0);
            }
        }
    }
    /**
     * Single taps found by the gesture listener reuse onClick, so the view passed decides between
     * opening the ad and dismissing.
     */
    @Override
    public void onAdClicked(View widget) {
        onClick(widget);
    }

    AnimatorSet passiveAnimation;
    @Override
    public void onStartSwipe() {
        // AnimatorSet pause exists only from KitKat on; on older releases the hint loop keeps
        // running while faded out.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            passiveAnimation.pause();
        }
        // Hints fade out over 150 ms while the finger drags the card.
        gestureArrowHintView.animate().alpha(0).setDuration(150);
        gestureTextHintView.animate().alpha(0).setDuration(150);
    }

    @Override
    public void onCancelSwipe() {
        // Slides the card back to its starting place while the hints fade back in.
        scrollableArea.animate().translationY(0).setDuration(DEFAULT_ANIM_DURATION);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            passiveAnimation.resume();
        }
        gestureArrowHintView.animate().alpha(1).setDuration(150);
        gestureTextHintView.animate().alpha(1).setDuration(150);
    }

    @Override
    public void onDismissedWithSwipe(View scrollableAreaView, float velocity) {
        Timber.d("up current: %f,  velocity: %f", scrollableAreaView.getY(), velocity*100);
        // Velocity arrives in pixels per millisecond, so multiplied by 250 ms it carries the fling
        // on: -2 px/ms moves the card 500 px up as it fades.
        scrollableAreaView.animate()
                .translationYBy(velocity*DEFAULT_ANIM_DURATION)
                .alpha(0)
                .setDuration(DEFAULT_ANIM_DURATION);

        ((View) scrollableAreaView.getParent()).animate()
                .alpha(0)
                .setDuration(DEFAULT_ANIM_DURATION)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    // The fragment is removed only after the parent's fade ends, so the exit
                    // animation stays visible.
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        removeSelf();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
        // Stops the hint loop at once instead of letting it run until the fade finishes.
        if (passiveAnimation != null) {
            passiveAnimation.end();
        }
    }

    private void removeSelf() {
        Timber.d("Removing AppOpen ad fragment");
        if (passiveAnimation != null) {
            passiveAnimation.end();
        }
        // getFragmentManager returns null once the fragment is detached, and then there is nothing
        // to remove it from.
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            // commitAllowingStateLoss avoids the exception a plain commit throws after the
            // activity has saved its state, which a removal at the end of an animation can run
            // into.
            fragmentManager.beginTransaction().remove(this).commitAllowingStateLoss();
        }
    } // End removeSelf()

    // simple helper to determine the fraction
    private float getFrame(int frame, int totalFrames) {
        // For example getFrame(12, 80) is 0.15, the keyframe at 600 ms of a 4 s cycle.
        return  (float) frame / (float) totalFrames;
    }
}
