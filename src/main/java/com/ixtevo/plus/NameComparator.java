/*
 * A raw comparator that casts both arguments to BookActivity.BookFile, so any other type throws
 * ClassCastException, and then compares their names with String.compareTo.
 */
package com.ixtevo.plus;

import java.util.Comparator;

/**
 * Orders BookFile entries by name using case-sensitive String order. For example, "B2" comes
 * before "a1".
 */
public final class NameComparator implements Comparator {

    @Override
    public int compare(Object obj1, Object obj2) {
        BookActivity.BookFile item1 = (BookActivity.BookFile) obj1;
        BookActivity.BookFile item2 = (BookActivity.BookFile) obj2;
        return item1.name.compareTo(item2.name);
    }
}
