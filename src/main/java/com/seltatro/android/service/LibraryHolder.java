/*
 * Holds a library's URL and target folder and carries both through a Parcel: writeToParcel writes
 * the two strings, and CREATOR builds a new holder from them.
 */
package com.seltatro.android.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A library file to fetch: its URL and the folder it goes into.
 */
public class LibraryHolder implements Parcelable {
    private final String libraryUrl;
    private final String parent;

    public LibraryHolder(String libraryUrl, String parent) {
        this.libraryUrl = libraryUrl;
        this.parent = parent;
    }

    public String getLibraryUrl() {
        return libraryUrl;
    }

    public String getParent() {
        return parent;
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(libraryUrl);
        dest.writeString(parent);
    }

    public static final Creator<LibraryHolder> CREATOR = new Creator<LibraryHolder>() {
        @Override
        public LibraryHolder createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first string read becomes the URL and
            // the second the parent. This matches the write order, and swapping the writes would
            // swap the fields.
            return new LibraryHolder(in.readString(), in.readString());
        }

        @Override
        public LibraryHolder[] newArray(int size) {
            return new LibraryHolder[size];
        }
    };
}
