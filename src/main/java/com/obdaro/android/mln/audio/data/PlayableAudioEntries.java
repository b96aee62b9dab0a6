package com.obdaro.android.mln.audio.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.impl.MediaEntry;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.obdaro.mlndata.content.uri.MlnNavUri;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.LinkedList;
import java.util.List;

import timber.log.Timber;

/**
 * Utility class for parsing our network representations in mln-data into {@link PlayableAudioEntry}
 * objects.
 */
public class PlayableAudioEntries {

    /**
     * Parse audio data from a list of MediaItem objects into PlayableAudioEntry objects. Audio streams
     * are collected until an image (or the end of the list) is reached; every collected stream then
     * becomes one entry sharing that optional artwork image, title, and author.
     *
     * @param containingSubcategory The content subcategory that the entries should be associated with.
     * @param articleId             The identifier used for the location uri of the entries.
     * @param articleTitle          The title of the article that the audio comes from.
     *                              This will serve as the title of our dashboard static data when non-stream data is missing.
     * @param articleAuthor         The author of the article which the audio comes from. This will be our
     *                              audio stream's "album" entry when non-stream data is missing.
     * @param mediaItems            Each individual node of common audio elements (like image and stream urls)
     * @return List of playable audio
     */
    @NonNull
    public static List<PlayableAudioEntry> parseFromMediaItems(@NonNull Subcategory containingSubcategory,
                                                               @NonNull String articleId,
                                                               @Nullable String articleTitle,
                                                               @Nullable String articleAuthor,
                                                               @NonNull List<MediaItem> mediaItems) {

        // The list is immutable, so callers cannot append to the returned entries.
        ImmutableList.Builder<PlayableAudioEntry> entriesBuilder = ImmutableList.builder();

        LinkedList<String> audioStreams = new LinkedList<>();
        MlnNavUri locationUri = new MlnNavUri(
                containingSubcategory.getParent().getId(),
                containingSubcategory.getId(), articleId);
        String imageUrl = null;
        final String defaultTitle = articleTitle;
        // i walks the media items; index counts emitted entries across all groups, so title
        // suffixes keep rising from group to group.
        for (int i = 0, index = 0; i < mediaItems.size(); i++) {
            MediaItem item = mediaItems.get(i);
            MediaEntry entry = item.getEntry();

            // Items without an entry are skipped before the flush check, so a trailing null entry
            // means streams collected before it are never emitted.
            if (null == entry) {
                continue;
            }

            switch (item.getType()) {
                case IMAGE:
                    // If image is null, we'll move to the next MEDIA_ITEMS node in the list.
                    imageUrl = entry.getUrl();

                    break;
                case AUDIO:
                    audioStreams.add(entry.getUrl());
                    break;
                default:
                    Timber.w("Ignoring %s MediaType while parsing out audio playables", item.getType());
            }

            // Keep collecting streams until an image is known; the last item flushes regardless,
            // with imageUrl possibly still null.
            if ((Strings.isNullOrEmpty(imageUrl)) && i + 1 < mediaItems.size()) {
                continue;
            }

            // We have an image or reached the last node: emit an entry for every collected stream.
            for (String stream : audioStreams) {

                // The first entry keeps the plain title; later ones get a suffix, e.g. "News",
                // "News_1", "News_2". A null title stays null.
                if (articleTitle != null && index > 0) {
                    articleTitle = defaultTitle + "_" + Integer.toString(index);
                }
                entriesBuilder.add(new PlayableAudioEntry(
                        stream,
                        imageUrl,
                        articleAuthor,
                        articleTitle,
                        containingSubcategory,
                        locationUri));
                index++;
            }
            // Clearing here means each stream is emitted once; imageUrl is not reset, so later
            // groups reuse the previous image until a new one appears.
            audioStreams.clear();
        }

        return entriesBuilder.build();
    }
}
