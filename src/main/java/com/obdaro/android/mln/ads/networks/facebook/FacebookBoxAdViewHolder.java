/*
 * Binds a Facebook Audience Network native ad into a stream card, in either of two layouts. Each
 * factory inflates its own layout, full-span or tile, and both build the same holder, which looks
 * up the title, media, call-to-action, headline and body views once. setNativeAd and
 * clearNativeAd, from the presenter's View interface, register and unregister the ad on these
 * views, fill or hide the texts and manage an AdChoicesView beside the title. setTint recolors the
 * card from the stream theme. The AdChoicesView is the only child the holder adds to or removes
 * from the root layout, and the field keeps the current one.
 */
package com.obdaro.android.mln.ads.networks.facebook;

import android.content.Context;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder;
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory;
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook;
import com.ixrotor.android.mln.views.utils.AppThemeTinter;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class FacebookBoxAdViewHolder extends PresentableViewHolder<FacebookStreamAdPresenter.View, FacebookStreamAdPresenter> implements FacebookStreamAdPresenter.View, StreamTintHook.Tintable {
    /**
     * Passing false leaves attaching the view to the caller, while the parent still supplies
     * layout params for the inflated root.
     */
    public static final ViewHolderFactory<FacebookBoxAdViewHolder> FULL_SPAN_FACTORY = new ViewHolderFactory<FacebookBoxAdViewHolder>() {
        @Override
        public
        @NonNull
        FacebookBoxAdViewHolder createViewHolder(@NonNull ViewGroup parent) {
            final ViewGroup itemView = (ViewGroup) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.frontpage_box_ad_facebook_span_layout, parent, false);
            return new FacebookBoxAdViewHolder(itemView);
        }

        @Override
        public
        @NonNull
        Class<FacebookBoxAdViewHolder> getViewHolderType() {
            return FacebookBoxAdViewHolder.class;
        }
    };
    /**
     * Builds the same holder class as FULL_SPAN_FACTORY, only on the tile layout, so both report
     * the same view holder type.
     */
    public static final ViewHolderFactory<FacebookBoxAdViewHolder> TILE_FACTORY = new ViewHolderFactory<FacebookBoxAdViewHolder>() {
        @Override
        public
        @NonNull
        FacebookBoxAdViewHolder createViewHolder(@NonNull ViewGroup parent) {
            final ViewGroup itemView = (ViewGroup) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.frontpage_box_ad_facebook_tile_layout, parent, false);
            return new FacebookBoxAdViewHolder(itemView);
        }

        @Override
        public
        @NonNull
        Class<FacebookBoxAdViewHolder> getViewHolderType() {
            return FacebookBoxAdViewHolder.class;
        }
    };
    private final RelativeLayout rootView;
    private final TextView titleView;
    private final MediaView mediaView;
    private final Button ctaButtonView;
    private final TextView headlineView;
    private final TextView bodyView;
    /**
     * Views whose taps the ad SDK treats as ad clicks; the title is included, the root layout
     * itself is not.
     */
    private final List<View> clickableViews;
    /**
     * Right margin in pixels for the AdChoices icon, truncated from the dimension, so 12.75 px
     * becomes 12.
     */
    private final int adChoicePadding;
    /**
     * The AdChoicesView added for the current ad, null before the first setNativeAd, and replaced
     * on every bind.
     */
    @Nullable
    private AdChoicesView adChoicesView;

    public FacebookBoxAdViewHolder(View itemView) {
        super(itemView);
        rootView = (RelativeLayout) itemView.findViewById(R.id.ad_root_view);
        titleView = (TextView) itemView.findViewById(R.id.title);
        mediaView = (MediaView) itemView.findViewById(R.id.fb_media_view);
        ctaButtonView = (Button) itemView.findViewById(R.id.ctaButton);
        headlineView = (TextView) itemView.findViewById(R.id.headline);
        bodyView = (TextView) itemView.findViewById(R.id.body);
        clickableViews = ImmutableList.<View>of(titleView, mediaView, ctaButtonView, headlineView, bodyView);
        Context context = itemView.getContext();
        adChoicePadding =(int) context.getResources().getDimension(R.dimen.stream_title_draw_padding);
    }

    @Override
    public void setNativeAd(NativeAd ad) {
        // Unregistering first drops any earlier binding of this ad before itemView and the
        // clickable views are registered again.
        ad.unregisterView();
        ad.registerViewForInteraction(
                this.itemView, clickableViews);
        mediaView.setNativeAd(ad);
        // A missing title, body or call-to-action hides its view instead of leaving an empty gap.
        setOrHide(headlineView, ad.getAdTitle());
        setOrHide(bodyView, ad.getAdBody());
        setOrHide(ctaButtonView, ad.getAdCallToAction());

        // A recycled holder still holds the previous ad's AdChoicesView; removing it keeps only
        // one icon in the root.
        if (adChoicesView != null) {
            rootView.removeView(adChoicesView);
        }

        adChoicesView = new AdChoicesView(rootView.getContext(), ad, true);
        int titleViewId = titleView.getId();
        // Copies the view's own params into RelativeLayout params so the rules apply; aligning
        // top, bottom and right to the title puts the icon over the title's right end, inset by
        // adChoicePadding.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(adChoicesView.getLayoutParams());
        layoutParams.addRule(RelativeLayout.ALIGN_TOP, titleViewId);
        layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, titleViewId);
        layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, titleViewId);
        layoutParams.setMargins(0, 0, adChoicePadding, 0);
        adChoicesView.setLayoutParams(layoutParams);

        rootView.addView(adChoicesView);
        // Brought to front so the title it overlaps does not draw over it.
        rootView.bringChildToFront(adChoicesView);
    }

    @Override
    public void clearNativeAd(@NotNull NativeAd ad) {
        // Unregisters the ad from the views and removes its AdChoicesView so a recycled holder
        // starts bare.
        ad.unregisterView();
        rootView.removeView(adChoicesView);
    }

    @Override
    public void setTint(@ColorInt int tint) {
        titleView.setTextColor(tint);
        // The title takes the tint directly; the tinter then applies the same color to the card's
        // foreground.
        AppThemeTinter appThemeTinter = new AppThemeTinter(tint, false);
        appThemeTinter.tintForeground(itemView);
    }

    /**
     * Text is set in both branches, so a hidden view never keeps the previous ad's text.
     */
    private void setOrHide(TextView textView, @Nullable String textData) {
        if (Strings.isNullOrEmpty(textData)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
        }
        textView.setText(textData);
    }
}
