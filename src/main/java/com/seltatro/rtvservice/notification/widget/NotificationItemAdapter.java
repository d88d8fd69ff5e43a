/*
 * Holds the ordered list of cards the overlay shows and routes each position to NoticeDelegate or
 * DownloadDelegate by the item's class. add, update and the remove overloads each send the
 * matching per-item notify call, so only the affected card is redrawn or animated. Starting from
 * the empty list set in the constructor, add keeps at most two cards by dropping one before it
 * inserts.
 */
package com.seltatro.rtvservice.notification.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.seltatro.android.view.AdapterDelegates.ListDelegationAdapter;
import com.seltatro.rtvservice.notification.widget.content.DisplayItem;
import com.seltatro.utils.Constant;

import java.util.ArrayList;
import java.util.List;

public class NotificationItemAdapter extends ListDelegationAdapter<List<DisplayItem>> {
    private static final String TAG = NotificationItemAdapter.class.getSimpleName();

    public static final int TYPE_NOTICE = 0;
    public static final int TYPE_DOWNLOAD = 1;
    public static final int TYPE_NONE = 2;
    Context context;

    public NotificationItemAdapter(Context context) {
        this.context = context;
        setItems(new ArrayList<DisplayItem>());
        delegatesManager.addDelegate(new NoticeDelegate(context, TYPE_NOTICE));
        delegatesManager.addDelegate(new DownloadDelegate(context, TYPE_DOWNLOAD));
    }

    public void add(DisplayItem item) {
        // At two or more cards, the card at the last index is dropped first; in the reversed
        // layout that is the top card.
        if (items.size() >= 2) {
            remove();
        }
        int index = items.size();

        // The loop has no break, so the new card goes in front of the last card whose priority is
        // equal or higher, or at the end if there is none. Example: [3] plus priority 2 gives
        // index 0 and [2,3]; [1] plus 2 gives [1,2].
        for (int i = 0; i < items.size(); i++) {
            if (item.getPriority() <= items.get(i).getPriority()) {
                index = i;
            }
        }
        items.add(index, item);
        notifyItemInserted(index);
    }

    public void update(DisplayItem data) {
        // If no id matches, index stays 0, so the first card is redrawn unchanged.
        int index = 0;
        for (int i = 0; i < items.size(); i++) {
            if (data.getId().equals(items.get(i).getId())) {
                index = i;
                items.get(i).copy(data);
                break;
            }
        }
        notifyItemChanged(index);
    }

    public void remove() {
        // null selects the String overload, because an int cannot be null.
        remove(null);
    }

    public void remove(int priority) {
        // The loop walks backwards so that removing index i does not shift the indices still to
        // visit. Every card with that priority is removed.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).getPriority() == priority) {
                items.remove(i);
                notifyItemRemoved(i);
            }
        }
    }

    /**
     * A null id removes the last card. No match, or an empty list, leaves the list as it is.
     */
    public void remove(String id) {
        int index = -1;
        if (id != null) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getId().equals(id)) {
                    index = i;
                    break;
                }
            }
        } else {
            index = items.size() - 1;
        }
        if (index >= 0) {
            items.remove(index);
            notifyItemRemoved(index);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // A fixed card size is applied after the delegate binds: 600 by 220 px times the ratio,
        // for example 900 by 330 at a ratio of 1.5.
        holder.itemView.getLayoutParams().width = (int) (600 * Constant.getRatio());
        holder.itemView.getLayoutParams().height = (int) (220 * Constant.getRatio());
    }
}
