/*
 * Turns a stream of raw category data into Category objects, dropping categories and subcategories
 * according to filters chosen on a Builder. The constructor turns the Builder's flags into two
 * ordered filter lists. Subcategory filters go to a DataConverter, which filters each category's
 * subcategories and builds a BaseCategory from the survivors. Category filters then run on those
 * built categories, so empty-category filtering sees only the subcategories that passed.
 * DEFAULT_CONVERTER uses an untouched Builder, whose flags are all false and whose device list is
 * empty, so it drops nothing.
 */
package com.obdaro.mlndata.content.warden;

import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.data.CategoryData;
import com.obdaro.mlndata.content.data.SubcategoryData;
import com.obdaro.mlndata.content.impl.BaseCategory;
import com.obdaro.mlndata.content.impl.BaseSubcategory;
import com.obdaro.mlndata.content.util.StringUtils;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.functions.Func1;

public class CategoryConverter implements Observable.Transformer<CategoryData, Category> {

  public static final CategoryConverter DEFAULT_CONVERTER = new CategoryConverter(new Builder());

  private static final CategoryFilter FILTER_DEAD_CATEGORIES = new CategoryFilter() {
    @Override
    public Boolean call(Category category) {
      // Keeps live categories, and also keeps any category whose type is 5 even when it is not
      // live.
      return category.isLive() || category.getType() == 5;
    }
  };

  private static final CategoryFilter FILTER_EMPTY_CATEGORIES = new CategoryFilter() {
    @Override
    public Boolean call(Category category) {
      // Runs after subcategory filtering, so a category whose subcategories were all filtered out
      // is removed here.
      return !category.getSubcategories().isEmpty();
    }
  };

  private static final SubcategoryFilter FILTER_UNKNOWN_SUBCATEGORY_TYPES = new SubcategoryFilter() {
    @Override
    public Boolean call(SubcategoryData subcategoryData) {
      // Type codes that SubcategoryType does not recognise map to UNKNOWN and are dropped.
      SubcategoryType subcategoryType = SubcategoryType.getType(subcategoryData.getType());
      return !SubcategoryType.UNKNOWN.equals(subcategoryType);
    }
  };

  private static final SubcategoryFilter FILTER_DEAD_SUBCATEGORIES = new SubcategoryFilter() {
    @Override
    public Boolean call(SubcategoryData subcategoryData) {
      // Liveness comes from the raw getLive value, read through StringUtils.testIntegerTruth.
      return StringUtils.testIntegerTruth(subcategoryData.getLive());
    }
  };

  private static final SubcategoryFilter FILTER_UNSUPPORTED_RADAR_SUBCATEGORIES = new SubcategoryFilter() {
    @Override
    public Boolean call(SubcategoryData subcategoryData) {
      SubcategoryType subcategoryType = SubcategoryType.getType(subcategoryData.getType());
      return !SubcategoryType.RADAR.equals(subcategoryType);
    }
  };

  private static final SubcategoryFilter FILTER_EMPTY_SUBCATEGORIES = new SubcategoryFilter() {
    @Override
    public Boolean call(SubcategoryData subcategoryData) {
      SubcategoryType subcategoryType = SubcategoryType.getType(subcategoryData.getType());
      // PUSH subcategories and uncountable ones are always kept; a countable one must have at
      // least one item, so a countable subcategory with a count of 0 is dropped.
      return SubcategoryType.PUSH.equals(subcategoryType) || !subcategoryData.isCountable() || subcategoryData.getItemCount() > 0;
    }
  };

  /**
   * Applied in list order to the Observable of converted categories.
   */
  private final List<CategoryFilter> categoryFilters;
  /**
   * Holds the subcategory filters and performs the per-category conversion handed to flatMap.
   */
  private final DataConverter converter;

  private CategoryConverter(Builder builder) {

    final ImmutableList.Builder<CategoryFilter> categoryFilters = ImmutableList.builder();
    final ImmutableList.Builder<SubcategoryFilter> subcatFilters = ImmutableList.builder();

    // The order of these checks fixes the order in which the filters run.
    if (builder.filterDead) {
      categoryFilters.add(FILTER_DEAD_CATEGORIES);
      subcatFilters.add(FILTER_DEAD_SUBCATEGORIES);
    }
    if (builder.filterEmpty) {
      categoryFilters.add(FILTER_EMPTY_CATEGORIES);
      subcatFilters.add(FILTER_EMPTY_SUBCATEGORIES);
    }
    if (builder.filterUnknown) {
      subcatFilters.add(FILTER_UNKNOWN_SUBCATEGORY_TYPES);
    }
    // An empty tag list means no device filtering at all.
    if (!builder.filterSupported.isEmpty()) {
      // The supported tags become one bit mask, built once here rather than once per subcategory.
      int mask = BaseSubcategory.convertDevicesToMask(builder.filterSupported);
      subcatFilters.add(FILTER_DEVICE_TYPE(mask));
    }
    if (builder.filterRadar) {
      subcatFilters.add(FILTER_UNSUPPORTED_RADAR_SUBCATEGORIES);
    }

    this.categoryFilters = categoryFilters.build();
    this.converter = new DataConverter(subcatFilters.build());
  }

  @Override
  public Observable<Category> call(Observable<CategoryData> categoryDataObservable) {
    // Each CategoryData becomes exactly one Category, and the category filters are then chained
    // onto that stream.
    Observable<Category> cats = categoryDataObservable.flatMap(converter);
    for (CategoryFilter categoryFilter : categoryFilters) {
      cats = cats.filter(categoryFilter);
    }
    return cats;
  }

  private static SubcategoryFilter FILTER_DEVICE_TYPE(final int supportMask) {
    return new SubcategoryFilter() {
      @Override
      public Boolean call(SubcategoryData subcategoryData) {
        int mask = BaseSubcategory.convertDevicesToMask(subcategoryData.getDevices());
        // Keeps a subcategory whose device mask shares at least one bit with the supported mask; a
        // subcategory whose devices give mask 0 is always dropped.
        return (mask & supportMask) != 0;
      }
    };
  }

  private static Func1<List<SubcategoryData>, Category> CONVERT_CATEGORY_DATA(
      final CategoryData categoryData) {
    return new Func1<List<SubcategoryData>, Category>() {
      @Override
      public Category call(List<SubcategoryData> subcategoryData) {
        return new BaseCategory(categoryData, subcategoryData);
      }
    };
  }

  private interface SubcategoryFilter extends Func1<SubcategoryData, Boolean> {
  }

  private interface CategoryFilter extends Func1<Category, Boolean> {
  }

  private static class DataConverter implements Func1<CategoryData, Observable<Category>> {

    private final List<SubcategoryFilter> filters;

    public DataConverter(List<SubcategoryFilter> filters) {
      this.filters = filters;
    }

    @Override
    public Observable<Category> call(CategoryData categoryData) {
      Observable<SubcategoryData> subcats = Observable.from(categoryData.getSubcategories());
      for (SubcategoryFilter filter : filters) {
        subcats = subcats.filter(filter);
      }
      // toList emits one list even when every subcategory was filtered out, so a category is still
      // built with an empty subcategory list.
      return subcats.toList().map(CONVERT_CATEGORY_DATA(categoryData));
    }
  }

  /**
   * Every flag starts false and the device list starts empty, so any filter not set here stays
   * off.
   */
  public static class Builder {
    private boolean filterDead = false;
    private boolean filterEmpty = false;
    private boolean filterUnknown = false;
    private boolean filterRadar = false;
    private List<String> filterSupported = Collections.emptyList();

    public Builder filterDead(boolean filterDead) {
      this.filterDead = filterDead;
      return this;
    }

    public Builder filterEmpty(boolean filterEmpty) {
      this.filterEmpty = filterEmpty;
      return this;
    }

    public Builder filterDeviceTypes(@Subcategory.SupportTag String... supportTags) {
      // Calling this with no tags restores the empty list, which turns device filtering off;
      // Guava's copyOf rejects null tags.
      this.filterSupported = ImmutableList.copyOf(supportTags);
      return this;
    }

    public Builder filterUnknown(boolean filterUnknown) {
      this.filterUnknown = filterUnknown;
      return this;
    }

    public Builder filterUnsupportedRadar(boolean filterRadar) {
      this.filterRadar = filterRadar;
      return this;
    }

    public CategoryConverter build() {
      return new CategoryConverter(this);
    }
  }
}
