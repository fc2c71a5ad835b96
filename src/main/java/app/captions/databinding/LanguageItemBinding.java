/*
 * Holds the views of the language_item layout: a LinearLayout root with a language label and a
 * check box. inflate inflates the layout unattached and passes the root to bind, which finds both
 * children by id; bind can also wrap an existing view.
 */
package app.captions.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.fenriro.sdk.ve.R;

public final class LanguageItemBinding {
    private final LinearLayout rootView;
    public final TextView languageTV;
    public final CheckBox checkBox;

    private LanguageItemBinding(LinearLayout rootView, TextView languageTV, CheckBox checkBox) {
        this.rootView = rootView;
        this.languageTV = languageTV;
        this.checkBox = checkBox;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static LanguageItemBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static LanguageItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.language_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static LanguageItemBinding bind(View rootView) {
        // The cast requires the layout's root to be a LinearLayout; any other root fails here with
        // a ClassCastException.
        return new LanguageItemBinding((LinearLayout) rootView,
                rootView.findViewById(R.id.languageTV),
                rootView.findViewById(R.id.checkBox));
    }
}
