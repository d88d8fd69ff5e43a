/*
 * Each subclass owns one fixed view type. It says whether a position belongs to it, and it creates
 * and fills the ViewHolders of that type.
 */
package com.seltatro.android.view.AdapterDelegates;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * Makes and binds the views of one view type of a ListDelegationAdapter.
 */
public abstract class AbsAdapterDelegate<T> {
    private final int viewType;

    public AbsAdapterDelegate(int viewType) {
        this.viewType = viewType;
    }

    public int getItemViewType() {
        return viewType;
    }

    /**
     * The manager asks delegates in ascending view-type order, and the first one that answers true
     * gets the position.
     */
    public abstract boolean isForViewType(T items, int position);

    public abstract RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent);

    public abstract void onBindViewHolder(T items, int position, RecyclerView.ViewHolder holder);
}
