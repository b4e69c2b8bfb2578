/*
 * Forwards a click on a list item to the owning activity's handleItemClick with the stored page
 * index and false as the second argument.
 */
package com.ixtevo.plus;

import android.view.View;

public final class PageClickListener implements View.OnClickListener {
    public final BookActivity.BookItemViewHolder.ItemActions pageRef;
    public final int pageIndex;
    public PageClickListener(BookActivity.BookItemViewHolder.ItemActions pageRef, int pageIndex) {
        this.pageRef = pageRef;
        this.pageIndex = pageIndex;
    }
    @Override
    public final void onClick(View item) {
        BookActivity activity = pageRef.getActivity();
        activity.handleItemClick(pageIndex, false);
    }
}
