/*
 * Builds and maintains the ordered list of stream items shown on the home screen and pushes it to
 * a weakly held View. The list is rebuilt from the current selector style, the filtered
 * categories, the optional native ad, the weather flag and the push-topic scroller, with a content
 * alert placed first and a live tile alert second. Style changes and weather toggles rebuild the
 * list and resend all of it, while alert refreshes and removals update single positions. attach
 * starts push monitoring, so new pushes re-insert missing alerts, and detach ends it.
 */
package com.obdaro.android.mln.app.presenter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obdaro.android.mln.ads.mediation.AdResponse;
import com.obdaro.android.mln.app.interactor.PushNotificationInteractor;
import com.obdaro.android.mln.app.ui.homescreen.SelectorStyle;
import com.obdaro.android.mln.app.ui.homescreen.SelectorStyleType;
import com.obdaro.android.mln.app.ui.stream.data.ContentAlertStreamData;
import com.obdaro.android.mln.app.ui.stream.data.LiveTileStreamData;
import com.obdaro.android.mln.app.ui.stream.pushtopic.PushTopicData;
import com.obdaro.android.mln.app.ui.stream.pushtopic.ScrollableData;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.content.data.PushMessage;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.uri.MlnJumpUri;
import com.obdaro.mlndata.content.uri.MlnNavUri;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.obdaro.mlndata.content.util.Categories;
import com.obdaro.mlndata.content.util.RxDataUtils;
import com.obdaro.mlndata.content.util.Subcategories;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.ixrotor.android.mln.streams.adapter.StreamData;
import com.ixrotor.android.mln.streams.util.StreamDataUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class HomeScreenPresenter implements PushNotificationInteractor.Receiver {
  /**
   * Column count sent to the view, and the row width that fixupFlexibleItems pads toward.
   */
  private static final int MAX_COLUMNS = 2;
  public static final String TAG = "HomeScreenPresenter";
  private static final String LIVE_TILE_ALERT_ID = TAG + ".LIVE_TILE_ALERT_ID";
  private static final String CONTENT_ALERT_ID = TAG + ".CONTENT_ALERT_ID";

  /**
   * Link for the weather tile, taken from the first WEATHER subcategory or else the first RADAR
   * one; it is null when neither exists.
   */
  @Nullable
  private final MlnUri currentWeatherUri;
  private final PushNotificationInteractor pushNotificationInteractor;
  private SelectorStyleType styleType;
  private SelectorStyle style;
  /**
   * Held weakly so the presenter never keeps a detached view alive, which is why every view call
   * checks for null first.
   */
  private WeakReference<View> viewRef = new WeakReference<>(null);
  /**
   * The presenter's copy of what the view shows. Positions passed to insertData and removeData
   * refer to this list, so it must change in step with the view. buildStreamList refills this same
   * list object.
   */
  private final List<StreamData> contentList;
  private boolean showWeather;
  private boolean useWideScreenLayout;
  /**
   * Style used whenever setStyle receives a null or empty name.
   */
  private final SelectorStyleType initialType;
  private ImmutableList<Category> categoryList = ImmutableList.of();
  private final Optional<AdResponse.Stream> frontPageBoxNativeAd;
  private final ContentAlertStreamData contentAlert;
  private final LiveTileStreamData liveTileAlert;

  /**
   * Handed to the stream items so that an item can remove itself through removeData.
   */
  private final StreamData.Remover remover = new StreamData.Remover() {
    @Override
    public void remove(final @NonNull StreamData data) {
      removeData(data);
    }
  };

  public HomeScreenPresenter(final List<Category> categories,
                             final PushNotificationInteractor pushNotificationInteractor,
                             final Optional<AdResponse.Stream> frontPageBoxNativeAd,
                             final boolean showWeather,
                             final @Nullable String styleName,
                             final boolean useWideScreenLayout,
                             final Context context) {
    this.showWeather = showWeather;
    this.pushNotificationInteractor = pushNotificationInteractor;
    this.useWideScreenLayout = useWideScreenLayout;
    this.frontPageBoxNativeAd = frontPageBoxNativeAd;
    contentList = new ArrayList<>();

    currentWeatherUri = getCurrentWeatherUri(categories);
    initialType = SelectorStyleType.parseStyle(styleName);
    setStyle(styleName, context);
    categoryList = parseCategories(categories);
    contentAlert = new ContentAlertStreamData(remover, CONTENT_ALERT_ID, new MlnJumpUri(SubcategoryType.PUSH));
    liveTileAlert = new LiveTileStreamData(remover, LIVE_TILE_ALERT_ID);
    buildStreamList(context);
  }

  public void toggleWeatherVisibility(final Context context) {
    // Rebuilds with the flipped flag and resends the full list; a view that is not attached
    // receives nothing until attach.
    showWeather = !showWeather;
    buildStreamList(context);
    updateViewList();
  }

  public void setStyle(final @Nullable String styleName, final Context context) {
    // A non-empty name must match a SelectorStyleType constant after being upper-cased in
    // Locale.US, so a lower-case name still matches. A name matching no constant makes valueOf
    // throw IllegalArgumentException.
    final SelectorStyleType initialType = Strings.isNullOrEmpty(styleName) ? this.initialType : SelectorStyleType.valueOf(styleName.toUpperCase(Locale.US));

    // Choosing the style that is already active does nothing, so the list and the view stay as
    // they are.
    if (!initialType.equals(styleType)) {
      setStyle(initialType, useWideScreenLayout);
      buildStreamList(context);
      updateViewList();
    }
  }

  public void refreshAlerts() {
    final View view = viewRef.get();
    // Passing the view lets insertAlerts announce each re-inserted alert at its position instead
    // of resending the whole list.
    insertAlerts(view);
    if (view != null) {
      view.refreshAlerts();
    }
  }

  public void removeData(final StreamData data) {
    final int indexOf = contentList.indexOf(data);
    // Fails with IllegalArgumentException when the item is not in the list, for example when it
    // was already removed; matching uses equals.
    Preconditions.checkArgument(indexOf >= 0, "Unable to find StreamData in the current content list");
    contentList.remove(indexOf);
    final View view = viewRef.get();
    if (view != null) {
      view.removeData(indexOf);
    }
  }

  public void detach() {
    viewRef = new WeakReference<>(null);
    // Pairs with monitorAlerts in attach.
    pushNotificationInteractor.endMonitoring();
  }

  public void attach(final View activity) {
    viewRef = new WeakReference<>(activity);

    ImmutableList.Builder<String> builder = ImmutableList.builder();

    // Style names are offered in the enum's declaration order.
    for (SelectorStyleType style : SelectorStyleType.values()) {
      builder.add(style.name());
    }

    activity.setStyles(builder.build());
    activity.setColumns(MAX_COLUMNS);
    // Alerts are restored without view notifications because updateViewList sends the whole list
    // right after.
    insertAlerts(null);
    updateViewList();
    activity.refreshAlerts();
    pushNotificationInteractor.monitorAlerts(this);
  }

  @Override
  public void onNewPush(final PushMessage message) {
    refreshAlerts();
  }

  @Nullable
  private MlnUri getCurrentWeatherUri(final List<Category> categories) {
    final FluentIterable<Subcategory> subcategories = FluentIterable.from(categories)
                                                                    .transformAndConcat(Categories.TO_SUBCATS);
    // A WEATHER match wins, and RADAR is only the fallback when no WEATHER subcategory exists.
    final Subcategory subcategory = subcategories.firstMatch(RxDataUtils.filterAsPredicate(Subcategories.getTypeFilter(SubcategoryType.WEATHER)))
                                                 .or(subcategories.firstMatch(RxDataUtils.filterAsPredicate(Subcategories.getTypeFilter(SubcategoryType.RADAR))))
                                                 .orNull();

    return subcategory != null ? new MlnNavUri(subcategory.getParent().getId(), subcategory.getId()) : null;
  }

  private void insertAlerts(@Nullable final View view) {
    // If the content alert was removed, it goes back to index 0 and pushes any remaining live tile
    // to index 1. If only the live tile is missing, it is inserted at 1, behind the content alert
    // that is still present.
    if (contentList.indexOf(contentAlert) < 0) {
      contentList.add(0, contentAlert);
      if (view != null) {
        view.insertData(0, contentAlert);
      }
    }

    if (contentList.indexOf(liveTileAlert) < 0) {
      contentList.add(1, liveTileAlert);
      if (view != null) {
        view.insertData(1, liveTileAlert);
      }
    }
  }

  private ImmutableList<Category> parseCategories(final List<Category> categories) {
    return FluentIterable.from(categories)
                         .filter(RxDataUtils.filterAsPredicate(Categories.getTypeFilter(1)))
                         .toList();
  }

  private void setStyle(final SelectorStyleType styleType, final boolean useWideScreenLayout) {
    this.styleType = styleType;
    style = SelectorStyleType.createStyleForType(styleType, useWideScreenLayout);
  }

  private void buildStreamList(final Context context) {
    final List<StreamData> streamList = new ArrayList<>();
    final List<PushTopicData> pushTopicList = MobileLocalNews.getPushModule().getTopicList(true);
    // The topic scroller is built only when the push topic list has at least one entry and the
    // stored home-screen scroller preference is on; otherwise the style receives null.
    ScrollableData scrollableData = pushTopicList != null && pushTopicList.size() >= 1 && Persistence.getShouldShowHomeScreenScroller(MobileLocalNews.getSharedPreferences(context)) ? new ScrollableData(pushTopicList) : null;
    streamList.addAll(style.getStreamList(categoryList, scrollableData, frontPageBoxNativeAd, showWeather, currentWeatherUri, remover));

    // Alerts go ahead of the style's items, so the row fix-up below counts them as well.
    streamList.add(0, contentAlert);
    streamList.add(1, liveTileAlert);

    fixupFlexibleItems(streamList);

    // The list is cleared and refilled rather than replaced, so it stays the same list object.
    contentList.clear();
    contentList.addAll(streamList);
  }


  /**
   * Takes a list of StreamData and modifies any flexible items to fill a row, if possible.
   * Returns the indices of the items that were changed.
   */
  private List<Integer> fixupFlexibleItems(final List<StreamData> streamList) {
    // Items that pass the wide filter fill a whole row, so only the remaining items need to pair
    // up into rows of MAX_COLUMNS.
    final int totalWide = FluentIterable.from(streamList).filter(RxDataUtils.filterAsPredicate(StreamDataUtils.WIDE_FILTER)).size();
    int itemCount = streamList.size() - totalWide;
    final ImmutableList.Builder<Integer> fixupIndices = ImmutableList.builder();
    int index = streamList.size() - 1;
    final Iterator<StreamData> iterator = Lists.reverse(streamList).iterator();

    // Walks from the end, toggling flexible items until the narrow count is even or the list runs
    // out. Example: with five narrow items and one wide, itemCount is 5; if the last item is
    // flexible and narrow it becomes wide, itemCount drops to 4, and the loop ends. A flexible
    // wide item that is made narrow raises the count instead.
    while (itemCount % MAX_COLUMNS != 0 && iterator.hasNext()) {
      final StreamData data = iterator.next();

      if (data instanceof StreamData.Flexible) {
        final StreamData.Flexible flexible = (StreamData.Flexible) data;
        if (flexible.isFlexible()) {
          final boolean isWide = flexible.isWide();
          flexible.setWide(!isWide);
          fixupIndices.add(Integer.valueOf(index));
          if (isWide) {
            itemCount++;
          } else {
            itemCount--;
          }
        }
      }
      // Keeps index equal to the original position of the item just read from the reversed
      // iterator.
      index--;
    }

    return fixupIndices.build();
  }

  private void updateViewList() {
    final View view = viewRef.get();
    if (view != null) {
      // Sends a copy so that later edits to contentList do not change the list the view holds.
      view.setData(ImmutableList.copyOf(contentList));
      view.setActiveStyle(styleType.name());
    }
  }

  /**
   * The positions used by insertData and removeData match positions in the presenter's content
   * list.
   */
  public interface View {
    void refreshAlerts();

    void setData(List<StreamData> streamDataList);

    void insertData(int position, StreamData streamData);

    void removeData(int position);

    void setActiveStyle(String style);

    void setColumns(int columns);

    void setStyles(List<String> styles);
  }
}
