/*
 * Supplies the rows of a drop-down auto-complete list of weather channels, backed by a name
 * lookup. Typed text goes to the inner filter. Queries shorter than three characters show the
 * default list. Longer queries run the lookup synchronously on the filter's worker thread and fall
 * back to an empty list on error. publishResults then swaps the shown list and tells the view to
 * redraw, while setDefaultChannels shows the defaults at once only when nothing else is displayed.
 */
package com.obdaro.android.mln.app.ui.weather.search;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.obdaro.mlndata.channels.lookups.ChannelNameLookup;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

import rx.functions.Func1;

public class WeatherSearchAdapter extends BaseAdapter implements Filterable {
    /**
     * The list currently shown. It is only ever replaced as a whole, never changed in place, and
     * it starts empty so getCount is 0 before any data arrives.
     */
    private List<WeatherContentChannel> channels = Collections.emptyList();
    /**
     * Fallback list used for short queries. It is stored as an immutable copy, so later changes to
     * the caller's list do not leak in.
     */
    private List<WeatherContentChannel> defaultChannels = Collections.emptyList();
    private final Filter channelLookupFilter;

    public WeatherSearchAdapter(ChannelNameLookup<WeatherContentChannel> channelNameLookup) {
        channelLookupFilter = new ChannelLookupFilter(channelNameLookup);
    }

    public void setDefaultChannels(List<WeatherContentChannel> defaults) {
        defaultChannels = ImmutableList.copyOf(defaults);
        // Shows the defaults only while the shown list is empty, so non-empty results that a
        // filter pass already published are not overwritten.
        if (channels.isEmpty()) {
            channels = defaultChannels;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return this.channels.size();
    }

    @Override
    public Object getItem(int position) {
        return this.channels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return this.channels.get(position).getId().hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        // Reuses a recycled row when one is given. Rows use the platform's one-line drop-down
        // layout, whose root is a TextView, which the cast relies on.
        if (convertView == null) {
            convertView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(android.R.layout.simple_dropdown_item_1line, viewGroup, false);
        }
        ((TextView) convertView).setText(channels.get(position).getName());
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return channelLookupFilter;
    }

    private class ChannelLookupFilter extends Filter {
        private final ChannelNameLookup<WeatherContentChannel> lookup;

        public ChannelLookupFilter(ChannelNameLookup<WeatherContentChannel> lookup) {
            this.lookup = lookup;
        }

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            String match = charSequence.toString();
            List<WeatherContentChannel> channelMatches;
            // Queries of zero to two characters, such as "Ne", skip the lookup and return the
            // defaults. The completion view allows filtering at any length, so short input is cut
            // off here.
            if (match.length() < 3) {
                channelMatches = defaultChannels;
            } else {
                // Collects every emitted match into one list and blocks until it is ready, which
                // works because the platform calls performFiltering off the UI thread. A lookup
                // error yields an empty list instead of propagating.
                channelMatches = lookup.lookupChannelByName(match)
                        .toList()
                        .onErrorReturn(new Func1<Throwable, List<WeatherContentChannel>>() {
                            @Override
                            public List<WeatherContentChannel> call(Throwable throwable) {
                                return Collections.emptyList();
                            }
                        }).toBlocking().single();
            }

            FilterResults filterResults = new FilterResults();
            filterResults.values = channelMatches;
            filterResults.count = channelMatches.size();

            return filterResults;
        }

        @Override
        public CharSequence convertResultToString(Object result) {
            // A picked channel becomes its name in the text field; any other object uses the
            // default conversion.
            if (result instanceof WeatherContentChannel) {
                return ((WeatherContentChannel) result).getName();
            }
            return super.convertResultToString(result);
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // A null values field yields an empty list, and the copy keeps the shown list
            // immutable.
            if (filterResults.values != null) {
                channels = ImmutableList.copyOf((List<WeatherContentChannel>) filterResults.values);
            } else {
                channels = ImmutableList.of();
            }
            notifyDataSetChanged();
        }
    }
}
