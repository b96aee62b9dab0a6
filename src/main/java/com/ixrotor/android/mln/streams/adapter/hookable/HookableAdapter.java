/*
 * Lets outside hooks watch a RecyclerView adapter's lifecycle. Subclasses build and bind holders
 * in onHookedCreateViewHolder and onHookedBindViewHolder, and the final onCreateViewHolder and
 * onBindViewHolder wrap them so that every registered hook is called in the order it was added.
 * The hook list is immutable and is replaced as a whole on each change, so a loop already walking
 * the old list is not disturbed when hooks are added or removed.
 */
package com.ixrotor.android.mln.streams.adapter.hookable;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public abstract class HookableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * Copy-on-write list that may hold the same hook more than once, since addHook does not check
     * for duplicates.
     */
    private ImmutableList<AdapterHook<? super VH>> adapterHookList = ImmutableList.of();

    public HookableAdapter() {
    }

    public void addHook(AdapterHook<? super VH> hook) {
        adapterHookList = ImmutableList.<AdapterHook<? super VH>>builder()
                .addAll(adapterHookList)
                .add(hook)
                .build();
        // Runs after the list is replaced, so the hook is already registered when it is notified.
        hook.onHookAttached(this);
    }

    public boolean removeHook(AdapterHook<? super VH> hook) {
        // indexOf uses equals, so only the first matching entry is removed and notified; a hook
        // added twice stays registered once.
        int index = adapterHookList.indexOf(hook);
        boolean hookRemoved = (index > -1);

        if (hookRemoved) {
            ArrayList<AdapterHook<? super VH>> mutableList = new ArrayList<>(adapterHookList);
            mutableList.remove(index).onHookRemoved(this);
            adapterHookList = ImmutableList.copyOf(mutableList);
        }

        return hookRemoved;
    }

    public void clearHooks() {
        List<AdapterHook<? super VH>> mutableList = ImmutableList.copyOf(adapterHookList);
        // The field is emptied before any callback runs, so the hooks being notified already see
        // no registered hooks.
        adapterHookList = ImmutableList.of();

        for (AdapterHook<? super VH> hook : mutableList) {
            hook.onHookRemoved(this);
        }
    }

    public abstract VH onHookedCreateViewHolder(ViewGroup parent, int viewType);

    @Override
    public final VH onCreateViewHolder(ViewGroup parent, int viewType) {
        VH viewHolder = onHookedCreateViewHolder(parent, viewType);

        // Hooks see the holder only after the subclass has built it.
        for (AdapterHook<? super VH> hook : adapterHookList) {
            hook.onViewHolderCreated(this, viewHolder);
        }

        return viewHolder;
    }

    public abstract void onHookedBindViewHolder(VH holder, int position);

    @Override
    public final void onBindViewHolder(VH holder, int position) {
        // Hooks run before the subclass bind, so the subclass can override whatever they set on
        // the holder.
        for (AdapterHook<? super VH> hook : adapterHookList) {
            hook.onBindViewHolder(this, holder, position);
        }
        onHookedBindViewHolder(holder, position);
    }

    public interface AdapterHook<VH extends RecyclerView.ViewHolder> {
        void onHookAttached(@NonNull HookableAdapter adapter);

        void onHookRemoved(@NonNull HookableAdapter adapter);

        void onViewHolderCreated(@NonNull HookableAdapter adapter, @NonNull VH vh);

        void onBindViewHolder(@NonNull HookableAdapter adapter, @NonNull VH vh, int position);
    }

    /**
     * Every callback does nothing, so a hook overrides only the callbacks it needs.
     */
    public static class SimpleHook<VH extends RecyclerView.ViewHolder> implements AdapterHook<VH> {

        @Override
        public void onHookAttached(@NonNull HookableAdapter adapter) {

        }

        @Override
        public void onHookRemoved(@NonNull HookableAdapter adapter) {

        }

        @Override
        public void onViewHolderCreated(@NonNull HookableAdapter adapter, @NonNull VH vh) {

        }

        @Override
        public void onBindViewHolder(@NonNull HookableAdapter adapter, @NonNull VH vh, int position) {

        }
    }
}
