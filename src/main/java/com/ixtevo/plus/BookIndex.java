/*
 * Holds a flat list of index entries and a map from each group to the slice of that list it
 * occupies. getEntry turns a group and a position inside it into a list index. All the types are
 * Serializable, so the whole index can go through object streams.
 */
package com.ixtevo.plus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The book index of the init reply: entries sorted by group, and per group the run of entries it
 * holds.
 */
public final class BookIndex implements Serializable {

    public ArrayList<Entry> entries = new ArrayList<>();

    public HashMap<Integer, Range> groupRanges = new HashMap<>();

    public static final class Entry implements Serializable {
        public final String dir;
        public final Integer group;
        public final String title;
        public final int stamp;
        public final int size;
        public final boolean isNew;

        public Entry(String dir, int group, String title, int stamp, int size, boolean isNew) {
            this.dir = dir;
            this.group = group;
            this.title = title;
            this.stamp = stamp;
            this.size = size;
            this.isNew = isNew;
        }
    }

    public static final class Range implements Serializable {
        public final int start;
        public final int count;

        public Range(int start, int count) {
            this.start = start;
            this.count = count;
        }
    }

    /**
     * The index-th entry of the group, or null when the group is unknown or the index lies outside
     * its range.
     */
    public Entry getEntry(int group, int index) {
        Range range = groupRanges.get(group);
        if (range == null || index < 0 || index >= range.count) {
            return null;
        }
        // The range is assumed to lie within entries. With Range(5, 3), index 2 reads
        // entries.get(7) and index 3 returns null.
        return entries.get(range.start + index);
    }
}
