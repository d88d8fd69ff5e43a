/*
 * Feeds a RecyclerView from a list. Every callback passes the current list and position to
 * delegatesManager, which picks, creates and binds through its delegates. Delegates must be added
 * before the RecyclerView asks for view types.
 */
package com.seltatro.android.view.AdapterDelegates;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.List;

/**
 * A RecyclerView adapter over a list whose views come from the delegates added to
 * delegatesManager.
 */
public class ListDelegationAdapter<T extends List<?>> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected AdapterDelegatesManager<T> delegatesManager;
    protected T items;

    public ListDelegationAdapter() {
        delegatesManager = new AdapterDelegatesManager<>();
    }

    /**
     * Only swaps the reference; the RecyclerView is not notified, so this call alone triggers no
     * redraw.
     */
    public void setItems(T items) {
        this.items = items;
    }

    @Override
    public int getItemViewType(int position) {
        return delegatesManager.getItemViewType(items, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return delegatesManager.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        delegatesManager.onBindViewHolder(items, position, holder);
    }

    @Override
    public int getItemCount() {
        // items must be set before the RecyclerView first asks, or this throws a
        // NullPointerException.
        return items.size();
    }
}
