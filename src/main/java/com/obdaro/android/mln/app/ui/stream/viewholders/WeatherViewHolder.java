/*
 * Renders the weather card: location name, current conditions, a forecast strip, and a small
 * status icon for loading and errors. A presenter drives it through the WeatherView methods.
 * Clicks, long presses and visibility changes are passed back to that presenter, and
 * launchWeatherChooser and launchCurrentWeather start activities. A boolean resource picks the
 * layout: in wide mode the "right now" label is hidden, the forecasts are pinned level with the
 * condition icon, and the high and low temperatures are styled inline in the condition text. The
 * status icon is a small state machine that loads its animated spinner off the main thread and
 * only after a delay.
 */
package com.obdaro.android.mln.app.ui.stream.viewholders;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.activity.ChannelSelectionActivity;
import com.obdaro.android.mln.app.ui.stream.presenters.WeatherStreamPresenter;
import com.obdaro.android.mln.app.ui.stream.presenters.WeatherWidgetData;
import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.views.WeatherForecastView;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder;
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory;
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook;
import com.ixrotor.android.mln.views.utils.AppThemeTinter;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import rx.Completable;
import rx.Single;
import rx.SingleSubscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class WeatherViewHolder extends
        PresentableViewHolder<WeatherStreamPresenter.WeatherView, WeatherStreamPresenter>
        implements WeatherStreamPresenter.WeatherView, StreamTintHook.Tintable, View.OnClickListener, View.OnLongClickListener
{

    /**
     * Stateless; every holder it creates inflates the same weather layout.
     */
    public static final ViewHolderFactory<WeatherViewHolder> FACTORY = new ViewHolderFactory<WeatherViewHolder>() {

        @Override
        @NonNull
        public WeatherViewHolder createViewHolder(@NonNull ViewGroup parent) {
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.weather_widget, parent, false);
            return new WeatherViewHolder(view);
        }

        @Override
        @NonNull
        public Class<WeatherViewHolder> getViewHolderType() {
            return WeatherViewHolder.class;
        }
    };

    private final TextView locationNameView;
    private final TextView changeLocationView;
    private final View rightNowView;
    private final View currentConditionsDivider;
    private final ImageView currentConditionIconView;
    private final TextView currentTempView;
    private final TextView currentConditionTextView;
    private final WeatherForecastView forecastsView;
    private final SpinnerViewHolder statusViewHolder;
    /**
     * Read once from resources in the constructor, so a holder keeps the layout mode of the
     * configuration it was created under.
     */
    private final boolean wideMode;
    /**
     * Both styles are null outside wide mode. They are only used by setWideConditions, which
     * setCondition calls only when wideMode is true.
     */
    private final CharacterStyle highTempStyle;
    private final CharacterStyle lowTempStyle;

    private AnimationDrawable loadingAnimation;

    public WeatherViewHolder(View itemView) {
        super(itemView);
        locationNameView = itemView.findViewById(R.id.location_name);
        changeLocationView = itemView.findViewById(R.id.change_location);
        rightNowView = itemView.findViewById(R.id.right_now);
        currentConditionsDivider = itemView.findViewById(R.id.current_divider);
        currentConditionIconView = itemView.findViewById(R.id.condition_icon);
        currentTempView = itemView.findViewById(R.id.current_temp);
        currentConditionTextView = itemView.findViewById(R.id.current_condition_text);
        forecastsView = itemView.findViewById(R.id.forecasts);
        // The spinner ImageView goes to SpinnerViewHolder, which holds it only through a weak
        // reference.
        statusViewHolder = new SpinnerViewHolder(itemView.<ImageView>findViewById(R.id.spinner_image));

        wideMode = itemView.getResources().getBoolean(R.bool.layout_wide_mode);
        if (wideMode) {
            highTempStyle = new StyleSpan(Typeface.BOLD);
            lowTempStyle = new ForegroundColorSpan(ContextCompat.getColor(itemView.getContext(),
                    R.color.light_blue));
            rightNowView.setVisibility(View.GONE);
            final ConstraintLayout constraintLayout = itemView.findViewById(R.id.weather_widget);
            final ConstraintSet constraintSet = new ConstraintSet();
            // The constraints are cloned from the inflated layout, the forecast view's top is
            // re-anchored to the icon's top, and the result is applied back. This moves the
            // forecasts up into the space the hidden "right now" label leaves.
            constraintSet.clone(constraintLayout);
            constraintSet.connect(forecastsView.getId(), ConstraintSet.TOP,
                    currentConditionIconView.getId(), ConstraintSet.TOP);
            constraintSet.applyTo(constraintLayout);
        } else {
            highTempStyle = null;
            lowTempStyle = null;
        }

        // Long press and the change-location link are wired up for good. A plain click on the
        // whole card is wired only by setHasCurrentWeather.
        itemView.setOnLongClickListener(this);
        changeLocationView.setOnClickListener(this);
    }

    @Override
    protected void onVisibilityChange(boolean visible) {
        // The base class runs first, then the visibility is passed to the presenter if one is
        // bound.
        super.onVisibilityChange(visible);
        final WeatherStreamPresenter presenter = getPresenter();
        if (presenter != null) {
            presenter.setVisible(visible);
        }
    }

    @Override
    public void showLoading(boolean isError) {
        statusViewHolder.setShowing(true, isError);
    }

    @Override
    public void hideLoading() {
        statusViewHolder.setShowing(false, false);
    }

    @Override
    public void animateLoading(boolean animate) {
        statusViewHolder.setSpinning(animate);
    }

    @Override
    public void setWeatherLocation(@Nullable String location) {
        locationNameView.setText(location);
    }

    @Override
    public void setWeatherData(@Nullable WeatherWidgetData data) {
        if (null == data) {
            // INVISIBLE rather than GONE keeps the views' space, so the card keeps its size while
            // it has no data. The "right now" label stays GONE in wide mode to match the
            // constructor's layout.
            rightNowView.setVisibility(wideMode ? View.GONE : View.INVISIBLE);
            currentConditionIconView.setVisibility(View.INVISIBLE);
            currentTempView.setVisibility(View.INVISIBLE);
            currentConditionTextView.setVisibility(View.INVISIBLE);
            currentConditionsDivider.setVisibility(View.INVISIBLE);
            forecastsView.setVisibility(View.INVISIBLE);
        } else {
            rightNowView.setVisibility(wideMode ? View.GONE : View.VISIBLE);
            currentConditionIconView.setVisibility(View.VISIBLE);
            currentTempView.setVisibility(View.VISIBLE);
            currentConditionTextView.setVisibility(View.VISIBLE);
            currentConditionsDivider.setVisibility(View.VISIBLE);
            forecastsView.setVisibility(View.VISIBLE);
            setCondition(data.getConditions());
            forecastsView.setForecastData(data.getForecasts());
        }
    }

    @Override
    public void setHasCurrentWeather(boolean hasWeather) {
        // Clearing the listener makes a plain tap do nothing while there is no current weather. A
        // long press still reaches changeLocation.
        if (hasWeather) {
            itemView.setOnClickListener(this);
        } else {
            itemView.setOnClickListener(null);
        }
    }

    @Override
    public void launchWeatherChooser() {
        final Context context = itemView.getContext();
        context.startActivity(ChannelSelectionActivity.newIntent(context));
    }

    @Override
    public void launchCurrentWeather(MlnUri currentWeather) {
        final Context context = itemView.getContext();
        final MLNSession session = MLNSession.getExistingInstance(context);
        // The click event is recorded before the activity starts.
        session.recordEvent(session.getEventFactory().createWeatherWidgetClickedEvent());
        context.startActivity(MlnUriIntents.forUri(context, currentWeather));
    }

    @Override
    public void setTint(@ColorInt int color) {
        locationNameView.setTextColor(color);
        final AppThemeTinter tinter = new AppThemeTinter(color, false);
        tinter.tintForeground(itemView);
        tinter.tintForeground(changeLocationView);
    }

    @Override
    public void onClick(View view) {
        final WeatherStreamPresenter presenter = getPresenter();
        if (presenter != null) {
            // Only the change-location link is told apart by reference. Any other clicked view, in
            // practice the card itself, opens the weather view.
            if (changeLocationView.equals(view)) {
                presenter.changeLocation();
            } else {
                presenter.launchWeatherView();
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Returning true consumes the long press, so Android does not also deliver a click for the
        // same touch.
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        final WeatherStreamPresenter presenter = getPresenter();
        if (presenter != null) {
            presenter.changeLocation();
        }
        return true;
    }

    /**
     * Formats the high and low temperatures, places them into the full-conditions template, then
     * finds each one with indexOf and styles that range. With made-up strings "Sunny, H 20, L 12",
     * high "H 20" and low "L 12": highStart is 7, so bold covers 7 to 11, and lowStart is 13, so
     * the color covers 13 to 17. Since indexOf returns the first match, the ranges depend on where
     * each piece first occurs in the template.
     */
    private void setWideConditions(Resources resources, String condition, int high, int low) {
        final String highFmt = resources.getString(R.string.temperature_format_high, high);
        final String lowFmt = resources.getString(R.string.temperature_format_low, low);
        final String textFmt = resources.getString(R.string.full_conditions,
                condition, highFmt, lowFmt);
        final int highStart = textFmt.indexOf(highFmt);
        final int lowStart = textFmt.indexOf(lowFmt);
        final SpannableString textSpan = new SpannableString(textFmt);
        textSpan.setSpan(highTempStyle, highStart, highStart + highFmt.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textSpan.setSpan(lowTempStyle, lowStart, lowStart + lowFmt.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        currentConditionTextView.setText(textSpan);
    }

    private void setCondition(WeatherWidgetData.Conditions conditions) {
        final Resources resources = itemView.getResources();
        // Wide mode uses the styled text only when both high and low are present. Otherwise it
        // falls back to the plain condition string, like narrow mode.
        if (wideMode && conditions.high.isPresent() && conditions.low.isPresent()) {
            setWideConditions(resources, conditions.condition,
                    conditions.high.get(), conditions.low.get());
        } else {
            currentConditionTextView.setText(conditions.condition);
        }
        // fit with centerInside scales the icon to the view without cropping, unlike the
        // centerCrop used for photos.
        Picasso.get().load(conditions.iconUrl)
                .fit()
                .centerInside()
                .into(currentConditionIconView);
        currentTempView.setText(resources.getString(R.string.temperature_format,
                conditions.temperature));
    }

    /**
     * Drives the status ImageView through four states. IDLE hides it, ERROR shows the error icon,
     * SHOWING shows the spinner frame still, and SPINNING runs its animation.
     */
    private static class SpinnerViewHolder {

        /**
         * If the ImageView has been garbage collected, syncState returns early and state is not
         * updated.
         */
        private final WeakReference<ImageView> statusViewRef;
        private @Nullable
        AnimationDrawable spinnerDrawable;
        private @Nullable Subscription downloadSubscription;
        private State state = State.IDLE;
        @DrawableRes
        private final int errorDrawable;

        SpinnerViewHolder(ImageView view) {
            this.statusViewRef = new WeakReference<>(view);
            errorDrawable = R.drawable.widget_network_error_icn;
        }

        /**
         * Hiding always maps to IDLE and an error always maps to ERROR. A plain show keeps
         * SPINNING if the spinner is already animating, so showLoading(false) does not stop a
         * running spinner. Nothing is synced when the computed state equals the current one.
         */
        void setShowing(boolean showing, boolean error) {
            final State newState;
            if (!showing) {
                newState = State.IDLE;
            } else if (error) {
                newState = State.ERROR;
            } else if (State.SPINNING.equals(state)) {
                newState = State.SPINNING;
            } else {
                newState = State.SHOWING;
            }
            if (!state.equals(newState)) {
                syncState(newState);
            }
        }

        /**
         * Only switches between SHOWING and SPINNING. From IDLE or ERROR the request is ignored,
         * so animateLoading(true) before showLoading has no effect.
         */
        void setSpinning(boolean spin) {
            final State newState;
            if (State.SPINNING.equals(state) && !spin) {
                newState = State.SHOWING;
            } else if (State.SHOWING.equals(state) && spin) {
                newState = State.SPINNING;
            } else {
                newState = null;
            }
            if (null != newState && !state.equals(newState)) {
                syncState(newState);
            }
        }

        private void syncState(State newState) {
            final ImageView statusView = statusViewRef.get();
            if (null == statusView) {
                return;
            }
            // state is updated before the spinner may be loaded, so the loader's callback can
            // re-sync with whatever state is current when the drawable arrives.
            state = newState;
            if (State.IDLE.equals(state)) {
                statusView.setVisibility(View.GONE);
                // Clearing the drawable and stopping the animation keeps an idle indicator from
                // animating out of sight.
                statusView.setImageDrawable(null);
                if (null != spinnerDrawable) {
                    spinnerDrawable.stop();
                }
            } else if (State.ERROR.equals(state)) {
                statusView.setImageResource(errorDrawable);
                statusView.setVisibility(View.VISIBLE);
            } else if (null == spinnerDrawable) {
                loadSpinner(statusView.getContext());
            } else {
                statusView.setImageDrawable(spinnerDrawable);
                statusView.setVisibility(View.VISIBLE);
                if (State.SPINNING.equals(state)) {
                    spinnerDrawable.start();
                } else {
                    spinnerDrawable.stop();
                }
            }
        }

        private void loadSpinner(final Context context) {
            // A new load starts only when none is active, so repeated SHOWING or SPINNING syncs
            // during the wait share one request.
            if (null == downloadSubscription || downloadSubscription.isUnsubscribed()) {
                // Waits 500 ms, loads the drawable on the io scheduler, and delivers it on the
                // main thread, where the callbacks below touch views and fields.
                downloadSubscription = Completable.timer(500L, TimeUnit.MILLISECONDS)
                        .observeOn(Schedulers.io())
                        .andThen(Single.defer(new Callable<Single<AnimationDrawable>>() {
                            @Override
                            public Single<AnimationDrawable> call() throws Exception {
                                // Deferred so the drawable is loaded on the io thread at subscription.
                                return Single.just((AnimationDrawable)
                                        ContextCompat.getDrawable(context,
                                                R.drawable.animated_weather_spinner));
                            }
                        }))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SingleSubscriber<AnimationDrawable>() {
                            @Override
                            public void onSuccess(AnimationDrawable value) {
                                // The drawable is cached on first success, so later syncs apply it
                                // directly without reloading.
                                spinnerDrawable = value;
                                syncState(state);
                            }

                            @Override
                            public void onError(Throwable error) {
                                // On failure spinnerDrawable stays null, so the SHOWING and
                                // SPINNING states leave the spinner image unchanged.
                                Timber.w(error, "Failed to load spinner image");
                            }
                        });
            }
        }

        private enum State {IDLE, SHOWING, SPINNING, ERROR}
    }
}
