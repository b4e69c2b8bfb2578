// Stand-in for the rating prompt dialog builder: "rate" opens the store page for package b.
package e2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class c_2 extends AlertDialog.Builder {
    public String b;

    public c_2(Context context) {
        super(context);
    }

    public class a_2 implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + b)));
            dialog.dismiss();
        }
    }
}
