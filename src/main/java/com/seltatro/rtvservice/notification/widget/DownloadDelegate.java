/*
 * Binds DownloadItem entries of the notification list to download cards. The adapter asks
 * isForViewType at each position, inflates a card through onCreateViewHolder when it needs a new
 * one, and calls onBindViewHolder on each insert and each progress update. Binding sets the title
 * and subtitle every time. It reloads the icon only when the URL differs from the one last bound
 * to that card, so repeated updates do not refetch images.
 */
package com.seltatro.rtvservice.notification.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.seltatro.android.view.AdapterDelegates.AbsAdapterDelegate;
import com.seltatro.android.view.AutofitHelper;
import com.seltatro.android.view.SlidingProgress;
import com.seltatro.rtvservice.SyntrolResource;
import com.seltatro.rtvservice.notification.widget.content.DisplayItem;
import com.seltatro.rtvservice.notification.widget.content.DownloadItem;
import com.seltatro.utils.Constant;
import com.seltatro.utils.downloadmanager.cache.IconBitmapHelper;

import java.util.List;

public class DownloadDelegate extends AbsAdapterDelegate<List<DisplayItem>> {

    private Context context;

    public DownloadDelegate(Context context, int viewType) {
        super(viewType);
        this.context = context;
    }

    @Override
    public boolean isForViewType(List<DisplayItem> items, int position) {
        // The adapter uses this test to send DownloadItem positions here, while NoticeDelegate
        // takes NoticeItem positions.
        return items.get(position) instanceof DownloadItem;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        return new DownloadViewHolder(LayoutInflater.from(context).inflate(SyntrolResource.getLayoutResIDByName(context,"download_notification"), parent, false));
    }

    /**
     * Icons are decoded at 140 by 140 px whatever the screen ratio; the default icon uses the same
     * size.
     */
    private static final int ICON_WIDTH = 140;
    private static final int ICON_HEIGHT = 140;

    @Override
    public void onBindViewHolder(List<DisplayItem> items, int position, RecyclerView.ViewHolder holder) {
        DownloadViewHolder viewHolder = (DownloadViewHolder) holder;
        DownloadItem item = (DownloadItem) items.get(position);
        viewHolder.titleView.setText(item.getTitle());

        // The view's tag holds the last URL bound to this holder; an equal URL skips reloading. An
        // empty URL shows the default icon and clears the tag.
        if (!TextUtils.isEmpty(item.getIconUrl()) && !item.getIconUrl().equals(viewHolder.iconView.getTag())) {
            // Cancels any Picasso load still pending on this recycled view from an earlier bind.
            Picasso.with(context).cancelRequest(viewHolder.iconView);
            if(item.getIconUrl().startsWith("assets://")){
                viewHolder.iconView.setImageBitmap(SyntrolResource.getBitmapFromAssets(context,item.getIconUrl().replace("assets://",""),ICON_WIDTH,ICON_HEIGHT));
            }else if(TextUtils.isDigitsOnly(item.getIconUrl())){
                viewHolder.iconView.setImageResource(Integer.valueOf(item.getIconUrl()));
            }else {
                viewHolder.iconView.setImageBitmap(SyntrolResource.getBitmapFromAssets(context,"bg_default_icon.png",ICON_WIDTH,ICON_HEIGHT));
                IconBitmapHelper.getInstance().setImageView(context, item.getIconUrl(), viewHolder.iconView, SyntrolResource.getBitmapFromAssets(context,"bg_default_icon.png",ICON_WIDTH,ICON_HEIGHT));
            }
            // The URL is stored after any of the three forms, so the next bind with the same URL
            // skips this whole block.
            viewHolder.iconView.setTag(item.getIconUrl());
        } else if (TextUtils.isEmpty(item.getIconUrl())) {
            Picasso.with(context).cancelRequest(viewHolder.iconView);
            viewHolder.iconView.setImageBitmap(SyntrolResource.getBitmapFromAssets(context,"bg_default_icon.png",ICON_WIDTH,ICON_HEIGHT));
            viewHolder.iconView.setTag(null);
        }
        // The subtitle text goes into the progress label, so progress reaches the card as text;
        // the progress bar itself is not set here.
        viewHolder.progressTextView.setText(item.getSubTitle());
    }

    static class DownloadViewHolder extends RecyclerView.ViewHolder {
        public ImageView iconView;
        public TextView titleView;
        public SlidingProgress progressBar;
        public TextView progressTextView;

        public DownloadViewHolder(View itemView) {
            super(itemView);
            // Each card starts on the bg_notification.png asset. Title and progress text autofit
            // between 1 px and the base text size times the screen ratio.
            itemView.setBackground(new BitmapDrawable(itemView.getResources(), SyntrolResource.getBitmapFromAssets(itemView.getContext(),"bg_notification.png",-1,-1)));
            titleView = (TextView) itemView.findViewById(SyntrolResource.getIdResIDByName(itemView.getContext(),"textView_download_notification_title"));
            AutofitHelper.create(titleView).setMaxTextSize(TypedValue.COMPLEX_UNIT_PX, Constant.textSize * Constant.getRatio()).setMinTextSize(1.0F);
            progressTextView = (TextView) itemView.findViewById(SyntrolResource.getIdResIDByName(itemView.getContext(),"textView_download_notification_progress"));
            AutofitHelper.create(progressTextView).setMaxTextSize(TypedValue.COMPLEX_UNIT_PX, Constant.subTextSize * Constant.getRatio()).setMinTextSize(1.0F);
            iconView = (ImageView) itemView.findViewById(SyntrolResource.getIdResIDByName(itemView.getContext(),"imageView_download_notification_icon"));
            progressBar = (SlidingProgress) itemView.findViewById(SyntrolResource.getIdResIDByName(itemView.getContext(),"progressBar_download_notification_progress"));
            // The cubes are white and 30 px times the ratio wide, for example 45 px at a ratio of
            // 1.5.
            progressBar.setCubeColor(itemView.getResources().getColor(android.R.color.white));
            progressBar.setCubeWidth((int) (30 * Constant.getRatio()));
        }
    }
}
