package com.obdaro.mlndata.alerts;

import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.network.util.OkUtil;
import com.google.common.base.Strings;
import com.google.gson.annotations.Expose;

import org.jetbrains.annotations.Nullable;

import rx.Observable;
import rx.functions.Func1;

/**
 * The app's live tile: an announcement that the app's LIVE_TILE_URL serves as
 * {"id", "title", "text", "url"}. Without a url, or when the document has no title, there is none.
 */
public class AppAlertService {
	private final OkNetwork network;
	@Nullable
	private final String alertUrl;

	public AppAlertService(OkNetwork network, @Nullable String alertUrl) {
		this.network = network;
		this.alertUrl = alertUrl;
	}

	/**
	 * Emits the current alert, or completes empty when there is none.
	 */
	public Observable<AppAlert> getAlert() {
		// With no url configured, this completes at once without making a request.
		if (Strings.isNullOrEmpty(alertUrl)) {
			return Observable.empty();
		}
		return network.getUrl(alertUrl)
				.compose(OkUtil.responseAsType(AppAlert.class))
				.filter(new Func1<AppAlert, Boolean>() {
					@Override
					public Boolean call(AppAlert alert) {
						// An alert without a title is dropped, so an empty document means there is
						// no alert.
						return alert != null && !Strings.isNullOrEmpty(alert.title);
					}
				});
	}

	public static class AppAlert {
		@Expose
		private String id;
		@Expose
		private String title;
		@Expose
		@Nullable
		private String text;
		@Expose
		@Nullable
		private String url;

		/**
		 * Not checked when the alert is read, so it may be null.
		 */
		public String getId() {
			return id;
		}

		public String getTitle() {
			return title;
		}

		@Nullable
		public String getText() {
			return text;
		}

		/** an mln:// link or a web page, null when the tile opens nothing */
		@Nullable
		public String getUrl() {
			return url;
		}
	}
}
