/*
 * Keeps delegates keyed by view type and routes the adapter's three calls. getItemViewType asks
 * each delegate in turn; creating and binding then go to the delegate stored under the chosen
 * type.
 */
package com.seltatro.android.view.AdapterDelegates;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.ViewGroup;

/**
 * Hands each position to the delegate that is for it (lowest view type first).
 */
public class AdapterDelegatesManager<T> {
    private final SparseArray<AbsAdapterDelegate<T>> delegates = new SparseArray<>();

    public void addDelegate(AbsAdapterDelegate<T> delegate) {
        // A later delegate with the same view type replaces the earlier one.
        delegates.put(delegate.getItemViewType(), delegate);
    }

    public int getItemViewType(T items, int position) {
        for (int i = 0; i < delegates.size(); i++) {
            if (delegates.valueAt(i).isForViewType(items, position)) {
                return delegates.keyAt(i);
            }
        }
        // Reached when no delegate claims the position, which includes the case where none were
        // added.
        throw new IllegalArgumentException("no delegate for position " + position);
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return delegates.get(viewType).onCreateViewHolder(parent);
    }

    public void onBindViewHolder(T items, int position, RecyclerView.ViewHolder holder) {
        // The holder's view type is the one it was created with, so binding reaches the delegate
        // that created it.
        delegates.get(holder.getItemViewType()).onBindViewHolder(items, position, holder);
    }
}
