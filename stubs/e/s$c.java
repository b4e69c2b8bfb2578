// Stand-in for appcompat's animator holder: an s that belongs to an outer s holding the view.
package e;

import app.ui.s;

public class s$c extends s {
    public final s this$0;

    public s$c(s outer) {
        this$0 = outer;
    }
}
