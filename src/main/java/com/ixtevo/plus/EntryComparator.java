package com.ixtevo.plus;

import java.util.Comparator;

/**
 * Orders entries by sortKey, then by name ignoring case when the keys are equal.
 */
public final class EntryComparator implements Comparator {
    @Override
    public final int compare(Object o1, Object o2) {
        BookIndex.BookEntry entry1 = (BookIndex.BookEntry) o1;
        BookIndex.BookEntry entry2 = (BookIndex.BookEntry) o2;
        int result = entry1.sortKey.compareTo(entry2.sortKey);
        if (result == 0) { result = entry1.name.compareToIgnoreCase(entry2.name); }
        return result;
    }
}
