/*
 * Layers optional overrides on top of another MlnUri: a category id, a subcategory id, an article
 * id and a media filter. Each filter getter uses its own override when one is set and otherwise
 * asks the wrapped base, so any part left unset keeps the base's behaviour. The string form always
 * comes from the base. Instances are made only through Builder, which gathers the overrides and
 * hands itself to the private constructor. equals and hashCode cover the base and all four
 * overrides.
 */
package com.obdaro.mlndata.content.uri;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.google.common.base.Objects;
import com.google.common.base.Strings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import rx.functions.Func1;

public class MlnWrappedUri implements MlnUri {
    /**
     * Fallback for every part without an override, and the only source of asStringUrl.
     */
    @NotNull
    private final MlnUri baseUri;
    @Nullable
    private final String categoryId;
    @Nullable
    private final String subcategoryId;
    @Nullable
    private final String articleId;
    @Nullable
    private final MediaFilter mediaFilter;

    public static Builder from(MlnUri uri){
        return new Builder(uri);
    }

    private MlnWrappedUri(Builder builder) {
        this.baseUri = builder.baseUri;
        this.categoryId = builder.catId;
        this.subcategoryId = builder.subcatId;
        this.articleId = builder.articleId;
        this.mediaFilter = builder.mediaFilter;
    }

    @Override
    @NotNull
    public String asStringUrl() {
        return baseUri.asStringUrl();
    }

    @Override
    @Nullable
    public MediaFilter getMediaFilter() {
        // A filter set on the wrapper replaces the base's media filter entirely; the two are never
        // combined.
        return mediaFilter == null? baseUri.getMediaFilter() : mediaFilter;
    }

    @Override
    public Func1<Category, Boolean> getCategoryFilter() {
        // Null and empty ids both count as unset, so withCategory("") leaves the base's category
        // filter in force.
        return Strings.isNullOrEmpty(categoryId) ? baseUri.getCategoryFilter() : new Func1<Category, Boolean>() {
            @Override
            public Boolean call(Category category) {
                // Calling equals on the stored id means a category whose getId() is null simply
                // fails to match.
                return categoryId.equals(category.getId());
            }
        };
    }

    @Override
    public Func1<Subcategory, Boolean> getSubcategoryFilter() {
        return Strings.isNullOrEmpty(subcategoryId) ? baseUri.getSubcategoryFilter() : new Func1<Subcategory, Boolean>() {
            @Override
            public Boolean call(Subcategory subcategory) {
                return subcategoryId.equals(subcategory.getId());
            }
        };
    }

    @Override
    public Func1<Article, Boolean> getArticleFilter() {
        return Strings.isNullOrEmpty(articleId) ? baseUri.getArticleFilter() : new Func1<Article, Boolean>() {
            @Override
            public Boolean call(Article article) {
                // Articles are matched on getGuid(), not getId(), so the stored article id must be
                // a guid.
                return articleId.equals(article.getGuid());
            }
        };
    }

    @Override
    public boolean equals(Object o) {
        boolean eq = false;
        if(o!=null && o instanceof MlnWrappedUri){
            MlnWrappedUri ou = (MlnWrappedUri) o;
            // Objects.equal treats two nulls as equal, so two wrappers with no overrides compare
            // by their bases alone.
            eq = Objects.equal(baseUri, ou.baseUri) &&
                    Objects.equal(categoryId, ou.categoryId) &&
                    Objects.equal(subcategoryId, ou.subcategoryId) &&
                    Objects.equal(articleId, ou.articleId) &&
                    Objects.equal(mediaFilter, ou.mediaFilter);
        }
        return eq;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(baseUri, categoryId, subcategoryId, articleId, mediaFilter);
    }

    public static class Builder{
        private String catId = null;
        private String subcatId = null;
        private String articleId = null;
        private MediaFilter mediaFilter = null;
        private final MlnUri baseUri;

        public Builder(MlnUri baseUri) {
            this.baseUri = baseUri;
        }

        public Builder withCategory(String catId){
            this.catId = catId;
            return this;
        }
        public Builder withSubcat(String subcatId){
            this.subcatId = subcatId;
            return this;
        }
        public Builder withArticle(String id){
            this.articleId = id;
            return this;
        }
        public Builder withMedia(MediaFilter mediaFilter){
            this.mediaFilter = mediaFilter;
            return this;
        }

        public MlnWrappedUri build (){
            return new MlnWrappedUri(this);
        }

    }
}
