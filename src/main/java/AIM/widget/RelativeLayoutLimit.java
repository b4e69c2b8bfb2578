/*
 * Caps a RelativeLayout's measured width and height at maximums taken from layout attributes, or
 * set in dp at run time. onMeasure rewrites the incoming measure specs before handing them to the
 * normal RelativeLayout measurement. A maximum of zero or less leaves that axis untouched.
 */
package AIM.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import res.Styleables;
import util.DensityUtil;

public class RelativeLayoutLimit extends RelativeLayout
{
    public int maxHeight;
    public int maxWidth;

    public RelativeLayoutLimit(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, Styleables.RelativeLayoutLimit, 0, 0);
        try
        {
            // Dimensions are read in pixels and truncated to int. A missing attribute gives 0,
            // which turns off the limit for that axis.
            maxHeight = (int)a.getDimension(0, 0);
            maxWidth = (int)a.getDimension(1, 0);
        }
        finally { a.recycle(); }
    }

    @Override
    public final void onMeasure(int widthSpec, int heightSpec)
    {
        // UNSPECIFIED becomes AT_MOST the maximum. AT_MOST and EXACTLY keep their mode, with the
        // size lowered to the maximum. E.g. EXACTLY 600 px with maxWidth 400 measures at exactly
        // 400, while AT_MOST 300 stays at 300.
        if(maxWidth > 0)
        {
            int mode = MeasureSpec.getMode(widthSpec);
            int size = MeasureSpec.getSize(widthSpec);

            switch(mode)
            {
                case MeasureSpec.UNSPECIFIED:
                    widthSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);
                    break;
                case MeasureSpec.AT_MOST:
                    widthSpec = MeasureSpec.makeMeasureSpec(Math.min(size, maxWidth), MeasureSpec.AT_MOST);
                    break;
                case MeasureSpec.EXACTLY:
                    widthSpec = MeasureSpec.makeMeasureSpec(Math.min(size, maxWidth), MeasureSpec.EXACTLY);
                    break;
            }
        }

        if(maxHeight > 0)
        {
            int mode = MeasureSpec.getMode(heightSpec);
            int size = MeasureSpec.getSize(heightSpec);

            switch(mode)
            {
                case MeasureSpec.UNSPECIFIED:
                    heightSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
                    break;
                case MeasureSpec.AT_MOST:
                    heightSpec = MeasureSpec.makeMeasureSpec(Math.min(size, maxHeight), MeasureSpec.AT_MOST);
                    break;
                case MeasureSpec.EXACTLY:
                    heightSpec = MeasureSpec.makeMeasureSpec(Math.min(size, maxHeight), MeasureSpec.EXACTLY);
                    break;
            }
        }

        super.onMeasure(widthSpec, heightSpec);
    }

    public void setMaxHeight(float heightDp)
    {
        // The value is stored in pixels, like the attribute value. requestLayout makes the next
        // onMeasure apply the new limit.
        maxHeight = DensityUtil.dpToPx(heightDp);
        this.requestLayout();
    }

    public void setMaxWidth(float widthDp)
    {
        maxWidth = DensityUtil.dpToPx(widthDp);
        this.requestLayout();
    }
}
