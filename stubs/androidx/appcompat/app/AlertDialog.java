// Stand-in for androidx AlertDialog: only its Builder, which is the platform builder.
package androidx.appcompat.app;

import android.content.Context;

public final class AlertDialog {
    /**
     * create() here yields a platform AlertDialog, where androidx's Builder yields an androidx
     * AlertDialog.
     */
    public static class Builder extends android.app.AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
