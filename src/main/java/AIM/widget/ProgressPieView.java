/*
 * Draws a round progress indicator. An outline ring fills the view, and a thicker arc inside it
 * sweeps clockwise from the top in proportion to a 0–100 progress value. A filled square sits at
 * the center. Colour, widths, center size and starting progress come from layout attributes with
 * density-scaled defaults, and setProgress clamps the value and redraws.
 */
package AIM.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import res.Styleables;
import util.DensityUtil;

public class ProgressPieView extends View
{
    public float centerSize;
    public float progressWidth;
    public float ringWidth;
    public Paint centerPaint;
    public Paint progressPaint;
    public Paint ringPaint;
    public int progress;
    public int color;

    public ProgressPieView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Indices 0–4 of the Styleables.ProgressPieView array give colour, progress width,
        // progress, ring width and center size, in that order.
        TypedArray a = getContext().obtainStyledAttributes(attrs, Styleables.ProgressPieView, 0, 0);
        color = a.getColor(0, Color.argb(128, 0, 0, 0));
        ringWidth = a.getDimension(3, DensityUtil.dpToPx(4f));
        progressWidth = a.getDimension(1, DensityUtil.dpToPx(8f));
        centerSize = a.getDimension(4, DensityUtil.dpToPx(30f));
        progress = a.getInt(2, 0);
        a.recycle();

        ringPaint = new Paint();
        ringPaint.setAntiAlias(true);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(ringWidth);
        ringPaint.setColor(color);

        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(progressWidth);
        progressPaint.setColor(color);

        centerPaint = new Paint();
        centerPaint.setStyle(Paint.Style.FILL);
        centerPaint.setColor(color);
    }

    @Override
    public final void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        RectF rect = new RectF(0, 0, getWidth(), getHeight());

        // Draw ring
        float ringOffset = ringWidth / 2f;
        // A stroke is centered on the oval's outline, so insetting by half its width keeps the
        // whole ring inside the view.
        rect.inset(ringOffset, ringOffset);
        canvas.drawOval(rect, ringPaint);

        // Draw progress inside the ring
        float progressOffset = (ringWidth + progressWidth) / 2f;
        // The second inset moves the rect from the ring's centerline to the arc's centerline, so
        // the arc's outer edge meets the ring's inner edge. E.g. with a 4 px ring and an 8 px arc:
        // (4 + 8) / 2 = 6 px.
        rect.inset(progressOffset, progressOffset);
        if(progress > 0)
        {
            Path arc = new Path();
            // The sweep starts at -90°, which is the top. A progress of 25 sweeps 90° clockwise.
            arc.addArc(rect, -90, ((float)progress / 100f) * 360f);
            canvas.drawPath(arc, progressPaint);
        }

        // Draw center
        float centerX = rect.centerX();
        float centerY = rect.centerY();
        float centerRadius = centerSize / 2f;
        rect.set(centerX - centerRadius, centerY - centerRadius,
                centerX + centerRadius, centerY + centerRadius);
        canvas.drawRect(rect, centerPaint);
    }

    public void setProgress(int percent)
    {
        progress = Math.max(0, Math.min(100, percent));
        invalidate();
    }
}
