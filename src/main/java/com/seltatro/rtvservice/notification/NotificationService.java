/*
 * Shows a floating, non-touchable overlay of notification cards that other processes drive through
 * the INotificationSender binder returned from onBind. Each send call parses a JSON string, builds
 * a NoticeItem or DownloadItem and posts it to ServiceHandler, so every view and list change runs
 * on the thread that created the service rather than on a binder thread. Notices get a dismissal
 * message four seconds after they are shown. Downloads stay until a finish message and are also
 * kept in pendingItems, whose size drives the red count badge. createView must run before any
 * badge or adapter work; onCreate runs it when no view exists yet.
 */
package com.seltatro.rtvservice.notification;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.seltatro.android.app.BaseService;
import com.seltatro.rtvservice.SyntrolResource;
import com.seltatro.rtvservice.notification.widget.NotificationItemAdapter;
import com.seltatro.rtvservice.notification.widget.content.DisplayItem;
import com.seltatro.rtvservice.notification.widget.content.DownloadItem;
import com.seltatro.rtvservice.notification.widget.content.NoticeItem;
import com.seltatro.utils.Constant;
import com.seltatro.utils.notification.INotificationSender;
import com.seltatro.utils.notification.NotificationManager;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService extends BaseService {
    protected static final int MSG_SHOW_NOTICE = 0;
    protected static final int MSG_SHOW_DOWNLOAD = 1;
    protected static final int MSG_UPDATE_DOWNLOAD = 2;
    protected static final int MSG_REMOVE_DOWNLOAD = 3;
    protected static final int MSG_REFRESH_COUNT = 4;
    protected static final int MSG_DISMISS_NOTICE = 6;

    private static final String LOG_TAG = NotificationService.class.getSimpleName();

    /**
     * Built by a field initializer, so the handler binds to the looper of the thread constructing
     * the service; the binder posts through it to leave its own thread.
     */
    ServiceHandler handler = new ServiceHandler(this);
    View rootView;
    WindowManager windowManager;
    WindowManager.LayoutParams layoutParams;
    TextView countView;
    RecyclerView recyclerView;
    NotificationItemAdapter itemAdapter;

    NotificationManager notificationManager;
    /**
     * Holds downloads that have started and not yet finished, newest at the head because
     * showDownload pushes there, so the tail is the oldest. The badge shows this size, not the
     * number of visible cards.
     */
    LinkedList<DisplayItem> pendingItems;

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = new NotificationManager();
        pendingItems = new LinkedList<>();
        // This check keeps a repeated createView from adding a second overlay window.
        if (rootView == null) {
            createView();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {

        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {

        // Returning true asks the system to call onRebind, instead of onBind, when clients bind
        // again after all of them have unbound.
        return true;
    }

    private void createView() {
        Log.d(tag(), "createView");
        // The view is inflated with a null parent because addView below makes it a window root.
        // Layout and id resources are looked up by name at run time.
        rootView = LayoutInflater.from(getApplicationContext()).inflate(SyntrolResource.getLayoutResIDByName(getApplicationContext(), "view_notification"), null);
        countView = (TextView) rootView.findViewById(SyntrolResource.getIdResIDByName(getApplicationContext(), "textView_notification_tag"));
        GradientDrawable drawable = new GradientDrawable();
        // The badge is opaque red with a corner radius scaled by the screen ratio; for example, a
        // ratio of 1.5 gives a 12 px radius.
        drawable.setColor(0xffcc0000);
        drawable.setCornerRadius(8 * Constant.getRatio());
        countView.setBackground(drawable);

        recyclerView = (RecyclerView) rootView.findViewById(SyntrolResource.getIdResIDByName(getApplicationContext(), "recyclerView_notification"));
        itemAdapter = new NotificationItemAdapter(this);
        recyclerView.setAdapter(itemAdapter);
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        // Without this, each notifyItemChanged from a download update would cross-fade the whole
        // card on every progress step.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        // The third argument reverses the layout, so adapter position 0 sits at the bottom of the
        // strip and later positions stack upward.
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true));

        windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
        // The window is toast-type and takes neither focus nor touches, so input goes to whatever
        // lies beneath it. It spans the full height at the bottom-end edge and is 600 px times the
        // ratio wide.
        layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        layoutParams.gravity = Gravity.END | Gravity.BOTTOM;
        layoutParams.width = (int)(600* Constant.getRatio());
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        windowManager.addView(rootView, layoutParams);
        // Hides the badge at start, because pendingItems is still empty here.
        refreshCount();
    }

    private void showNotice(NoticeItem msg) {
        if (rootView == null) {
            createView();
        }
        if (itemAdapter != null) {
            // Any card with the same priority is dropped first, then add places the new card by
            // priority.
            itemAdapter.remove(msg.getPriority());
            itemAdapter.add(msg);
            // The message carries this item, and removeItem drops the first card with its id 4000
            // ms later. If that card is already gone, another card sharing the id is removed
            // instead; with none, nothing changes.
            Message dismissMsg = handler.obtainMessage(MSG_DISMISS_NOTICE, msg);
            handler.sendMessageDelayed(dismissMsg, 4000);
        }
    }

    /**
     * Handles both download "finish" and notice dismissal. Requires createView to have run, since
     * itemAdapter is used unchecked. Only downloads touch pendingItems: the first entry with the
     * same id is dropped, then, if its card was shown, the oldest remaining download is added back
     * into the freed slot.
     */
    private void removeItem(DisplayItem toRemove) {
        // This count is taken before removal. Comparing against it afterwards tells whether the id
        // actually matched a visible card.
        int shown = itemAdapter.getItemCount();
        itemAdapter.remove(toRemove.getId());
        if (toRemove instanceof DownloadItem) {
            Iterator<DisplayItem> iterator = pendingItems.iterator();
            while (iterator.hasNext()) {
                DisplayItem pendingItem = iterator.next();
                if (pendingItem.getId().equals(toRemove.getId())) {
                    iterator.remove();
                    break;
                }
            }
            refreshCount();
            // Example: two cards shown and three pending. Finishing a shown download drops the
            // card count to 1 and pendingItems to 2, so one pending download fills the slot.
            if (itemAdapter != null && !pendingItems.isEmpty() && itemAdapter.getItemCount() < shown) {
                itemAdapter.add(pendingItems.getLast());
            }
        }
    }

    private void showDownload(DownloadItem data) {
        if (rootView == null) {
            createView();
        }
        if (itemAdapter != null) {
            itemAdapter.remove(data.getPriority());
            itemAdapter.add(data);
        }
        // A repeated start with the same id pushes a second entry, and each finish drops only one
        // of them.
        pendingItems.push(data);
        refreshCount();
    }

    /**
     * Unlike the show paths, this never creates the view and leaves pendingItems and the badge
     * alone. It only copies the new fields into the card whose id matches.
     */
    private void updateDownload(DownloadItem data) {
        if (itemAdapter != null) {
            itemAdapter.update(data);
        }
    }

    /**
     * Needs countView, so createView must have run first. The badge hides at 0 or 1 pending
     * download; at 3 it shows "3".
     */
    private void refreshCount() {
        countView.setText(String.valueOf(pendingItems.size()));
        if (pendingItems.size() <= 1) {
            countView.setVisibility(View.GONE);
        } else {
            countView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        // Removes the overlay only if it was added, and clears rootView so the view is not removed
        // twice.
        if (windowManager != null && rootView != null) {
            windowManager.removeView(rootView);
            rootView = null;
        }
        super.onDestroy();
    }

    /**
     * Maps the opt field to a message code. Any value other than "start" or "update", including a
     * missing opt, falls back to removal, so an opt such as "cancel" ends the download like
     * "finish".
     */
    private int parseOpt(String opt) {
        int what = MSG_REMOVE_DOWNLOAD;
        if (opt.equals("start")) {
            what = MSG_SHOW_DOWNLOAD;
        } else if (opt.equals("update")) {
            what = MSG_UPDATE_DOWNLOAD;
        } else if (opt.equals("finish")) {
            what = MSG_REMOVE_DOWNLOAD;
        }
        return what;
    }

    /**
     * These methods run on binder threads, so send only parses the JSON and posts a message; it
     * touches no view or list.
     */
    private INotificationSender.Stub binder = new INotificationSender.Stub() {
        @Override
        public boolean test() throws RemoteException {
            return true;
        }

        @Override
        public void send(String type, String dataStr) throws RemoteException {
            JSONObject data = null;
            try {
                data = new JSONObject(dataStr);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "not an avaliable json string!");
            }

            // Invalid JSON is logged and the call returns with nothing shown. A type other than
            // the two handled below is ignored too.
            if (data != null) {
                if (type.equals("notice_notification")) {

                    String id = data.optString("id");
                    String title = data.optString("title");
                    String subTitle = data.optString("sub_title");
                    String iconUrl = data.optString("icon_url");
                    int titleColor;
                    try {
                        // Colors are signed decimal int strings, and a missing or non-numeric
                        // value gives opaque white. Alpha is the top byte, so opaque red is sent
                        // as -65536 (0xFFFF0000), while 16711680 gives the same red with zero
                        // alpha.
                        titleColor = Integer.parseInt(data.optString("title_color"));
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "not avaliable color");
                        titleColor = 0xffffffff;
                    }
                    int subTitleColor;
                    try {
                        subTitleColor = Integer.parseInt(data.optString("sub_title_color"));
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "not avaliable color");
                        subTitleColor = 0xffffffff;
                    }

                    String bgUrl = data.optString("bg_url");
                    NoticeItem msg = NoticeItem.createItem(id, title, subTitle, iconUrl, titleColor, subTitleColor);
                    if (!TextUtils.isEmpty(bgUrl)) {
                        msg.setBgUrl(bgUrl);
                    }
                    handler.obtainMessage(MSG_SHOW_NOTICE, msg).sendToTarget();
                } else if (type.equals("download_notification")) {

                    String opt = data.optString("opt");
                    String id = data.optString("id");
                    String title = data.optString("title");
                    String iconUrl = data.optString("icon_url");
                    String subTitle = data.optString("sub_title");

                    // Every opt builds the same DownloadItem from the same fields, although
                    // removeItem reads only its id.
                    handler.obtainMessage(parseOpt(opt), DownloadItem.create(id, title, subTitle, iconUrl)).sendToTarget();
                }
            }
        }
    };

    /**
     * The handler is static and holds the service weakly, so queued messages such as the
     * four-second dismissals do not keep the service reachable. If the service has been collected,
     * messages are dropped.
     */
    public static class ServiceHandler extends Handler {
        WeakReference<NotificationService> serviceRef;

        public ServiceHandler(NotificationService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            NotificationService service = serviceRef.get();
            if (service != null) {
                switch (msg.what) {
                    case MSG_SHOW_NOTICE:
                        service.showNotice((NoticeItem) msg.obj);
                        break;
                    case MSG_SHOW_DOWNLOAD:
                        service.showDownload((DownloadItem) msg.obj);
                        break;
                    case MSG_UPDATE_DOWNLOAD:
                        service.updateDownload((DownloadItem) msg.obj);
                        break;
                    case MSG_REMOVE_DOWNLOAD:
                        service.removeItem((DisplayItem) msg.obj);
                        break;
                    case MSG_REFRESH_COUNT:
                        service.refreshCount();
                        break;
                    // Timed notice dismissal and download finish share removeItem; only a
                    // DownloadItem there also updates pendingItems and the badge.
                    case MSG_DISMISS_NOTICE:
                        service.removeItem((DisplayItem) msg.obj);
                        break;
                }
            }
        }
    }
}
