/*
 * Checks the ordering and capacity rules of NotificationItemAdapter without a RecyclerView,
 * reading its items list through a test subclass. Notices sort ahead of downloads and newer
 * downloads ahead of older ones. The list holds at most two entries, so adding a third drops the
 * oldest download.
 */
package com.seltatro.rtvservice.notification.widget;

import static org.junit.Assert.assertEquals;

import com.seltatro.rtvservice.notification.widget.content.DisplayItem;
import com.seltatro.rtvservice.notification.widget.content.DownloadItem;
import com.seltatro.rtvservice.notification.widget.content.NoticeItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationItemAdapterTest {

    private static class Adapter extends NotificationItemAdapter {
        Adapter() {
            super(RuntimeEnvironment.getApplication());
        }

        /**
         * Concatenates the id and title of every item in order, so "na1" means notice n, then
         * download a with title 1.
         */
        String shown() {
            StringBuilder s = new StringBuilder();
            for (DisplayItem item : items) {
                s.append(item.getId()).append(item.getTitle());
            }
            return s.toString();
        }
    }

    private static DisplayItem download(String id, String title) {
        return DownloadItem.create(id, title, "", "");
    }

    @Test
    public void noticesComeFirstNewestFirstAndAtMostTwoCards() {
        Adapter adapter = new Adapter();
        adapter.add(download("a", "1"));
        adapter.add(NoticeItem.createItem("n", "", "", "", 0, 0));
        assertEquals("na1", adapter.shown());
        // With a notice and one download already held, adding b evicts a.
        adapter.add(download("b", "1"));
        assertEquals("nb1", adapter.shown());
        adapter.update(download("b", "2"));
        // Updating an unknown id leaves the list unchanged.
        adapter.update(download("x", "3"));
        assertEquals("nb2", adapter.shown());
        adapter.remove("n");
        adapter.add(download("c", "1"));
        assertEquals("c1b2", adapter.shown());
        // A new notice goes first and pushes out the older download b.
        adapter.add(NoticeItem.createItem("m", "", "", "", 0, 0));
        assertEquals("mc1", adapter.shown());
        adapter.remove(1);
        assertEquals("m", adapter.shown());
        adapter.remove(0);
        adapter.add(download("d", "1"));
        adapter.add(download("e", "1"));
        adapter.remove(1);
        assertEquals("", adapter.shown());
    }
}
