/*
 * Loads an app's ContentWarden from the backend through Content and checks its settings, the
 * filtered category tree, one feed's articles and the two ways that loading fails. content builds
 * a Content on the rule's network for the Android app type with the given app id, and
 * getWardenObservable then gives the warden for that app.
 */
package com.obdaro.mlndata.content.warden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixrotor.android.mln.content.Content;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.obdaro.mlndata.network.OkNetworkException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.backend.BackendRule;

@RunWith(RobolectricTestRunner.class)
public class ContentWardenTest {
	@Rule
	public final BackendRule server = new BackendRule();

	private Content content(String appId) {
		Content content = new Content(server.network(), ContentWarden.AppType.ANDROID);
		content.setAppId(appId);
		return content;
	}

	@Test
	public void loadsSettingsAndFilteredCategoriesOfAnApp() {
		ContentWarden warden = content("3034").getWardenObservable().toBlocking().first();

		assertEquals("Local News", warden.getSettingForKey("name").get());
		// getSettingForKey returns an Optional, and a key whose value is empty gives an absent
		// one.
		assertFalse("empty values are dropped", warden.getSettingForKey("empty").isPresent());
		List<String> subcategories = new ArrayList<>();
		for (Category category : warden.getCategories()) {
			for (Subcategory subcategory : category.getSubcategories()) {
				// Each kept subcategory is recorded as category/subcategory, so order and
				// filtering are checked together in one string.
				subcategories.add(category.getId() + "/" + subcategory.getId());
			}
		}
		// dead, empty, unknown-type and other-device subcategories are dropped, and so is a category left empty
		assertEquals("[news/local, news/photos, news/videos, news/radio, news/schools, news/traffic, news/live, weather/forecast, weather/radar, alerts/push]", subcategories.toString());
		// Index 3 of the first category is news/radio in the list above.
		assertEquals(SubcategoryType.AUDIO_STREAM, warden.getCategories().get(0).getSubcategories().get(3).getSubcategoryType());
	}

	@Test
	public void loadsAFeedAsArticlesWithMedia() {
		ContentWarden warden = content("3034").getWardenObservable().toBlocking().first();
		// The first subcategory of the first category, news/local.
		Subcategory local = warden.getCategories().get(0).getSubcategories().get(0);

		List<Article> articles = warden.getContent(local).toList().toBlocking().first();

		// the item without a guid is skipped; newest first
		assertEquals(4, articles.size());
		assertEquals("a2", articles.get(0).getGuid());
		assertEquals(Article.Style.WARNING, articles.get(0).getStyle());
		assertEquals(MediaItem.MediaType.VIDEO, articles.get(0).getPrimaryMediaType());
		// The duration is read from the first video media entry of the newest article.
		assertEquals(Integer.valueOf(42), articles.get(0).getMedia(MediaItem.MediaType.VIDEO).get(0).getEntry().getDuration());
		assertFalse(articles.get(0).getAllowFooterAd());
		assertEquals("https://content-api.example/3034/images/park.png", articles.get(1).getThumbnailImage());
		// Passing the same list back counts as nothing newer, so the result emits nothing.
		assertTrue(warden.getContentIfNewer(local, articles).isEmpty().toBlocking().first());
	}

	@Test
	public void failsWhenTheBackendIsDownOrTheAppHasNoCategories() {
		try {
			// App 9999 has no categories to load, which surfaces as an IllegalStateException.
			content("9999").getWardenObservable().toBlocking().first();
			fail();
		} catch (IllegalStateException e) {
			assertTrue(e.getMessage().contains("no categories"));
		}
		// With the backend stopped, the failure arrives wrapped; the loop walks the cause chain
		// until it meets an OkNetworkException or runs out.
		server.backend.stop();
		try {
			content("3034").getWardenObservable().toBlocking().first();
			fail();
		} catch (RuntimeException e) {
			Throwable cause = e;
			while (cause != null && !(cause instanceof OkNetworkException)) {
				cause = cause.getCause();
			}
			assertTrue(String.valueOf(e), cause != null);
		}
	}
}
