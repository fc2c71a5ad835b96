/*
 * Republishes the binding layout's resource id as a static constant.
 */
package app.res.ids;

public final class LayoutIds {
    public static final int bindingLayout = R.layout.binding_layout;
}
