// Stand-in for the rating prompt dialog builder: "rate" opens the store page of the package.
package apprater;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class AppRaterDialogBuilder extends AlertDialog.Builder {
    public String packageName;

    public AppRaterDialogBuilder(Context context) {
        super(context);
    }

    public class RateListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            dialog.dismiss();
        }
    }
}
