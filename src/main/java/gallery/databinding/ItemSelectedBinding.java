/*
 * Holds typed references to the views of the item_selected layout. inflate builds the view tree
 * and hands it to bind, which looks up the thumbnail, duration label and delete button by id and
 * keeps them with the root. Callers take the row's view from getRoot to attach or reuse it.
 */
package gallery.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.fenriro.sdk.ve.R;

public final class ItemSelectedBinding {
    private final FrameLayout rootView;
    public final com.fenriro.sdk.core.ui.widget.RoundedImageView selectedThumbnailImageView;
    public final TextView selectedDurationLabelView;
    public final View selectedDeleteButton;

    private ItemSelectedBinding(FrameLayout rootView, com.fenriro.sdk.core.ui.widget.RoundedImageView selectedThumbnailImageView, TextView selectedDurationLabelView, View selectedDeleteButton) {
        this.rootView = rootView;
        this.selectedThumbnailImageView = selectedThumbnailImageView;
        this.selectedDurationLabelView = selectedDurationLabelView;
        this.selectedDeleteButton = selectedDeleteButton;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static ItemSelectedBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemSelectedBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with a parent but without attaching still gives the root layout params from
        // that parent, and the root is then added by hand; with attachToParent true the parent
        // must not be null.
        View root = inflater.inflate(R.layout.item_selected, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemSelectedBinding bind(View rootView) {
        // The cast requires the layout's root to be a FrameLayout, and an id absent from the
        // layout leaves its field null.
        return new ItemSelectedBinding((FrameLayout) rootView,
                rootView.findViewById(R.id.selectedThumbnailImageView),
                rootView.findViewById(R.id.selectedDurationLabelView),
                rootView.findViewById(R.id.selectedDeleteButton));
    }
}
