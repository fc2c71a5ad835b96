/*
 * Republishes three view resource ids from R as static constants.
 */
package app.res.ids;

public final class ViewIds {
    public static final int textView = R.id.textView;
    public static final int editText = R.id.editText;
    public static final int imageView = R.id.imageView;
}
