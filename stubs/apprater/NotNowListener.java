// Stand-in for the rating prompt's "not now" button: dismisses the dialog.
package apprater;

import android.content.DialogInterface;

public class NotNowListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
