// Stand-in for the rating prompt's settings: the time unit of its delays.
package apprater;

import java.util.concurrent.TimeUnit;

public final class AppRater {
    public static final TimeUnit TIME_UNIT = TimeUnit.DAYS;
}
