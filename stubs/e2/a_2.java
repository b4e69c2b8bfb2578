// Stand-in for the rating prompt's "not now" button: dismisses the dialog.
package e2;

import android.content.DialogInterface;

public class a_2 implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
