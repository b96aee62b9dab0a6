/*
 * Finds the PUSH subcategory through a jump URI and loads its articles. It filters them by
 * subscription when asked and collects them into one sorted list, which is emitted once the
 * content completes. Subscription state is read from the push manager at filtering time, so the
 * result reflects subscriptions as they were when the alerts loaded.
 */
package com.obdaro.mlndata.alerts;

import com.obdaro.mlndata.channels.PushManager;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.data.PushInfo;
import com.obdaro.mlndata.content.uri.MlnJumpUri;
import com.obdaro.mlndata.content.uri.MlnUris;
import com.obdaro.mlndata.content.util.ContentUtils;

import java.util.List;

import rx.Observable;
import rx.functions.Func1;

/**
 * The push alerts of the app's PUSH subcategory, newest first. With subscribedOnly, an alert of a
 * topic or weather channel is kept only while the user is subscribed to that channel.
 */
public class ContentAlertService {
	private final ContentRetriever content;
	private final PushManager pushManager;
	private final boolean subscribedOnly;

	public ContentAlertService(ContentRetriever content, PushManager pushManager, boolean subscribedOnly) {
		this.content = content;
		this.pushManager = pushManager;
		this.subscribedOnly = subscribedOnly;
	}

	public Observable<List<Article>> getAlerts() {
		return Observable.from(MlnUris.getSubcategory(content, new MlnJumpUri(SubcategoryType.PUSH)))
				.flatMap(ContentUtils.getContent(content))
				.filter(new Func1<Article, Boolean>() {
					@Override
					public Boolean call(Article article) {
						// With subscribedOnly false, every article is kept and the push manager is
						// never queried.
						return !subscribedOnly || isSubscribed(article.getPushInfo());
					}
				})
				.toSortedList();
	}

	private boolean isSubscribed(PushInfo pushInfo) {
		// An article without push info is never filtered out.
		if (pushInfo == null) {
			return true;
		}
		switch (pushInfo.getChannelType()) {
			case TOPIC:
				// A main topic counts as subscribed even without a subscription record in the
				// topic manager.
				return PushManager.isMainTopic(pushInfo.getChannelId()) || pushManager.topicManager.isSubscribed(pushInfo.getChannelId());
			case WEATHER:
				return pushManager.weatherManager.isSubscribed(pushInfo.getChannelId());
			default:
				// Channel types other than topic and weather are always kept.
				return true;
		}
	}
}
