/*
 * Runs one of four actions chosen by kind. A kind of 0 hides the player's top bar and 2 shows it,
 * 1 finishes the player, and any other value finishes a book-delete activity. The target must be
 * of the matching class, or the cast throws ClassCastException.
 */
package app.task;

import com.ixtevo.plus.BookDeleteActivity;
import com.ixtevo.plus.SproutPlayerActivity;

import androidx.appcompat.app.AppCompatActivity;

public final class PlayerTask implements Runnable {
    public PlayerTask(AppCompatActivity target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
        case 0:
            ((SproutPlayerActivity) target).setTopBarVisible(false);
            break;
        case 1:
            ((SproutPlayerActivity) target).finish();
            break;
        case 2:
            ((SproutPlayerActivity) target).setTopBarVisible(true);
            break;
        default:
            ((BookDeleteActivity) target).finish();
            break;
        }
    }

    public final int kind;
    public final AppCompatActivity target;
}
