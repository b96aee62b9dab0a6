/*
 * Shows one featured section of a stream by loading articles through a FeedInteractor, storing the
 * results in a FeaturedStreamData and pushing them to a view that is held only by a weak
 * reference. prepare completes at once when a header and at least one story are already stored.
 * Otherwise it keeps the listener and asks the interactor for content, and the interactor answers
 * through onContentRetrieved or onNoContent. Each of those callbacks stores its result, fires and
 * clears the pending listener, and refreshes the view if one is still attached. detach drops the
 * view and cancels loading, and the nested Factory builds one presenter with its own interactor
 * per data item.
 */
package com.obdaro.android.mln.app.ui.stream.presenters;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obdaro.android.mln.app.interactor.FeedInteractor;
import com.obdaro.android.mln.app.ui.stream.data.FeaturedStreamData;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.obdaro.mlndata.content.uri.MlnWrappedUri;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.ixrotor.android.mln.streams.adapter.ListPresenter;
import com.ixrotor.android.mln.streams.adapter.StreamAdapter;
import com.ixrotor.android.mln.streams.adapter.preparable.Preparable;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

public class FeaturedFeedPresenter implements ListPresenter<FeaturedFeedPresenter.View>,
  Preparable, FeedInteractor.Receiver {

  /**
   * Holds the header and story list, so attachView can show earlier results again without a new
   * request.
   */
  private final FeaturedStreamData streamData;
  private final FeedInteractor interactor;

  private @Nullable Preparable.PrepListener prepListener;
  /**
   * Starts as an empty reference rather than null, so every get() before attachView simply returns
   * null and view calls are skipped.
   */
  private WeakReference<View> viewRef = new WeakReference<>(null);

  public interface View {

    void setSectionName(String sectionName);

    void setHeader(FeaturedStreamData.Header header);

    void setStories(List<FeaturedStreamData.Story> storyList);

    void openCategory(Category category, MlnUri mlnUri);

    void openArticle(MlnUri mlnUri);
  }

  public FeaturedFeedPresenter(FeaturedStreamData streamData, FeedInteractor interactor) {
    this.streamData = streamData;
    this.interactor = interactor;
    // Fills in a placeholder header built from the stream's own uri, title and thumbnail, so the
    // view has something to show before content arrives.
    if (streamData.getHeader() == null) streamData.setHeader(createHeader(null));
  }

  public void openHeader() {
    View view = viewRef.get();
    if (view != null) {
      FeaturedStreamData.Header header = streamData.getHeader();
      // Without a stored header, tapping the header behaves like tapping the tile and opens the
      // whole category.
      if (header == null) openTile();
      else view.openArticle(header.uri);
    }
  }

  public void openTile() {
    View view = viewRef.get();
    if (view != null) view.openCategory(streamData.getBaseCategory(), streamData.getUri());
  }

  public void openArticle(int position) {
    List<FeaturedStreamData.Story> storyList = streamData.getStoryList();
    // When no stories are stored, position is ignored and the stream's own uri is opened.
    // Otherwise position must be a valid index into the story list, since get throws on anything
    // out of range.
    MlnUri uri = storyList.isEmpty() ? streamData.getUri() : storyList.get(position).uri;
    View view = viewRef.get();
    if (view != null) view.openArticle(uri);
  }

  @Override public void prepare(@NonNull PrepListener listener) {
    if (streamData.getHeader() != null && !streamData.getStoryList().isEmpty()) {
      listener.onPrepComplete();
    } else {
      // Only one pending listener is kept; a second prepare before the callback replaces the
      // first.
      this.prepListener = listener;
      interactor.getContent(streamData.getProvider(), this);
    }
  }

  @Override public void cancelPrepare() {
    interactor.cancel();
  }

  /**
   * Each article becomes a Story whose uri wraps the stream uri plus the article guid. Stories
   * whose image url is null or empty are dropped. For example, with 4 articles of which 3 have
   * images, the first of those 3 becomes the header and the other 2 become the list. With none,
   * the header is left unchanged and the list is empty.
   */
  @Override public void onContentRetrieved(List<Article> articleList) {
    // keep only stories that have an image; the first of them becomes the header
    List<FeaturedStreamData.Story> storyList = FluentIterable.from(articleList)
      .transform(new Function<Article, FeaturedStreamData.Story>() {
        @Override public FeaturedStreamData.Story apply(Article article) {
          MlnWrappedUri storyUri = MlnWrappedUri.from(streamData.getUri())
            .withArticle(article.getGuid())
            .build();
          return new FeaturedStreamData.Story(
            article.getTitle(),
            storyUri,
            article.getSummary(),
            article.getThumbnailImage()
            );
        }
      })
      .filter(new Predicate<FeaturedStreamData.Story>() {
        @Override public boolean apply(FeaturedStreamData.Story story) {
          return !Strings.isNullOrEmpty(story.imageUrl);
        }
      })
      .toList();
    if (!storyList.isEmpty()) {
      FeaturedStreamData.Header header = createHeader(storyList.get(0));
      streamData.setHeader(header);
      // subList(1, size) on a one-element list is empty, so a single image story yields a header
      // and no stories.
      storyList = storyList.subList(1, storyList.size());
    }

    // Copies the subList view into its own immutable list before it is stored.
    streamData.setStoryList(ImmutableList.copyOf(storyList));

    if (prepListener != null) {
      prepListener.onPrepComplete();
      // Cleared after firing, so a later callback cannot complete the same prepare twice.
      prepListener = null;
    }

    View view = viewRef.get();
    if (view != null) {
      view.setHeader(streamData.getHeader());
      view.setStories(streamData.getStoryList());
    }
  }

  @Override public void onNoContent() {
    // Resets to an empty list and the placeholder header, replacing anything loaded before.
    streamData.setStoryList(Collections.<FeaturedStreamData.Story>emptyList());
    if (prepListener != null) {
      prepListener.onPrepComplete();
      prepListener = null;
    }
    streamData.setHeader(createHeader(null));
    View view = viewRef.get();
    if (view != null) {
      view.setStories(streamData.getStoryList());
      view.setHeader(streamData.getHeader());
    }
  }

  /**
   * Pushes the current state at once, which may still be the placeholder header and an empty list
   * while loading runs.
   */
  @Override public void attachView(@NonNull View view) {
    viewRef = new WeakReference<>(view);
    view.setSectionName(streamData.getName());
    view.setHeader(streamData.getHeader());
    view.setStories(streamData.getStoryList());
  }

  @Override public void detach() {
    viewRef = new WeakReference<>(null);
    interactor.cancel();
  }

  @Override public Class<View> getViewType() {
    return View.class;
  }

  private FeaturedStreamData.Header createHeader(@Nullable FeaturedStreamData.Story story) {
    return story != null ? new FeaturedStreamData.Header(story.uri, story.title, story.imageUrl) :
        new FeaturedStreamData.Header(streamData.getUri(),
            streamData.getTitle(),
            streamData.getThumbnail());
  }

  /**
   * canCreate accepts every FeaturedStreamData, and each presenter gets a fresh
   * FeedInteractor.Impl over the shared ContentRetriever.
   */
  public static class Factory implements
      StreamAdapter.PresenterFactory<FeaturedStreamData, View, FeaturedFeedPresenter> {

    private final ContentRetriever contentRetriever;

    public Factory(ContentRetriever contentRetriever) {
      this.contentRetriever = contentRetriever;
    }

    @NonNull @Override
    public FeaturedFeedPresenter createPresenter(@NonNull FeaturedStreamData streamData) {
      return new FeaturedFeedPresenter(streamData, new FeedInteractor.Impl(contentRetriever));
    }

    @Override public boolean canCreate(@NonNull FeaturedStreamData streamData) {
      return true;
    }
  }
}
