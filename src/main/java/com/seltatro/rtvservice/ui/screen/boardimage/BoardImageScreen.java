/*
 * Displays the asset board_image.png full screen, hidden until a BoardImageMessage asks to show
 * it. The image is decoded once in the constructor, and each message toggles its visibility on the
 * main thread.
 */
package com.seltatro.rtvservice.ui.screen.boardimage;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.seltatro.rtvservice.SyntrolResource;
import com.seltatro.rtvservice.ui.screen.base.BoardImageMessage;
import com.seltatro.rtvservice.ui.screen.base.ScreenView;

/**
 * Shows the asset board_image.png while the last BoardImageMessage said true; hidden at first.
 */
public class BoardImageScreen extends ScreenView {
    private final ImageView imageView;

    public BoardImageScreen(Context context) {
        super(context);
        imageView = new ImageView(context);
        // -1, -1 keeps the asset at its own size. If the asset can't be read, the bitmap is null
        // and the view shows nothing.
        imageView.setImageBitmap(SyntrolResource.getBitmapFromAssets(context, "board_image.png", -1, -1));
        imageView.setVisibility(View.GONE);
        addView(imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    public Object onMessage(Object msg) {
        if (msg instanceof BoardImageMessage) {
            final boolean show = ((BoardImageMessage) msg).isShow();
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    imageView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        }
        // Always null, and other message types are ignored.
        return null;
    }
}
