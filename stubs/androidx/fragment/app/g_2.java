// Stand-in for the PDF viewer's file source: a file and a mode.
package androidx.fragment.app;

import java.io.File;

public class g_2 {
    public final File file;
    public final int mode;

    public g_2(File file, int mode) {
        this.file = file;
        this.mode = mode;
    }
}
