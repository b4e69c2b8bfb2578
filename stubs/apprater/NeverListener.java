// Stand-in for the rating prompt's "never" button: turns the prompt off, then dismisses.
package apprater;

import android.content.Context;
import android.content.DialogInterface;

public class NeverListener implements DialogInterface.OnClickListener {
    private final AppRaterDialogBuilder rater;

    public NeverListener(AppRaterDialogBuilder rater) {
        this.rater = rater;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        rater.getContext().getSharedPreferences("AppRater", Context.MODE_PRIVATE).edit().putBoolean("show", false).apply();
        dialog.dismiss();
    }
}
