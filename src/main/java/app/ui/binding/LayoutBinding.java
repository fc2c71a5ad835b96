/*
 * Binds a layout's text view, edit text and image view to typed fields. inflate adds the layout to
 * a required parent and then binds from that parent. bind looks each view up by id and, when one
 * is absent, throws naming the first id it could not find.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.Objects;

import app.res.ids.LayoutIds;
import app.res.ids.ViewIds;

public final class LayoutBinding {
    private final View rootView;
    public final TextView textView;
    public final EditText editText;
    public final AppCompatImageView imageView;

    private LayoutBinding(
            View rootView,
            TextView textView,
            EditText editText,
            AppCompatImageView imageView) {
        this.rootView = rootView;
        this.textView = textView;
        this.editText = editText;
        this.imageView = imageView;
    }

    /**
     * Lookups run in order text, edit, image. id always holds the id of the last lookup, so when a
     * view is missing the exception names exactly that view and the later views are never
     * searched.
     */
    public static LayoutBinding bind(View view) {
        int id = ViewIds.textView;
        TextView textView = (TextView) view.findViewById(id);
        if (textView != null) {
            id = ViewIds.editText;
            EditText editText = (EditText) view.findViewById(id);
            if (editText != null) {
                id = ViewIds.imageView;
                AppCompatImageView imageView = (AppCompatImageView) view.findViewById(id);
                if (imageView != null) {
                    return new LayoutBinding(view, textView, editText, imageView);
                }
            }
        }
        String resourceName = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    public static LayoutBinding inflate(LayoutInflater inflater, ViewGroup root) {
        Objects.requireNonNull(root, "parent");
        inflater.inflate(LayoutIds.bindingLayout, root);
        return bind(root);
    }
}
