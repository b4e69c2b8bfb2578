// Stand-in for the rating prompt's settings: the time unit of its delays.
package e2;

import java.util.concurrent.TimeUnit;

public final class d {
    public static final TimeUnit a = TimeUnit.DAYS;
}
