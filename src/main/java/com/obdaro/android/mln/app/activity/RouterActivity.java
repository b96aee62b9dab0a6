/*
 * Builds and handles the intent that notifications use to open the app. IntentBuilder collects
 * extras into one Bundle, starting with a timestamp, and createIntent copies them into an intent
 * for this activity. onCreate reads those extras back, or parses a link from the intent data. It
 * may clear the selected app id and records an internal event. Then it starts the home screen
 * alone, the home screen with content on top, or nothing. It finishes itself on every path, so it
 * never stays in the back stack.
 */
package com.obdaro.android.mln.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.data.PushType;
import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.mlndata.content.impl.ClickAction;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.obdaro.mlndata.content.uri.MlnUris;
import com.google.common.collect.ImmutableList;

import timber.log.Timber;

/**
 * Opens the app from a notification (a push alert or the audio player): the content the
 * notification points at on top of the home screen, or just the app as it was left.
 */
public class RouterActivity extends Activity {
    private static final String TAG = RouterActivity.class.getSimpleName();
    /**
     * The keys are prefixed with the class's simple name so they do not clash with other extras on
     * the same intent.
     */
    private static final String EXTRA_TIMESTAMP = TAG + ".EXTRA_TIMESTAMP";
    private static final String EXTRA_URI = TAG + ".EXTRA_URI";
    private static final String EXTRA_TITLE = TAG + ".EXTRA_TITLE";
    private static final String EXTRA_AUDIENCE = TAG + ".EXTRA_AUDIENCE";
    private static final String EXTRA_PUSH_TYPE = TAG + ".EXTRA_PUSH_TYPE";
    private static final String EXTRA_CROSS_SUB_ID = TAG + ".EXTRA_CROSS_SUB_ID";
    private static final String EXTRA_SCREEN_TYPE = TAG + ".EXTRA_SCREEN_TYPE";
    private static final String EXTRA_CONTENT_URI = TAG + ".EXTRA_CONTENT_URI";
    private static final String EXTRA_PUSH_ID = TAG + ".EXTRA_PUSH_ID";
    private static final String EXTRA_RESET_APP_ID = TAG + ".EXTRA_RESET_APP_ID";
    private static final String EXTRA_FROM_GROUP_PUSH = TAG + ".EXTRA_FROM_GROUP_PUSH";
    private static final String EXTRA_RESUME_APP = TAG + ".EXTRA_RESUME_APP";

    /**
     * Each setter writes into the same Bundle and returns the builder, so calls can be chained; a
     * later call for the same key overwrites the earlier value.
     */
    public static class IntentBuilder {
        private final Bundle extras = new Bundle();

        public IntentBuilder(long timestamp) {
            extras.putLong(EXTRA_TIMESTAMP, timestamp);
        }

        public IntentBuilder setUri(MlnUri uri, @Nullable String title, @Nullable String audience,
                                    @Nullable PushType pushType, @Nullable String crossSubId,
                                    @Nullable ClickAction clickAction) {
            // A null title, audience, push type or cross-sub id is stored as a null value;
            // Bundle.getString(key, default) returns the default for such nulls as well as for
            // missing keys.
            extras.putSerializable(EXTRA_URI, uri);
            extras.putString(EXTRA_TITLE, title);
            extras.putString(EXTRA_AUDIENCE, audience);
            extras.putSerializable(EXTRA_PUSH_TYPE, pushType);
            extras.putString(EXTRA_CROSS_SUB_ID, crossSubId);
            // Without a click action no screen type is stored, so onCreate opens the uri itself
            // rather than a specific screen.
            if (clickAction != null) {
                extras.putSerializable(EXTRA_SCREEN_TYPE, clickAction.getScreenType());
                extras.putSerializable(EXTRA_CONTENT_URI, clickAction.getContentUri());
            }
            return this;
        }

        public IntentBuilder setPushId(MlnUri uri, long timestamp) {
            // Identifies one delivery, not just the content: the same uri pushed at timestamp 1500
            // gives the uri string followed by "@1500", and at another timestamp gives a different
            // id.
            extras.putString(EXTRA_PUSH_ID, uri.asStringUrl() + "@" + timestamp);
            return this;
        }

        public IntentBuilder resetAppId(boolean resetAppId) {
            extras.putBoolean(EXTRA_RESET_APP_ID, resetAppId);
            return this;
        }

        public IntentBuilder setOpenFromGroupPush(boolean fromGroupPush) {
            extras.putBoolean(EXTRA_FROM_GROUP_PUSH, fromGroupPush);
            return this;
        }

        public IntentBuilder resumeApp(boolean resumeApp) {
            extras.putBoolean(EXTRA_RESUME_APP, resumeApp);
            return this;
        }

        public Intent createIntent(Context context) {
            // NEW_TASK lets the intent be started from a context that is not an activity.
            return new Intent(context, RouterActivity.class)
                    .putExtras(extras)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getExtras returns null when the intent carries no extras, as with a bare link; an empty
        // Bundle keeps the reads below free of null checks, and they return false, null or their
        // defaults.
        final Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        // A link (mln://...) opened from outside carries its uri as the intent's data.
        final MlnUri uri = extras.containsKey(EXTRA_URI) ? (MlnUri) extras.getSerializable(EXTRA_URI)
                : MlnUris.tryParseUri(getIntent().getDataString()).orNull();
        // Null unless setUri was given a click action.
        final ClickAction.ScreenType screenType = (ClickAction.ScreenType) extras.getSerializable(EXTRA_SCREEN_TYPE);

        if (extras.getBoolean(EXTRA_RESET_APP_ID)) {
            // A push is for the build's own app, so a tester looking at another app goes back.
            MobileLocalNews.getInstance(this).setAppId(null);
        }

        final MLNSession session = MLNSession.getExistingInstance(this);
        // The push id and title default to empty strings so the event text never contains "null"
        // for values that were not set.
        session.recordEvent(session.getEventFactory().createInternalEvent(TAG,
                "Opened from notification " + extras.getString(EXTRA_PUSH_ID, "") + " " + extras.getString(EXTRA_TITLE, "")));

        // CLEAR_TASK together with NEW_TASK removes whatever screens the task held, so the home
        // screen becomes the new root.
        final Intent home = HomeScreenActivity.newIntent(this)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (uri == null) {
            // Resumes only when asked and when this activity is not the task root, meaning other
            // app screens lie below it; as the root there is nothing to return to, so the home
            // screen starts instead.
            if (extras.getBoolean(EXTRA_RESUME_APP) && !isTaskRoot()) {
                Timber.d("Resuming the app where it was left");
            } else {
                startActivity(home);
            }
        } else {
            // A screen type opens that screen directly, with the stored content uri as its
            // argument; otherwise the uri alone decides which screen opens.
            final Intent content = screenType != null
                    ? MlnUriIntents.forScreen(this, screenType, (MlnUri) extras.getSerializable(EXTRA_CONTENT_URI))
                    : MlnUriIntents.forUri(this, uri);
            // Home comes first in the list, so backing out of the content lands on the home
            // screen.
            MlnUriIntents.launchIntents(this, ImmutableList.of(home, content));
        }
        finish();
    }
}
