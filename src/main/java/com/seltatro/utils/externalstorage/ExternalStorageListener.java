/*
 * Callback for ExternalStorageHelper.registerReceiver: a mount hands over a ready
 * ExternalStorageInfo, while an unmount hands over only the path.
 */
package com.seltatro.utils.externalstorage;

public interface ExternalStorageListener {
    void onMounted(ExternalStorageInfo info);

    void onUnMounted(String path);
}
