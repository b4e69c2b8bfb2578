// Stand-in for androidx's accessibility action command: performs the action on a view.
package androidx.core.view.accessibility;

import android.view.View;

public interface AccessibilityViewCommand {
    boolean perform(View view, CommandArguments arguments);

    /** The action's arguments; the callers here take none. */
    abstract class CommandArguments {
    }
}
