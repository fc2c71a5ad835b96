/*
 * Holds the views of the caption_item layout: the FrameLayout root, an editable caption field and
 * a play button. Instances come from bind, called either directly on an existing view or through
 * inflate, which inflates the layout first. bind finds both children by id once, so later access
 * needs no further lookups.
 */
package app.captions.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import com.fenriro.sdk.ve.R;

public final class CaptionItemBinding {
    private final FrameLayout rootView;
    public final EditText captionsSegment;
    public final ImageView playButton;

    private CaptionItemBinding(FrameLayout rootView, EditText captionsSegment, ImageView playButton) {
        this.rootView = rootView;
        this.captionsSegment = captionsSegment;
        this.playButton = playButton;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static CaptionItemBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static CaptionItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated unattached, with parent only supplying layout params; attachToParent then adds
        // the root here, and with true, parent must not be null.
        View root = inflater.inflate(R.layout.caption_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static CaptionItemBinding bind(View rootView) {
        return new CaptionItemBinding((FrameLayout) rootView,
                rootView.findViewById(R.id.captionsSegment),
                rootView.findViewById(R.id.playButton));
    }
}
