/*
 * Forwards app events and activity lifecycle to the Adobe Mobile SDK, attaching a shared map of
 * base context data. Both attach and startSession run setup, which sets the SDK context and
 * rebuilds that map from the station name. Pause and resume stop and restart lifecycle collection.
 */
package com.obdaro.android.mln.session.adobe.analytics;

import android.app.Activity;
import android.content.Context;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.obdaro.android.mln.session.ReadableSessionInfo;
import com.obdaro.android.mln.session.events.BaseEventRecorder;
import com.obdaro.android.mln.session.events.Event;
import com.google.common.collect.ImmutableMap;

import java.util.Locale;
import java.util.Map;

public class AdobeAnalyticsRecorder extends BaseEventRecorder {
  /**
   * Starts empty, so lifecycle data collected before attach or startSession carries no base
   * values.
   */
  private Map<String, Object> baseContextData = ImmutableMap.of();

  @Override
  public void attach(Context context, String stationSlug, String stationName) {
    setup(context, stationName, false);
  }

  @Override
  public void onActivityPaused(Activity activity) {
    super.onActivityPaused(activity);
    Config.pauseCollectingLifecycleData();
  }

  @Override
  public void onActivityResumed(Activity activity) {
    super.onActivityResumed(activity);
    Config.collectLifecycleData(activity, baseContextData);
  }

  @Override
  public void onEvent(Event event) {
    if (event instanceof AdobeAction) {
      AdobeAction aEvent = (AdobeAction) event;
      // The two checks are independent, so an event that implements both interfaces is tracked
      // both as an action and as a state.
      Analytics.trackAction(aEvent.getActionName(), aEvent.getContextData(baseContextData));
    }

    if (event instanceof AdobeState) {
      AdobeState sEvent = (AdobeState) event;
      Analytics.trackState(sEvent.getStateName(), sEvent.getContextData(baseContextData));
    }
  }

  private void setup(final Context context, final String stationName, boolean startSession) {
    Config.setContext(context.getApplicationContext());
    // Lowercases the name and removes its spaces, so a station named "News 4 Now" becomes
    // "news4now" in the market name.
    String stationShort = stationName.toLowerCase(Locale.US).replace(" ", "");
    baseContextData = ImmutableMap.<String, Object>builder()
        .put("gnt.ProductName", "bcstnewsandroidphone")
        .put("gnt.MarketName", "gpapermobilebcst" + stationShort)
        .build();
  }

  @Override
  public void startSession(Context context, String stationSlug, String stationName, ReadableSessionInfo sessionInfo) {
    setup(context, stationName, true);
  }
}
