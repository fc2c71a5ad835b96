/*
 * Holds the views of the sheet_picker layout: a FrameLayout root, a RecyclerView of captions, and
 * cancel and confirm buttons held as plain View. inflate inflates the layout unattached, adds it
 * to parent only when attachToParent is true, and passes the root to bind, which looks each child
 * up by id once.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.fenriro.sdk.ve.R;

public final class SheetPickerBinding {
    private final FrameLayout rootView;
    public final RecyclerView captionsList;
    public final View cancelButton;
    public final View confirmButton;

    private SheetPickerBinding(FrameLayout rootView, RecyclerView captionsList, View cancelButton, View confirmButton) {
        this.rootView = rootView;
        this.captionsList = captionsList;
        this.cancelButton = cancelButton;
        this.confirmButton = confirmButton;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static SheetPickerBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static SheetPickerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.sheet_picker, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static SheetPickerBinding bind(View rootView) {
        // A missing id leaves its field null without error; the list gets no adapter here, so the
        // caller sets one.
        return new SheetPickerBinding((FrameLayout) rootView,
                rootView.findViewById(R.id.captionsList),
                rootView.findViewById(R.id.cancelButton),
                rootView.findViewById(R.id.confirmButton));
    }
}
