/*
 * Builds topic channels from the content tree. Each subcategory whose push info marks it as a
 * TOPIC channel with a non-null channel id becomes one TopicChannel, and fromContent collects
 * these across all categories. The enum has no constants and only holds static helpers.
 */
package com.obdaro.mlndata.channels.topics;

import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.ChannelType;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.data.PushInfo;
import com.obdaro.mlndata.content.uri.MlnNavUri;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public enum TopicChannels {
	;

	@Nullable
	public static TopicChannel fromSubcategory(Subcategory subcategory) {
		final PushInfo pushInfo = subcategory.getPushInfo();
		if (pushInfo != null) {
			final String channelId = pushInfo.getChannelId();
			// No push info, a non-topic channel type or a null channel id all yield null; the
			// content URI is made from the parent category's id and the subcategory's id.
			if (pushInfo.getChannelType() == ChannelType.TOPIC && channelId != null)
				return new TopicChannel(channelId, subcategory.getName(), subcategory.getDefaultImage(),
										new MlnNavUri(subcategory.getParent().getId(), subcategory.getId()));
		}
		return null;
	}

	public static List<TopicChannel> fromContent(ContentRetriever contentRetriever) {
		final ImmutableList.Builder<TopicChannel> listBuilder = ImmutableList.builder();

		final Iterable<Category> categories = contentRetriever.getCategories();
		for (Category category : categories) {
			for (Subcategory subcategory : category.getSubcategories()) {
				final TopicChannel topicChannel = fromSubcategory(subcategory);
				if (topicChannel != null)
					listBuilder.add(topicChannel);
			}
		}
		// Order follows categories, then subcategories, as the retriever returns them; duplicates
		// are kept and the list is immutable.
		return listBuilder.build();
	}

}
