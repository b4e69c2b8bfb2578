/*
 * Static helpers with no shared state. They write and read objects in the app's private storage
 * through Java serialization, read a whole stream as UTF-8 text, convert dp to pixels by the
 * system display density, and decode a file into a bitmap.
 */
package util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Small helpers: objects saved to and loaded from the app's private files, asset text, dp and
 * bitmaps.
 */
public final class DensityUtil {

    /**
     * Writes the object, serialized, to the private file of that name.
     */
    public static void save(Context context, String name, Object object) {
        // MODE_PRIVATE replaces any earlier content. The object and everything it references must
        // be Serializable, and a failed write is only printed, so the caller is not told.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE))) {
            out.writeObject(object);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The object saved under the name, or null when there is none or it can't be read.
     */
    public static Object loadObject(Context context, String name) {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(name))) {
            return in.readObject();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the stream to its end as UTF-8 text and closes it.
     */
    public static String readText(InputStream stream) throws IOException {
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            // Decoding once at the end keeps multi-byte characters intact when they straddle two
            // reads.
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    public static int dpToPx(float dp) {
        // Uses the system density, not a context's. At density 2.0, 1.5 dp rounds to 3 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * The decoded image of the file, or null when it is absent or not an image.
     */
    public static Bitmap loadBitmap(File file) {
        if (!file.exists()) {
            return null;
        }
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }
}
