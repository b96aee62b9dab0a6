package com.obdaro.mlndata.content.uri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.impl.ClickAction;
import com.obdaro.mlndata.content.impl.MediaItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MlnUrisTest {
	@Test
	public void parsesNavigationLinks() {
		// The segment IMAGE parses to a TypeFilter, while the digits 2 below give OrderFilter(2).
		MlnUri uri = MlnUris.parseUri("mln://local/nav/news/local/guid-1/IMAGE");
		assertEquals(new MlnNavUri("news", "local", "guid-1", new MediaFilter.TypeFilter(MediaItem.MediaType.IMAGE)), uri);
		// asStringUrl gives back the exact string that was parsed.
		assertEquals("mln://local/nav/news/local/guid-1/IMAGE", uri.asStringUrl());
		assertEquals(new MlnNavUri("news", "local", "guid-1", new MediaFilter.OrderFilter(2)),
				MlnUris.parseUri("mln://local/nav/news/local/guid-1/2"));
		// taps that open different links are different actions
		assertNotEquals(new ClickAction(uri, ClickAction.ScreenType.IMAGE_VIEWER),
				new ClickAction(MlnUris.parseUri("mln://local/nav/news/local/guid-2/IMAGE"), ClickAction.ScreenType.IMAGE_VIEWER));
	}

	@Test
	public void parsesJumpLinks() {
		MlnUri uri = MlnUris.parseUri("mln://local/jump/subcategoryType/push/article/guid-2");
		assertEquals(new MlnJumpUri(SubcategoryType.PUSH, "guid-2", null), uri);
		assertEquals("mln://local/jump/subcategoryType/push/article/guid-2", uri.asStringUrl());
	}

	@Test
	public void rejectsMalformedLinks() {
		// These are refused in turn: another scheme, an unknown action, and a jump keyed by
		// anything but subcategoryType. A subcategoryType jump with no article still parses.
		assertFalse(MlnUris.tryParseUri("http://local/nav/news").isPresent());
		assertFalse(MlnUris.tryParseUri("mln://local/open/news").isPresent());
		assertFalse(MlnUris.tryParseUri("mln://local/jump/category/news").isPresent());
		assertTrue(MlnUris.tryParseUri("mln://local/jump/subcategoryType/news").isPresent());
	}
}
