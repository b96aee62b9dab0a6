/*
 * Fetches a server-side ordering of topic ids for one app. Impl checks the app id and builds the
 * feed URL once, at construction. getOrdering then downloads that URL, parses a JSON array of
 * objects and returns their non-null ids in array order. from() builds an Impl from two settings
 * and returns null when either is absent.
 */
package com.obdaro.mlndata.channels.topics;

import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.network.util.OkUtil;
import com.google.common.collect.ImmutableList;
import com.google.common.io.Closeables;
import com.google.common.reflect.TypeToken;
import com.google.gson.annotations.Expose;

import java.io.Reader;
import java.lang.reflect.Type;
import java.util.List;

import okhttp3.HttpUrl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import rx.Single;
import rx.functions.Func1;

public interface TopicOrderingService {
	Single<List<String>> getOrdering();

	class Impl implements TopicOrderingService {

		private static final Func1<Reader, List<String>> TO_RESULT_LIST = new Func1<Reader, List<String>>() {
			@Override
			public List<String> call(Reader reader) {
				final List<OrderingData> resultList;
				try {
					// The reader is closed in the finally block even if parsing throws; an empty
					// body makes Gson return null, which ends up as an empty list.
					resultList = OkUtil.gson().fromJson(reader, OrderingData.LIST_TYPE);
				} finally {
					Closeables.closeQuietly(reader);
				}
				final ImmutableList.Builder<String> builder = ImmutableList.builder();
				if (resultList != null) {
					for (OrderingData orderingData : resultList) {
						if (orderingData.id != null) {
							builder.add(orderingData.id);
						}
					}
				}
				return builder.build();
			}
		};
		
		@NotNull
		private final OkNetwork network;
		@NotNull
		private final HttpUrl serviceUrl;

		public Impl(@NotNull OkNetwork okNetwork, @NotNull String orderDomain, @NotNull String appId) {
			network = okNetwork;
			// Accepted ids are four characters that parse to an integer above 1000, in effect 1001
			// to 9999: "1000" and "0999" fail the range check, "12a4" fails parsing and "123"
			// fails the length check.
			if (appId.length() != 4) {
				throw new IllegalArgumentException("AppId should be 4 digits " + appId);
			}

			final int intAppId;
			try {
				intAppId = Integer.parseInt(appId);

			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("AppId isn't a valid number " + appId);
			}

			if (intAppId <= 1000) {
				throw new IllegalArgumentException("AppId must be greater than 1000 " + appId);
			}

			// The path is feeds/app_<appId>/push-audience/order.json on the configured domain over
			// https; for appId 1234 the second segment is app_1234, and addPathSegments splits the
			// last part at its slash.
			serviceUrl = new HttpUrl.Builder().scheme("https")
					.host(orderDomain)
					.addPathSegment("feeds")
					.addPathSegment("app_" + appId)
					.addPathSegments("push-audience/order.json")
					.build();
		}

		@Nullable
		public static TopicOrderingService from(@NotNull OkNetwork okNetwork, @NotNull SettingRetriever settingRetriever) {
			// The config is parsed from the JSON string stored under PUSH_AUDIENCE_CONFIG_OBJECT;
			// an invalid app id still throws from the Impl constructor instead of yielding null.
			AudienceConfig config = settingRetriever.getSettingForKey("PUSH_AUDIENCE_CONFIG_OBJECT", OkUtil.<AudienceConfig>mapJsonFromString(AudienceConfig.class)).orNull();
			String appId = settingRetriever.getSettingForKey("id").orNull();
			return config != null && appId != null ? new TopicOrderingService.Impl(okNetwork, config.orderDomain, appId) : null;
		}

		@Override
		public Single<List<String>> getOrdering() {
			return network.getUrl(serviceUrl.toString())
					.compose(OkNetwork.AS_READER)
					.map(TO_RESULT_LIST)
					.toSingle();
		}

		private static class OrderingData {
			static final Type LIST_TYPE = new TypeToken<List<OrderingData>>() {
			}.getType();

			@Expose @Nullable public String id;
			@Expose @Nullable public int subscriptionCount;
		}

		public static class AudienceConfig {
			@Expose public String orderDomain;
		}
	}
}
