package AIM.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class TouchImageViewPager extends ViewPager
{

	public TouchImageViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	@SuppressLint("NewApi")
	@Override
	public final boolean canScroll(View v, boolean checkV, int dx, int x, int y)
	{
		// A TouchImageView answers from whether its image can still pan the way the finger moves
		// (dx > 0 shows more of its start). Other views fall through to the default.
		if(v instanceof TouchImageView)
			return ((TouchImageView)v).canScrollHorizontally(-dx);
		return super.canScroll(v, checkV, dx, x, y);
	}
}
