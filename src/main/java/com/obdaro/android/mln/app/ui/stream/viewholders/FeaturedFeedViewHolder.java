/*
 * Renders a featured-section card: a darkened header image with optional body text, a tile title,
 * and a fixed number of article rows that the constructor builds once. A presenter fills the card
 * through setSectionName, setHeader and setStories. Clicks on the header frame, the tile or any
 * article row go back to that presenter as openHeader, openTile or openArticle(index).
 * openCategory and openArticle start activities from the item's context. The article rows are
 * reused on each bind: setStories fills one row per story and hides the rows left over.
 */
package com.obdaro.android.mln.app.ui.stream.viewholders;

import android.content.Context;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.ui.stream.data.FeaturedStreamData;
import com.obdaro.android.mln.app.ui.stream.presenters.FeaturedFeedPresenter;
import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder;
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory;
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook;
import com.ixrotor.android.mln.views.utils.AppThemeTinter;
import com.squareup.picasso.Picasso;

import java.util.List;

public class FeaturedFeedViewHolder extends PresentableViewHolder<FeaturedFeedPresenter.View, FeaturedFeedPresenter>
        implements FeaturedFeedPresenter.View, StreamTintHook.Tintable, View.OnClickListener {

    private final FrameLayout headerImageFrame;
    private final ImageView headerImage;
    private final TextView headerText;
    private final TextView headerBody;
    private final ViewGroup articleList;
    private final TextView tileText;

    /**
     * Immutable, sized by the constructor's articleCount and kept in the same order as the rows
     * added to articleList; a row's position here is the index onClick passes to openArticle.
     */
    private final List<ArticleHolder> articles;

    public FeaturedFeedViewHolder(View itemView, int articleCount) {
        super(itemView);
        headerImageFrame = itemView.findViewById(R.id.header_image_frame);
        headerImage = itemView.findViewById(R.id.header_image);
        headerText = itemView.findViewById(R.id.header_title);
        headerBody = itemView.findViewById(R.id.header_body);
        articleList = itemView.findViewById(R.id.article_list);
        tileText = itemView.findViewById(R.id.tile_title);

        // The filter sits on the ImageView rather than on any one drawable, so it keeps applying
        // to every image Picasso later loads into headerImage.
        headerImage.setColorFilter(AppThemeTinter.darkenFilter());

        final ImmutableList.Builder<ArticleHolder> articlesBuilder = new ImmutableList.Builder<>();
        final LayoutInflater inflater = LayoutInflater.from(itemView.getContext());
        // Each row is inflated without attaching to articleList and then added explicitly. Its
        // root gets this holder as click listener so onClick can find the row by reference. With
        // articleCount 0 no rows exist, and setStories only toggles the container.
        for (int i = 0; i < articleCount; i++) {
            final View newArticle = inflater.inflate(R.layout.featured_article_cell, articleList, false);
            articleList.addView(newArticle);
            ArticleHolder holder = new ArticleHolder(newArticle);
            holder.itemView.setOnClickListener(this);
            articlesBuilder.add(holder);
        }
        articles = articlesBuilder.build();

        headerImageFrame.setOnClickListener(this);
        tileText.setOnClickListener(this);
    }

    @Override
    public void setTint(@ColorInt int color) {
        tileText.setTextColor(color);

        // A new tinter is built on every call. It tints each article row and the header frame, and
        // the tile's background is swapped for the tinted drawable the tinter returns.
        final AppThemeTinter tinter = new AppThemeTinter(color, false);
        for (ArticleHolder article : articles) {
            tinter.tintForeground(article.itemView);
        }
        tinter.tintForeground(headerImageFrame);
        tileText.setBackground(tinter.tintDrawable(tileText.getBackground()));
    }

    @Override
    public void setSectionName(String name) {
        headerText.setText(name);
        // The section name fills two places: it is shown as-is in the header and inserted into the
        // tile's format string.
        tileText.setText(itemView.getContext().getString(R.string.featured_story_tile_title_fmt, name));
    }

    @Override
    public void setHeader(FeaturedStreamData.Header header) {
        // header.title goes to the body line, not to headerText (which holds the section name); a
        // null or empty title hides the body line.
        if (Strings.isNullOrEmpty(header.title)) {
            headerBody.setVisibility(View.GONE);
        } else {
            headerBody.setVisibility(View.VISIBLE);
            headerBody.setText(header.title);
        }
        Picasso.get().load(header.backgroundUrl)
                .centerCrop()
                .placeholder(R.drawable.image_placeholder)
                .fit().into(headerImage);
    }

    @Override
    public void setStories(List<FeaturedStreamData.Story> stories) {
        if (stories.isEmpty()) {
            articleList.setVisibility(View.GONE);
        } else {
            articleList.setVisibility(View.VISIBLE);
            // Rows and stories are paired by position up to the shorter list. With 3 rows and 2
            // stories, rows 0 and 1 are filled and row 2 is hidden; with 5 stories, only the first
            // 3 appear. An empty list hides the whole container and leaves the rows' own
            // visibility untouched.
            for (int i = 0, len = Math.min(articles.size(), stories.size()); i < len; i++) {
                articles.get(i).setStory(stories.get(i));
            }
            for (int i = stories.size(); i < articles.size(); i++) {
                articles.get(i).hide();
            }
        }
        itemView.requestLayout();
    }

    @Override
    public void openCategory(Category category, MlnUri uri) {
        final Context context = itemView.getContext();
        final MLNSession session = MLNSession.getExistingInstance(context);
        session.recordEvent(session.getEventFactory().createCategoryOpenEvent(category));
        context.startActivity(MlnUriIntents.forCategory(context, uri));
    }

    @Override
    public void openArticle(MlnUri uri) {
        final Context context = itemView.getContext();
        MlnUriIntents.launchIntents(context, MlnUriIntents.forSubcategory(context, uri),
                MlnUriIntents.forArticle(context, uri));
    }

    @Override
    public void onClick(View view) {
        final FeaturedFeedPresenter presenter = getPresenter();
        // Clicks that arrive while no presenter is bound are dropped.
        if (presenter == null) {
            return;
        }
        final int viewId = view.getId();
        // The header frame and tile are matched by id. Article rows fall through to the loop,
        // which compares views by reference and passes the row's position in articles.
        if (headerImageFrame.getId() == viewId) {
            presenter.openHeader();
        } else if (tileText.getId() == viewId) {
            presenter.openTile();
        } else {
            int index = 0;
            for (ArticleHolder article : articles) {
                if (article.itemView.equals(view)) {
                    presenter.openArticle(index);
                    break;
                }
                index++;
            }
        }
    }

    private static class ArticleHolder {
        private final View itemView;
        private final TextView titleView;
        private final TextView bodyView;
        private final ImageView imageView;
        private final View imageFrame;

        public ArticleHolder(View itemView) {
            this.itemView = itemView;
            this.titleView = itemView.findViewById(R.id.article_title);
            this.bodyView = itemView.findViewById(R.id.article_body);
            this.imageView = itemView.findViewById(R.id.article_image);

            final View imageFrameView = itemView.findViewById(R.id.article_image_frame);
            // Layouts without a separate image frame fall back to the ImageView itself, so the
            // show/hide logic in setStory works with either layout.
            imageFrame = imageFrameView == null ? imageView : imageFrameView;
        }

        public void setStory(FeaturedStreamData.Story story) {
            // The row is made visible again because an earlier bind with fewer stories may have
            // hidden it.
            itemView.setVisibility(View.VISIBLE);
            titleView.setText(story.title);
            if (Strings.isNullOrEmpty(story.body)) {
                bodyView.setVisibility(View.GONE);
            } else {
                bodyView.setVisibility(View.VISIBLE);
                bodyView.setText(story.body);
            }

            // A null or empty URL hides the image frame and skips loading altogether.
            if (Strings.isNullOrEmpty(story.imageUrl)) {
                imageFrame.setVisibility(View.GONE);
            } else {
                imageFrame.setVisibility(View.VISIBLE);
                Picasso.get().load(story.imageUrl)
                        .centerCrop()
                        .fit()
                        .placeholder(R.drawable.image_placeholder)
                        .into(imageView);
            }
        }

        public void hide() {
            itemView.setVisibility(View.GONE);
        }
    }

    /**
     * Holds one articleCount so every holder it creates has the same number of article rows.
     */
    public static class Factory implements ViewHolderFactory<FeaturedFeedViewHolder> {
        private final int articleCount;

        public Factory(int articleCount) {
            this.articleCount = articleCount;
        }

        @Override
        @NonNull
        public FeaturedFeedViewHolder createViewHolder(@NonNull ViewGroup parent) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.featured_widget, parent, false);
            return new FeaturedFeedViewHolder(view, articleCount);
        }

        @Override
        @NonNull
        public Class<FeaturedFeedViewHolder> getViewHolderType() {
            return FeaturedFeedViewHolder.class;
        }
    }

}
