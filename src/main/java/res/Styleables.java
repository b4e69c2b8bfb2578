/*
 * Holds the attribute id arrays that two custom views pass to obtainStyledAttributes, where each
 * position is the index used to read that attribute back.
 */
package res;

import com.ixtevo.plus.R;

/**
 * The attributes each custom view reads, in the index order it reads them. aapt gives these ids
 * in ascending order, as obtainStyledAttributes needs.
 */
public final class Styleables {
    public static final int[] ProgressPieView = {R.attr.color, R.attr.progressWidth, R.attr.progress,
            R.attr.ringWidth, R.attr.centerSize};
    public static final int[] RelativeLayoutLimit = {R.attr.maxHeight, R.attr.maxWidth};
}
