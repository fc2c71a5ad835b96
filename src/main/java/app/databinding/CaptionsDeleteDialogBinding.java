/*
 * Holds the views of the captions_delete_dialog layout: a FrameLayout root and three buttons,
 * cancel, confirm and delete all, typed as plain View. inflate inflates the layout unattached,
 * adds it to parent only when asked, and passes the root to bind, which finds each button by id
 * once.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.fenriro.sdk.ve.R;

public final class CaptionsDeleteDialogBinding {
    private final FrameLayout rootView;
    public final View cancelButton;
    public final View confirmButton;
    public final View deleteAllButton;

    private CaptionsDeleteDialogBinding(FrameLayout rootView, View cancelButton, View confirmButton, View deleteAllButton) {
        this.rootView = rootView;
        this.cancelButton = cancelButton;
        this.confirmButton = confirmButton;
        this.deleteAllButton = deleteAllButton;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static CaptionsDeleteDialogBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static CaptionsDeleteDialogBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.captions_delete_dialog, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static CaptionsDeleteDialogBinding bind(View rootView) {
        // findViewById returns null for an id missing from the layout, and that null is stored as
        // is, so a changed layout shows up only when a field is used.
        return new CaptionsDeleteDialogBinding((FrameLayout) rootView,
                rootView.findViewById(R.id.cancelButton),
                rootView.findViewById(R.id.confirmButton),
                rootView.findViewById(R.id.deleteAllButton));
    }
}
