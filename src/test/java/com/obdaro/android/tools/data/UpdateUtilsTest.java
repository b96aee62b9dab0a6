/*
 * Checks that an update list the backend serves in unreadable form leads getUpdateStatus to report
 * UNKNOWN with no version.
 */
package com.obdaro.android.tools.data;

import static org.junit.Assert.assertEquals;

import com.obdaro.android.mln.application.MobileLocalNews;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.backend.BackendRule;

@RunWith(RobolectricTestRunner.class)
public class UpdateUtilsTest {
	@Rule
	public BackendRule server = new BackendRule();

	@Test
	public void anUpdateListThatCantBeReadOffersNoUpdate() {
		MobileLocalNews app = (MobileLocalNews) RuntimeEnvironment.getApplication();
		app.setAppId("3034");
		// The app id is set and the settings load is blocked on, so the app content is in place
		// before the update status is requested.
		app.setAppContent(app.updateAppSettings().toBlocking().first());
		server.backend.serve("/content-api.example/3034/update.json", "not a list".getBytes());
		UpdateUtils.UpdateVersionInfo info = UpdateUtils.getUpdateStatus(app);
		assertEquals(null, info.version);
		assertEquals(UpdateUtils.UpdateStatus.UNKNOWN, info.status);
	}
}
