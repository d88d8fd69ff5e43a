/*
 * Drives NotificationService under Robolectric through a fresh AppHost per test and checks the
 * floating cards it lays out in its RecyclerView. Notifications either come from
 * NotificationManager by type and are registered against the host app, or arrive through
 * SyntrolService from a controller socket. The helpers read the first card's views only after
 * pumping the host and idling the main looper, so assertions see the state after pending posts and
 * timers have run. Time moves only through idle, which lets the tests check the four-second
 * display limit without real waiting.
 */
package com.seltatro.rtvservice.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltatro.AppHost;
import com.seltatro.rtvservice.SyntrolResource;
import com.seltatro.rtvservice.syntrol.SyntrolService;
import com.seltatro.ruulai.downloader.doudizhu.R;
import com.seltatro.utils.notification.BaseNotification;
import com.seltatro.utils.notification.DownloadNotification;
import com.seltatro.utils.notification.INotificationSender;
import com.seltatro.utils.notification.NoticeItem;
import com.seltatro.utils.notification.NoticeNotification;
import com.seltatro.utils.notification.NotificationManager;

import java.io.OutputStream;
import java.net.Socket;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    /**
     * Asset name of the boy avatar. It is an expected picture in two tests and, in the notice
     * test, a picture that must not match.
     */
    private static final String BOY = "notification_avatar_boy.png";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private AppHost host;
    private NotificationService service;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own host rooted in a new temporary folder, so files one test writes
        // never reach another.
        host = new AppHost(tmp.newFolder());
        service = host.service(NotificationService.class);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Binds the notification type to the host app, then pumps the host so the bind completes
     * before the first pop. The last test shows that an item from an unregistered notification
     * cannot pop.
     */
    private BaseNotification register(String type) {
        BaseNotification n = NotificationManager.getNotification(type);
        n.register(host.app);
        host.pump();
        return n;
    }

    /**
     * Runs pending host work, then moves the main looper clock forward by millis so scheduled
     * removals and posts fire. idle(0) only flushes what is due now.
     */
    private void idle(long millis) {
        host.pump();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Returns the root view of the card at an adapter position, or null when no holder is laid out
     * there. The tests use the null to show that a card is gone or that only one card is shown.
     */
    private View card(int position) {
        idle(0);
        RecyclerView.ViewHolder holder = service.recyclerView.findViewHolderForAdapterPosition(position);
        return holder != null ? holder.itemView : null;
    }

    /**
     * text, color and icon always read from card 0 and fail with an exception when no card is
     * shown.
     */
    private String text(int id) {
        return ((TextView) card(0).findViewById(id)).getText().toString();
    }

    private int color(int id) {
        return ((TextView) card(0).findViewById(id)).getCurrentTextColor();
    }

    private Drawable icon(int id) {
        return ((ImageView) card(0).findViewById(id)).getDrawable();
    }

    /**
     * Compares pixels, not drawable identity. The shown bitmap must equal the asset decoded at 140
     * by 140, so a non-bitmap drawable or a different picture counts as not shown.
     */
    private boolean shows(int id, String asset) {
        Drawable d = icon(id);
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap()
                .sameAs(SyntrolResource.getBitmapFromAssets(host.app, asset, 140, 140));
    }

    /**
     * An empty string means the count view is hidden, so a single pending download reads as no
     * badge.
     */
    private String badge() {
        idle(0);
        return service.countView.getVisibility() == View.VISIBLE ? service.countView.getText().toString() : "";
    }

    @Test
    public void noticeShowsCardGoneAfterFourSecondsAndReplaced() throws Exception {
        NoticeNotification notice = (NoticeNotification) register("notice_notification");
        NoticeItem item = notice.obtainNotificationItem("Hello", "World", "assets://notification_avatar_girl.png");
        item.setTitleColor(0xff00eaff);
        assertTrue(item.pop());
        assertTrue(service.rootView.isAttachedToWindow());
        assertEquals("Hello", text(R.id.textView_notice_notification_title));
        assertEquals(0xff00eaff, color(R.id.textView_notice_notification_title));
        assertEquals("World", text(R.id.textView_notice_notification_subtitle));
        assertEquals(0xffffffff, color(R.id.textView_notice_notification_subtitle));
        assertTrue(shows(R.id.imageView_notice_notification_icon, "notification_avatar_girl.png"));
        // A different avatar must not match, which proves shows compares content rather than
        // accepting any bitmap.
        assertFalse(shows(R.id.imageView_notice_notification_icon, BOY));

        // At 3000 ms the first notice is still up, and the second pop replaces it in the same card
        // instead of adding one below.
        idle(3000);
        // A decimal resource id given as the icon string is loaded as that drawable. The check
        // compares constant state because each getDrawable call makes a new Drawable object.
        assertTrue(notice.popNotice("Second", null, String.valueOf(android.R.drawable.star_on)));
        // 4500 ms after the first pop and 1500 ms after the second, only one card exists and it
        // holds the second notice, so the four-second limit restarted with the replacement.
        idle(1500);
        assertNull(card(1));
        assertEquals("Second", text(R.id.textView_notice_notification_title));
        assertSame(host.app.getDrawable(android.R.drawable.star_on).getConstantState(),
                icon(R.id.imageView_notice_notification_icon).getConstantState());
        // 1500 + 2600 = 4100 ms after the second pop, past four seconds, so the card is removed.
        idle(2600);
        assertNull(card(0));

        // The icon URL points at loopback port 1, and the card ends up showing the bg_default_icon
        // asset instead of a downloaded image. The loop keeps idling so the load result can be
        // posted to the card.
        assertTrue(notice.popNotice("Third", null, "http://127.0.0.1:1/icon.png"));
        assertTrue(host.await(8000, () -> {
            idle(20);
            return icon(R.id.imageView_notice_notification_icon) != null;
        }));
        assertTrue(shows(R.id.imageView_notice_notification_icon, "bg_default_icon.png"));
    }

    @Test
    public void downloadCardsStartUpdateFinishWithCountBadge() throws Exception {
        DownloadNotification download = (DownloadNotification) register("download_notification");
        // startDownload returns the id that later updates or finishes that download.
        String a = download.startDownload("A", "assets://" + BOY);
        View card = card(0);
        assertEquals("A", text(R.id.textView_download_notification_title));
        assertTrue(shows(R.id.imageView_download_notification_icon, BOY));
        // With one download pending, the badge is hidden.
        assertEquals("", badge());
        assertTrue(download.updateDownloadProgress(a, 50, "A half", "assets://" + BOY));
        // Updating an existing id rebinds the same card view rather than making a new one.
        assertSame(card, card(0));
        assertEquals("A half", text(R.id.textView_download_notification_title));
        assertEquals("50%", text(R.id.textView_download_notification_progress));

        String b = download.startDownload("B", null);
        String c = download.startDownload("C", null);
        // onBind(null) still returns a working sender binder, used here in-process through the
        // AIDL stub.
        INotificationSender sender = INotificationSender.Stub.asInterface(service.onBind(null));
        // A truncated JSON payload and a finish command under another notification type are both
        // dropped: C stays on top and the badge still counts three.
        sender.send("download_notification", "{\"opt\":");
        sender.send("other_notification", "{\"opt\":\"finish\",\"id\":\"" + c + "\"}");
        assertEquals("C", text(R.id.textView_download_notification_title));
        // Only the newest download is laid out as a card, and the badge counts all three.
        assertNull(card(1));
        assertEquals("3", badge());

        // Finishing the top download brings back A with its last title and progress rather than B,
        // and the badge drops to two.
        assertTrue(download.finishDownload(c));
        assertEquals("A half", text(R.id.textView_download_notification_title));
        assertEquals("50%", text(R.id.textView_download_notification_progress));
        assertEquals("2", badge());
        // Finishing B while A is shown leaves A in place, and with one download left the badge is
        // hidden again.
        download.finishDownload(b);
        assertEquals("A half", text(R.id.textView_download_notification_title));
        assertNull(card(1));
        assertEquals("", badge());
        download.finishDownload(a);
        assertNull(card(0));
    }

    @Test
    public void playerAndFailureNoticedAndFailedPopRegistersAgain() throws Exception {
        // host.start() brings up SyntrolService, which takes controllers on a socket and posts
        // notices through this service.
        host.start();
        SyntrolService syntrol = host.service(SyntrolService.class);
        final IBinder local = service.onBind(null);
        // The plain Binder has no attached interface, so asInterface returns a proxy. test() then
        // goes through parcel marshalling and onTransact before reaching the real binder.
        assertTrue(INotificationSender.Stub.asInterface(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return local.transact(code, data, reply, flags);
            }
        }).test());
        try (Socket socket = new Socket("127.0.0.1", AppHost.controllerPort(syntrol))) {
            OutputStream out = socket.getOutputStream();
            // Two semicolon-terminated messages: connect, then register with a profile username
            // that appears in the notice subtitle.
            out.write(("{\"time\":1,\"client_uuid\":\"c1\",\"action\":\"connect\"};{\"time\":2,\"client_uuid\":\"c1\","
                    + "\"action\":\"register\",\"detail\":{\"profile\":{\"info\":{\"username\":\"Ann\"}}}};").getBytes("UTF-8"));
            out.flush();
            // The connect notice arrives asynchronously, so the test polls until a card exists.
            assertTrue(host.await(10000, () -> card(0) != null));
            assertEquals("连接成功", text(R.id.textView_notice_notification_title));
            assertEquals(0xff00eaff, color(R.id.textView_notice_notification_title));
            assertEquals("Ann 刚刚连接上了设备!", text(R.id.textView_notice_notification_subtitle));
            // The profile carries only a username, and the card shows the boy avatar asset.
            assertTrue(shows(R.id.imageView_notice_notification_icon, BOY));

            // This item comes from a notification that was never registered against the host, so
            // its pop fails.
            NoticeItem unsent = ((NoticeNotification) NotificationManager.getNotification("notice_notification"))
                    .obtainNotificationItem("Lost", null, null);
            assertFalse(unsent.pop());
            // showItem answers the failed pop by binding once more, which adds exactly one bound
            // service connection.
            int bound = shadowOf(host.app).getBoundServiceConnections().size();
            syntrol.showItem(unsent);
            assertEquals(bound + 1, shadowOf(host.app).getBoundServiceConnections().size());
            // Pumps so the new binding connects before the next notice is shown.
            host.pump();
            syntrol.showColoredNotice("Again", null, null);
            assertTrue(host.await(5000, () -> "Again".equals(text(R.id.textView_notice_notification_title))));

            // A failed notice replaces the card background with the bg_fail_notification asset,
            // compared against that asset decoded with -1 for both dimensions.
            syntrol.showNotice("Failed", "g1", true);
            assertTrue(host.await(5000, () -> "Failed".equals(text(R.id.textView_notice_notification_title))));
            assertTrue(((BitmapDrawable) card(0).getBackground()).getBitmap()
                    .sameAs(SyntrolResource.getBitmapFromAssets(host.app, "bg_fail_notification.png", -1, -1)));
        }
    }
}
