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

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.seltatro.android.view.AdapterDelegates.AbsAdapterDelegate;
import com.seltatro.android.view.AutofitHelper;
import com.seltatro.rtvservice.SyntrolResource;
import com.seltatro.rtvservice.notification.widget.content.DisplayItem;
import com.seltatro.rtvservice.notification.widget.content.NoticeItem;
import com.seltatro.utils.Constant;

import java.util.List;

public class NoticeDelegate extends AbsAdapterDelegate<List<DisplayItem>> {
    private Context context;

    public NoticeDelegate(Context context, int viewType) {
        super(viewType);
        this.context = context;
    }

    @Override
    public boolean isForViewType(List<DisplayItem> items, int position) {
        // The adapter routes positions holding a NoticeItem here and DownloadItem positions to
        // DownloadDelegate.
        return items.get(position) instanceof NoticeItem;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        return new NoticeViewHolder(LayoutInflater.from(context).inflate(SyntrolResource.getLayoutResIDByName(context,"notice_notification"), parent, false));
    }

    private static final int ICON_WIDTH = 140;
    private static final int ICON_HEIGHT = 140;

    @Override
    public void onBindViewHolder(List<DisplayItem> items, int position, RecyclerView.ViewHolder holder) {
        // Declared final so the Picasso error callback below can reach the holder.
        final NoticeViewHolder viewHolder = (NoticeViewHolder) holder;
        NoticeItem item = (NoticeItem) items.get(position);

        viewHolder.titleView.setText(item.getTitle());
        // Colors are applied as full ARGB ints, so a value without its alpha byte draws invisible
        // text.
        viewHolder.titleView.setTextColor(item.getTitleColor());
        viewHolder.subtitleView.setText(item.getSubTitle());
        viewHolder.subtitleView.setTextColor(item.getSubTitleColor());

        // Asset and digit forms change the background, and an empty value restores the default.
        // Any other value leaves the background the view last had.
        if (!TextUtils.isEmpty(item.getBgUrl())) {
            if(item.getBgUrl().startsWith("assets://")){
                viewHolder.itemView.setBackground(new BitmapDrawable(context.getResources(),SyntrolResource.getBitmapFromAssets(context,item.getBgUrl().replace("assets://",""),-1,-1)));
            }else if(TextUtils.isDigitsOnly(item.getBgUrl())){
                viewHolder.itemView.setBackgroundResource(Integer.valueOf(item.getBgUrl()));
            }
        } else {
            viewHolder.itemView.setBackground(new BitmapDrawable(context.getResources(),SyntrolResource.getBitmapFromAssets(context,"bg_notification.png",-1,-1)));
        }

        // A load still pending from the card's last item would overwrite the icon set here.
        Picasso.with(context).cancelRequest(viewHolder.iconView);
        if (!TextUtils.isEmpty(item.getIconUrl())) {
            if(item.getIconUrl().startsWith("assets://")){
                viewHolder.iconView.setImageBitmap(SyntrolResource.getBitmapFromAssets(context,item.getIconUrl().replace("assets://",""),ICON_WIDTH,ICON_HEIGHT));
            }else if(TextUtils.isDigitsOnly(item.getIconUrl())){
                viewHolder.iconView.setImageResource(Integer.valueOf(item.getIconUrl()));
            } else {
                viewHolder.iconView.setImageBitmap(SyntrolResource.getBitmapFromAssets(context,"bg_default_icon.png",ICON_WIDTH,ICON_HEIGHT));
                // Picasso draws the image into the view once it loads. On error the callback puts
                // back the default icon already set above as the placeholder.
                Picasso.with(context).load(item.getIconUrl()).into(viewHolder.iconView, new Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError() {
                        viewHolder.iconView.setImageBitmap(SyntrolResource.getBitmapFromAssets(context,"bg_default_icon.png",ICON_WIDTH,ICON_HEIGHT));

                    }
                });
            }
        } else {
            // An empty URL gets the default icon; any earlier load was already canceled above.
            viewHolder.iconView.setImageBitmap(SyntrolResource.getBitmapFromAssets(context,"bg_default_icon.png",ICON_WIDTH,ICON_HEIGHT));
        }

    }

    static class NoticeViewHolder extends RecyclerView.ViewHolder {
        public ImageView iconView;
        public TextView titleView;
        public TextView subtitleView;

        public NoticeViewHolder(View itemView) {
            super(itemView);
            // Each card gets this default background once. onBindViewHolder replaces it only for
            // asset, digit or empty bg values.
            itemView.setBackground(new BitmapDrawable(itemView.getResources(), SyntrolResource.getBitmapFromAssets(itemView.getContext(),"bg_notification.png",-1,-1)));
            titleView = (TextView) itemView.findViewById(SyntrolResource.getIdResIDByName(itemView.getContext(),"textView_notice_notification_title"));
            // Title and subtitle autofit between 1 px and the base text size times the screen
            // ratio.
            AutofitHelper.create(titleView).setMaxTextSize(TypedValue.COMPLEX_UNIT_PX, Constant.textSize * Constant.getRatio()).setMinTextSize(1.0F);
            subtitleView = (TextView) itemView.findViewById(SyntrolResource.getIdResIDByName(itemView.getContext(),"textView_notice_notification_subtitle"));
            AutofitHelper.create(subtitleView).setMaxTextSize(TypedValue.COMPLEX_UNIT_PX, Constant.subTextSize * Constant.getRatio()).setMinTextSize(1.0F);
            iconView = (ImageView) itemView.findViewById(SyntrolResource.getIdResIDByName(itemView.getContext(),"imageView_notice_notification_icon"));
        }
    }
}
