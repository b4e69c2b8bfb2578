/*
 * Computes clamped positions along a straight fling line from public fields that callers set
 * directly. computeX and computeY read only the start, direction, distance and bounds.
 */
package scroll;

/**
 * The path of a fling: from the start position along a unit direction for a distance, held
 * within the bounds on each axis.
 */
public final class FlingScroller {
    public int startX;
    public int startY;
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;
    public int duration;
    public int distance;
    public double dirX;
    public double dirY;
    public float currentX;
    public float currentY;

    /**
     * The x position at progress 0..1 of the fling.
     */
    public float computeX(float progress) {
        // With startX 100, dirX 0.6, distance 500 and progress 0.5 the result is 250; with maxX
        // 200 it is 200.
        return clamp(startX + dirX * distance * progress, minX, maxX);
    }

    public float computeY(float progress) {
        return clamp(startY + dirY * distance * progress, minY, maxY);
    }

    private static float clamp(double value, int min, int max) {
        // min is applied last, so it wins when min exceeds max.
        return (float) Math.max(min, Math.min(max, value));
    }
}
