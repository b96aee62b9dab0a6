/* Stand-in for the Baron weather SDK: the legend pages (none, as no legend is fetched here). */
package com.bradanor.velocityweather.UI.Legend;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;

public class LegendSlidePagerAdapter extends PagerAdapter {
    public LegendSlidePagerAdapter(Context context) {
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
