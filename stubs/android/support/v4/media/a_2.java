// Stand-in for a small float helper: (a - b) * t + c.
package android.support.v4.media;

public class a_2 {
    public static float a(float a, float b, float t, float c) {
        return (a - b) * t + c;
    }
}
