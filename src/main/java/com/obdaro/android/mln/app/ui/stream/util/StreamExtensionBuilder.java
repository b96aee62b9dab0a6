/*
 * Collects, in call order, the extensions a stream adapter uses to map a kind of stream data to a
 * presenter factory and a view-holder factory. Each public method registers one or more cells and
 * returns the builder, so calls chain. A screen calls the methods for the cells it needs and then
 * takes the finished list from createExtensions. Several methods register cells for the same data
 * type: articleCells and notificationTeaseCell both take article data, pushTopicCard and
 * subscriptionCell both take push topic data, and the ad methods repeat network types. The factory
 * arguments tell these cells apart, and the order of the calls decides which cell is tried first.
 */
package com.obdaro.android.mln.app.ui.stream.util;

import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.ixrotor.android.mln.streams.adapter.ListPresenter;
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder;
import com.ixrotor.android.mln.streams.adapter.StreamAdapter;
import com.ixrotor.android.mln.streams.adapter.StreamData;
import com.ixrotor.android.mln.streams.adapter.StreamRouter;
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory;
import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.ads.networks.dfp.stream.DfpAdStreamData;
import com.obdaro.android.mln.ads.networks.dfp.stream.DfpBoxAdPresenter;
import com.obdaro.android.mln.ads.networks.dfp.stream.DfpStreamAdViewHolder;
import com.obdaro.android.mln.ads.networks.facebook.FacebookBoxAdViewHolder;
import com.obdaro.android.mln.ads.networks.facebook.FacebookStreamAdPresenter;
import com.obdaro.android.mln.ads.networks.facebook.FacebookStreamAdViewHolder;
import com.obdaro.android.mln.ads.networks.facebook.FacebookStreamData;
import com.obdaro.android.mln.ads.networks.mln.stream.MlnBoxAdPresenter;
import com.obdaro.android.mln.ads.networks.mln.stream.MlnBoxAdViewHolder;
import com.obdaro.android.mln.ads.networks.mln.stream.MlnFeedAdPresenter;
import com.obdaro.android.mln.ads.networks.mln.stream.MlnFeedAdViewHolder;
import com.obdaro.android.mln.ads.networks.mln.stream.MlnStreamData;
import com.obdaro.android.mln.ads.networks.nativo.NativoStreamData;
import com.obdaro.android.mln.ads.networks.nativo.stream.NativoStreamAdPresenter;
import com.obdaro.android.mln.ads.networks.nativo.stream.NativoStreamAdViewHolder;
import com.obdaro.android.mln.app.data.ObservableWeatherState;
import com.obdaro.android.mln.app.fragment.pushsettings.buttons.ButtonData;
import com.obdaro.android.mln.app.fragment.pushsettings.buttons.ButtonPresenter;
import com.obdaro.android.mln.app.fragment.pushsettings.buttons.ButtonViewHolder;
import com.obdaro.android.mln.app.fragment.pushsettings.text.TextData;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.app.interactor.ContentAlertInteractor;
import com.obdaro.android.mln.app.ui.stream.content.article.ArticleStreamData;
import com.obdaro.android.mln.app.ui.stream.content.article.ArticleTeasePresenter;
import com.obdaro.android.mln.app.ui.stream.content.article.ArticleTeaseViewHolder;
import com.obdaro.android.mln.app.ui.stream.content.article.NotificationTeasePresenter;
import com.obdaro.android.mln.app.ui.stream.content.article.NotificationTeaseViewHolder;
import com.obdaro.android.mln.app.ui.stream.content.image.GalleryTeasePresenter;
import com.obdaro.android.mln.app.ui.stream.content.image.GalleryTeaseStreamData;
import com.obdaro.android.mln.app.ui.stream.content.image.GalleryTeaseViewHolder;
import com.obdaro.android.mln.app.ui.stream.data.CategoryTileData;
import com.obdaro.android.mln.app.ui.stream.data.ContentAlertStreamData;
import com.obdaro.android.mln.app.ui.stream.data.FeaturedStreamData;
import com.obdaro.android.mln.app.ui.stream.data.LiveTileStreamData;
import com.obdaro.android.mln.app.ui.stream.data.WeatherStreamData;
import com.obdaro.android.mln.app.ui.stream.gallery.GalleryCellPresenter;
import com.obdaro.android.mln.app.ui.stream.gallery.GalleryCellViewHolder;
import com.obdaro.android.mln.app.ui.stream.gallery.GalleryHeaderCellData;
import com.obdaro.android.mln.app.ui.stream.gallery.GalleryHeaderCellPresenter;
import com.obdaro.android.mln.app.ui.stream.gallery.GalleryHeaderCellViewHolder;
import com.obdaro.android.mln.app.ui.stream.gallery.GalleryImageData;
import com.obdaro.android.mln.app.ui.stream.presenters.CategoryTilePresenter;
import com.obdaro.android.mln.app.ui.stream.presenters.ContentAlertPresenter;
import com.obdaro.android.mln.app.ui.stream.presenters.FeaturedFeedPresenter;
import com.obdaro.android.mln.app.ui.stream.presenters.LiveTilePresenter;
import com.obdaro.android.mln.app.ui.stream.presenters.WeatherStreamPresenter;
import com.obdaro.android.mln.app.ui.stream.pushtopic.DateTopperData;
import com.obdaro.android.mln.app.ui.stream.pushtopic.DateTopperPresenter;
import com.obdaro.android.mln.app.ui.stream.pushtopic.DateTopperViewHolder;
import com.obdaro.android.mln.app.ui.stream.pushtopic.PushTopicData;
import com.obdaro.android.mln.app.ui.stream.pushtopic.PushTopicPresenter;
import com.obdaro.android.mln.app.ui.stream.pushtopic.PushTopicViewHolder;
import com.obdaro.android.mln.app.ui.stream.pushtopic.ScrollableData;
import com.obdaro.android.mln.app.ui.stream.pushtopic.ScrollablePresenter;
import com.obdaro.android.mln.app.ui.stream.pushtopic.ScrollableViewHolder;
import com.obdaro.android.mln.app.ui.stream.subscription.SubscriptionPresenter;
import com.obdaro.android.mln.app.ui.stream.subscription.SubscriptionViewHolder;
import com.obdaro.android.mln.app.ui.stream.video.VideoData;
import com.obdaro.android.mln.app.ui.stream.video.VideoPresenter;
import com.obdaro.android.mln.app.ui.stream.video.VideoViewHolder;
import com.obdaro.android.mln.app.ui.stream.viewholders.CategoryTileViewHolder;
import com.obdaro.android.mln.app.ui.stream.viewholders.ContentAlertViewHolder;
import com.obdaro.android.mln.app.ui.stream.viewholders.FeaturedFeedViewHolder;
import com.obdaro.android.mln.app.ui.stream.viewholders.LiveTileViewHolder;
import com.obdaro.android.mln.app.ui.stream.viewholders.WeatherViewHolder;
import com.obdaro.android.mln.app.ui.weather.stream.items.TutorialPresenter;
import com.obdaro.android.mln.app.ui.weather.stream.items.TutorialStreamData;
import com.obdaro.android.mln.app.ui.weather.stream.items.TutorialViewHolder;
import com.obdaro.android.mln.app.ui.weather.stream.items.WeatherLocationPresenter;
import com.obdaro.android.mln.app.ui.weather.stream.items.WeatherLocationStreamData;
import com.obdaro.android.mln.app.ui.weather.stream.items.WeatherLocationViewHolder;
import com.obdaro.android.mln.app.ui.weather.stream.items.WeatherUnitPresenter;
import com.obdaro.android.mln.app.ui.weather.stream.items.WeatherUnitStreamData;
import com.obdaro.android.mln.app.ui.weather.stream.items.WeatherUnitViewHolder;
import com.obdaro.mlndata.alerts.AppAlertService;
import com.obdaro.mlndata.alerts.ContentAlertService;
import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;

/**
 * Collects the cells a stream can show: for each kind of stream data, the factory of its
 * presenters and the factory of its view holders. The first cell that accepts a data item shows it.
 */
public class StreamExtensionBuilder {
    /**
     * Holds the raw Extension type because its entries carry different type arguments. The list
     * grows in the order the methods are called.
     */
    private final List<StreamAdapter.Extension> extensions = new ArrayList<>();

    /**
     * The type bounds make the view holder's view and presenter types match the presenter
     * factory's, so a mismatched pair fails at compile time instead of when a row is bound.
     */
    private <D extends StreamData, V, P extends ListPresenter<V>, VH extends PresentableViewHolder<V, P>>
    StreamExtensionBuilder add(Class<D> dataType, StreamAdapter.PresenterFactory<D, V, P> presenters,
                               ViewHolderFactory<VH> viewHolders) {
        // Entries are appended and never replaced, so calling the same method twice registers its
        // cells twice.
        extensions.add(new StreamAdapter.Extension<>(dataType, presenters, viewHolders));
        return this;
    }

    /** article teases: full and condensed, for each kind of primary media */
    public StreamExtensionBuilder articleCells() {
        // null comes first and stands for articles with no primary media; every media type
        // follows. Together with the condensed loop this registers 2 × (1 + n) cells, for example
        // 8 when there are three media types.
        final List<MediaItem.MediaType> mediaTypes = new ArrayList<>();
        mediaTypes.add(null);
        mediaTypes.addAll(ImmutableList.copyOf(MediaItem.MediaType.values()));
        // All the full cells are registered before any condensed one, and each pass runs through
        // the media types in the same order.
        for (boolean condensed : new boolean[]{false, true}) {
            for (MediaItem.MediaType mediaType : mediaTypes) {
                add(ArticleStreamData.class, new ArticleTeasePresenter.Factory(condensed, mediaType),
                        new ArticleTeaseViewHolder.Factory(condensed, mediaType));
            }
        }
        return this;
    }

    public StreamExtensionBuilder imageTeaseCells() {
        // Adds one cell per display format, and the same format goes to both factories.
        for (GalleryTeaseStreamData.DisplayFormat format : GalleryTeaseStreamData.DisplayFormat.values()) {
            add(GalleryTeaseStreamData.class, new GalleryTeasePresenter.Factory(format), GalleryTeaseViewHolder.factory(format));
        }
        return this;
    }

    public StreamExtensionBuilder notificationTeaseCell(boolean showSetAlerts, boolean showWeatherAlerts) {
        // Adds another cell for article data. showWeatherAlerts goes to the presenter factory and
        // showSetAlerts goes to the view holder factory.
        return add(ArticleStreamData.class, new NotificationTeasePresenter.Factory(showWeatherAlerts),
                new NotificationTeaseViewHolder.Factory(showSetAlerts));
    }

    public StreamExtensionBuilder dateTopper() {
        return add(DateTopperData.class, new DateTopperPresenter.DateFactory(), new DateTopperViewHolder.Factory());
    }

    public StreamExtensionBuilder textCell() {
        // Text rows reuse the date topper's view holder and pair it with a different presenter
        // factory.
        return add(TextData.class, new DateTopperPresenter.TextFactory(), new DateTopperViewHolder.Factory());
    }

    public StreamExtensionBuilder buttonCell() {
        return add(ButtonData.class, new ButtonPresenter.Factory(), new ButtonViewHolder.Factory());
    }

    public StreamExtensionBuilder pushTopicCard(boolean isCard) {
        // isCard goes only to the view holder, so card and non-card rows share one presenter
        // factory.
        return add(PushTopicData.class, new PushTopicPresenter.Factory(), new PushTopicViewHolder.Factory(isCard));
    }

    public StreamExtensionBuilder scrollableCell() {
        return add(ScrollableData.class, new ScrollablePresenter.Factory(), new ScrollableViewHolder.Factory());
    }

    public StreamExtensionBuilder subscriptionCell(boolean darkMode) {
        // Adds a second cell for push topic data, so a screen that also calls pushTopicCard has
        // two cells for one type.
        return add(PushTopicData.class, new SubscriptionPresenter.Factory(), new SubscriptionViewHolder.Factory(darkMode));
    }

    public StreamExtensionBuilder imageCell() {
        // The image, header and video cells use one shared view-holder factory instance rather
        // than a new one for each call.
        return add(GalleryImageData.class, new GalleryCellPresenter.Factory(), GalleryCellViewHolder.FACTORY);
    }

    public StreamExtensionBuilder headerCell() {
        return add(GalleryHeaderCellData.class, new GalleryHeaderCellPresenter.Factory(), GalleryHeaderCellViewHolder.FACTORY);
    }

    public StreamExtensionBuilder videoCell() {
        return add(VideoData.class, new VideoPresenter.Factory(), VideoViewHolder.getFACTORY());
    }

    public StreamExtensionBuilder categoryTile() {
        return add(CategoryTileData.class, new CategoryTilePresenter.Factory(), new CategoryTileViewHolder.Factory());
    }

    public StreamExtensionBuilder contentAlert(ContentAlertService service, Observable<String> refreshes,
                                               SharedPreferences prefs) {
        // Builds a new interactor on each call, over the given service and preferences. Every
        // presenter made by this factory shares that interactor and the refresh stream.
        return add(ContentAlertStreamData.class,
                new ContentAlertPresenter.Factory(new ContentAlertInteractor.Impl(service, prefs), refreshes),
                new ContentAlertViewHolder.Factory());
    }

    public StreamExtensionBuilder liveTileAlert(AppAlertService service, Observable<String> refreshes) {
        // Every live tile presenter this factory creates shares the same alert service and refresh
        // stream, so one emission reloads every live tile on screen.
        return add(LiveTileStreamData.class, new LiveTilePresenter.Factory(service, refreshes), new LiveTileViewHolder.Factory());
    }

    public StreamExtensionBuilder weatherTile(WeatherModule module,
                                              ChannelManager.Mutable<WeatherContentChannel> weatherManager) {
        // The weather manager passed in here is the mutable kind, unlike the read-only manager
        // weatherLocationList takes.
        return add(WeatherStreamData.class, new WeatherStreamPresenter.Factory(module, weatherManager), WeatherViewHolder.FACTORY);
    }

    public StreamExtensionBuilder featured(ContentRetriever contentRetriever, int articleCount) {
        // The content retriever goes to the presenter and the article count goes to the view
        // holder.
        return add(FeaturedStreamData.class, new FeaturedFeedPresenter.Factory(contentRetriever),
                new FeaturedFeedViewHolder.Factory(articleCount));
    }

    public StreamExtensionBuilder weatherLocationList(WeatherLocationViewHolder.OnSelectedListener presenter,
                                                      ObservableWeatherState state,
                                                      ChannelManager<WeatherContentChannel> weatherManager,
                                                      WeatherService dailyService,
                                                      WeatherUnitPresenter.LocationAdder addLocationHost) {
        // Registers two cells in one call: the location list, whose holder gets the listener and
        // the build's debug flag, and the unit row. Both presenters read the same weather state.
        return add(WeatherLocationStreamData.class, new WeatherLocationPresenter.Factory(state, weatherManager, dailyService),
                new WeatherLocationViewHolder.Factory(presenter, BuildConfig.DEBUG))
                .add(WeatherUnitStreamData.class, new WeatherUnitPresenter.Factory(state, addLocationHost),
                        new WeatherUnitViewHolder.Factory());
    }

    /** the tutorial cells, which answer to the acceptor; none without one */
    public StreamExtensionBuilder tutorials(@Nullable StreamRouter.Acceptor acceptor) {
        // With no acceptor no tutorial cell is added, so tutorial data finds no cell from this
        // builder.
        if (acceptor != null) {
            for (TutorialStreamData tutorial : TutorialStreamData.values()) {
                // Adds one cell per tutorial value, and all of them share the same acceptor.
                add(TutorialStreamData.class, new TutorialPresenter.Factory(tutorial), new TutorialViewHolder.Factory(acceptor));
            }
        }
        return this;
    }

    /** the front page's box ad, of whichever network filled it */
    public StreamExtensionBuilder boxAd() {
        // Adds four cells over three data types. The last network has two cells: the presenter
        // factory made with true is paired with the full-span holder and is registered before the
        // tile one made with false.
        return add(MlnStreamData.Box.class, MlnBoxAdPresenter.FACTORY.INSTANCE, MlnBoxAdViewHolder.FACTORY.INSTANCE)
                .add(DfpAdStreamData.class, DfpBoxAdPresenter.FACTORY.INSTANCE, DfpStreamAdViewHolder.factory(false))
                .add(FacebookStreamData.class, new FacebookStreamAdPresenter.Factory(true), FacebookBoxAdViewHolder.FULL_SPAN_FACTORY)
                .add(FacebookStreamData.class, new FacebookStreamAdPresenter.Factory(false), FacebookBoxAdViewHolder.TILE_FACTORY);
    }

    /** ads placed in a stream; inverted ones for dark streams */
    public StreamExtensionBuilder streamAds(boolean inverted) {
        // For one network this reuses the box ad's presenter factory and passes the inverted flag
        // to the view holder. Every holder here takes the flag, so a dark stream gets inverted
        // cells for all four networks.
        return add(MlnStreamData.Feed.class, MlnFeedAdPresenter.FACTORY.INSTANCE, new MlnFeedAdViewHolder.Factory(inverted))
                .add(DfpAdStreamData.class, DfpBoxAdPresenter.FACTORY.INSTANCE, DfpStreamAdViewHolder.factory(inverted))
                .add(FacebookStreamData.class, new FacebookStreamAdPresenter.Factory(false), FacebookStreamAdViewHolder.factory(inverted))
                .add(NativoStreamData.class, NativoStreamAdPresenter.FACTORY, NativoStreamAdViewHolder.factory(inverted));
    }

    public List<StreamAdapter.Extension> createExtensions() {
        // Returns a copy, so methods called on the builder afterwards do not change a list already
        // handed out.
        return ImmutableList.copyOf(extensions);
    }
}
