/*
 * Checks whether a newer version of the app is published. getUpdateStatus reads the update URL
 * from the app settings and fetches it through the network service, parseUpdateInfo reads a JSON
 * list of UpdateData entries to find the latest version, and setStatus compares that with the
 * built-in current version. Any failure along the way yields a default result whose status is
 * UNKNOWN.
 */
package com.obdaro.android.tools.data;

import android.content.Context;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.data.UpdateData;
import com.obdaro.mlndata.network.OkNetwork;
import com.google.common.base.Optional;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.functions.Func1;

public class UpdateUtils {
	public static UpdateVersionInfo getUpdateStatus(final Context context) {
		UpdateVersionInfo result = new UpdateVersionInfo();
		Optional<String> urlOpt = MobileLocalNews.getSettingRetriever()
				.getSettingForKey("APP_UPDATE_URL");
		String url = urlOpt.orNull();
		// A missing or empty setting skips the request and returns url and version as null with
		// status UNKNOWN.
		if (url != null && url.length() > 0) {
			try {
				Observable<UpdateVersionInfo> observable = MobileLocalNews
						.getNetworkService()
						.getUrl(url)
						.compose(OkNetwork.AS_INPUT_STREAM)
						.map(new Func1<InputStream, UpdateVersionInfo>() {
							@Override
							public UpdateVersionInfo call(InputStream inputStream) {
								try {
									final UpdateVersionInfo info = parseUpdateInfo(context,
											inputStream);
									inputStream.close();
									return info;
								} catch (IOException e) {
									throw new RuntimeException(
											"Failed to parse Update Information", e);
								}
							}
						});
				// Blocks the calling thread until the first parsed result arrives; an error or
				// empty response is swallowed and the default result is returned.
				result = observable.toBlocking().first();
			} catch (Throwable e) {
			}

		}
		return result;
	}

	private static UpdateVersionInfo parseUpdateInfo(Context c,
			InputStream stream) throws JsonParseException, IOException {
		UpdateVersionInfo info = new UpdateVersionInfo();

		String version = null;

		try {
			Type collectionType = new TypeToken<ArrayList<UpdateData>>() {
			}.getType();
			List<UpdateData> results = DataUtils.gson().fromJson(
					new InputStreamReader(stream), collectionType);
			if (results != null && !results.isEmpty())
				for (UpdateData result : results) {
					// Only entries with market id "1" count, and the last such entry wins; any
					// parse error leaves version null.
					if (result.getMarketId().equals("1"))
						version = result.getLatestVersion();
				}
		} catch (Exception e) {
		}

		info.url = "https://play.google.com/store/apps/details?id=com.belo.id3034";
		info.version = version;

		if (version != null && version.length() > 0)
			info.status = setStatus("4.32.0.4", version);

		return info;
	}

	// Compares dotted version strings component by component
	private static UpdateStatus setStatus(String current, String latest) {
		if (current.equals(latest))
			return UpdateStatus.UP_TO_DATE;

		UpdateStatus status = null;

		String[] latestVersion = latest.split("\\.");
		String[] currentVersion = current.split("\\.");

		for (int ii = 0; ii < latestVersion.length; ++ii) {
			if (ii > currentVersion.length - 1) {
				status = UpdateStatus.UPDATE_AVAILABLE;
				break;
			} else {
				String sl = latestVersion[ii];
				String sc = currentVersion[ii];

				try {
					int il = Integer.parseInt(sl);
					int ic = Integer.parseInt(sc);

					if (il > ic) {
						status = UpdateStatus.UPDATE_AVAILABLE;
						break;
					} else if (il < ic) {
						status = UpdateStatus.UP_TO_DATE;
						break;
					}
				} catch (Exception e) {
					status = UpdateStatus.UNKNOWN;
					break;
				}
			}
		}
		if (status == null)
			status = UpdateStatus.UP_TO_DATE;

		return status;
	}

	public static class UpdateVersionInfo {
		public String url;
		public String version;
		public UpdateStatus status = UpdateStatus.UNKNOWN;
	}

	public enum UpdateStatus {
		UPDATE_AVAILABLE, UP_TO_DATE, UNKNOWN
	}
}
