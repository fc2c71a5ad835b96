/*
 * Copies three attribute resource ids from R into public constants when the class initializes.
 */
package app.res.ids;

public final class AttrIds {

    public static final int ATTR_ONE;
    public static final int ATTR_TWO;
    public static final int ATTR_THREE;

    static {

        ATTR_ONE = R.attr.attr_one;
        ATTR_TWO = R.attr.attr_two;
        ATTR_THREE = R.attr.attr_three;

    }
}
