/*
 * Copies three color resource ids from R into public constants when the class initializes.
 */
package app.res.ids;

public final class ColorIds {

    public static final int COLOR_ONE;
    public static final int COLOR_TWO;
    public static final int COLOR_THREE;

    static {

        COLOR_ONE = R.color.color_one;
        COLOR_TWO = R.color.color_two;
        COLOR_THREE = R.color.color_three;

    }
}
