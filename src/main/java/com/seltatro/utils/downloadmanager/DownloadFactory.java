/*
 * Builds the download tasks, whose constructors are package-private, so code outside this package
 * can create them only through here.
 */
package com.seltatro.utils.downloadmanager;

import java.util.List;

public class DownloadFactory {

    public static DownloadTask create(String url, String folder, String name) {
        // The file lands at folder/name; the folder itself is made when the download runs, not
        // here.
        return new DownloadTask(url, folder, name);
    }

    /** URL i goes into folder i under the URL's last path segment; ids and id name the batch only. */
    public static MultipleDownloadTask create(List<String> urls, List<String> folders, List<String> ids, String id) {
        return new MultipleDownloadTask(urls, folders);
    }
}
