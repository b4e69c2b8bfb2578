package com.ixtevo.plus;

import java.util.Comparator;

/**
 * Orders entries by group, then by title ignoring case when the keys are equal.
 */
public final class EntryComparator implements Comparator {
    @Override
    public final int compare(Object o1, Object o2) {
        BookIndex.Entry entry1 = (BookIndex.Entry) o1;
        BookIndex.Entry entry2 = (BookIndex.Entry) o2;
        int result = entry1.group.compareTo(entry2.group);
        if (result == 0) { result = entry1.title.compareToIgnoreCase(entry2.title); }
        return result;
    }
}
