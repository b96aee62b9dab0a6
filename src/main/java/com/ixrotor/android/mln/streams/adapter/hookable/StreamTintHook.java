/*
 * Applies a stored color to each bound holder that implements Tintable and leaves other holders
 * untouched. setTint affects only later binds; holders already bound keep their color until they
 * are bound again.
 */
package com.ixrotor.android.mln.streams.adapter.hookable;

import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;

public class StreamTintHook extends HookableAdapter.SimpleHook<RecyclerView.ViewHolder> {

    @ColorInt
    private int tint;

    public StreamTintHook(@ColorInt int tint) {
        this.tint = tint;
    }

    public void setTint(@ColorInt int tint) {
        this.tint = tint;
    }

    @Override
    public void onBindViewHolder(@NonNull HookableAdapter adapter, @NonNull RecyclerView.ViewHolder vh, int position) {
        if (vh instanceof Tintable) {
            ((Tintable)vh).setTint(tint);
        }
    }

    public interface Tintable {
        void setTint(@ColorInt int color);
    }
}
