// Stand-in for the rating prompt's "never" button: turns the prompt off, then dismisses.
package e2;

import android.content.Context;
import android.content.DialogInterface;

public class b_2 implements DialogInterface.OnClickListener {
    private final c_2 rater;

    public b_2(c_2 rater) {
        this.rater = rater;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        rater.getContext().getSharedPreferences("AppRater", Context.MODE_PRIVATE).edit().putBoolean("show", false).apply();
        dialog.dismiss();
    }
}
