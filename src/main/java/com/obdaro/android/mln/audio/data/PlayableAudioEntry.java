/*
 * Holds one playable audio clip as final fields and moves it between Android components as a
 * Parcelable. The first constructor reads the category and subcategory names from a Subcategory,
 * while the second takes the names directly and is the one CREATOR uses to rebuild an entry from a
 * parcel. writeToParcel and createFromParcel must handle the same seven values in the same order.
 */
package com.obdaro.android.mln.audio.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.uri.MlnUri;

public class PlayableAudioEntry implements Parcelable {

    public final String audioUrl;
    public final String imageUrl;
    public final String author;
    @Nullable
    public final String title;
    public final String categoryName;
    public final String subCatName;
    public final MlnUri locationUri;

    /**
     * @param audioUrl    URL to the audio to play. (Required)
     * @param imageUrl    URL to the MediaItem image data to display during playback. (Optional)
     * @param author      The author of the content. (Optional)
     * @param title       The title of the content. (Optional)
     * @param subcategory The subcategory the audio will belong to. (Required)
     * @param locationUri The origin Uri of the audio. (Required)
     */
    public PlayableAudioEntry(String audioUrl,
                              String imageUrl,
                              String author,
                              @Nullable String title,
                              @NonNull Subcategory subcategory,
                              @NonNull MlnUri locationUri) {
        this.audioUrl = audioUrl;
        this.imageUrl = imageUrl;
        this.author = author;
        this.title = title;
        // Only the parent's and the subcategory's names are kept, not the Subcategory itself, so
        // the entry can be written to a parcel as plain strings.
        this.categoryName = subcategory.getParent().getName();
        this.subCatName = subcategory.getName();
        this.locationUri = locationUri;
    }

    /**
     * Constructor for creating PlayableAudioEntry objects without a subcategory object. Used when
     * re-constructing from a parcelable.
     */
    public PlayableAudioEntry(String audioUrl,
                              String imageUrl,
                              String author,
                              @Nullable String title,
                              String catName,
                              String subCatName,
                              MlnUri locationUri) {
        this.audioUrl = audioUrl;
        this.imageUrl = imageUrl;
        this.author = author;
        this.title = title;
        this.categoryName = catName;
        this.subCatName = subCatName;
        this.locationUri = locationUri;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PlayableAudioEntry)) {
            return false;
        }
        PlayableAudioEntry other = (PlayableAudioEntry) o;
        // Only audioUrl, imageUrl and title take part in equality, so two entries that differ only
        // in author, category names or locationUri are equal.
        return (audioUrl == null ? other.audioUrl == null : audioUrl.equals(other.audioUrl)) &
                (imageUrl == null ? other.imageUrl == null : imageUrl.equals(other.imageUrl)) &
                (title == null ? other.title == null : title.equals(other.title));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(audioUrl);
        parcel.writeString(imageUrl);
        parcel.writeString(author);
        parcel.writeString(title);
        parcel.writeString(categoryName);
        parcel.writeString(subCatName);
        // locationUri goes through Java serialization and is cast back to MlnUri in
        // createFromParcel, so any MlnUri stored here must be Serializable at runtime.
        parcel.writeSerializable(locationUri);
    }

    public static final Creator<PlayableAudioEntry> CREATOR = new Creator<PlayableAudioEntry>() {
        @Override
        public PlayableAudioEntry createFromParcel(Parcel parcel) {

            // Reads must follow the exact order of writeToParcel, because every field but the last
            // is a string and a swapped read would silently swap values.
            String audioUrl = parcel.readString();
            String imageUrl = parcel.readString();
            String author = parcel.readString();
            String title = parcel.readString();
            String catName = parcel.readString();
            String subCatName = parcel.readString();
            MlnUri locationUri = (MlnUri) parcel.readSerializable();

            // The name-based constructor is needed here because no Subcategory object survives
            // parceling, only its two stored names.
            return new PlayableAudioEntry(audioUrl, imageUrl, author, title, catName, subCatName, locationUri);
        }

        @Override
        public PlayableAudioEntry[] newArray(int size) {
            return new PlayableAudioEntry[size];
        }
    };
}
