/*
 * Holds the views of the caption_segment_item layout: its FrameLayout root and a read-only caption
 * text view. inflate inflates the layout and hands the root to bind, which looks the text view up
 * by id once; bind alone wraps a view already inflated.
 */
package app.captions.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.fenriro.sdk.ve.R;

public final class CaptionSegmentItemBinding {
    private final FrameLayout rootView;
    public final TextView captionsSegment;

    private CaptionSegmentItemBinding(FrameLayout rootView, TextView captionsSegment) {
        this.rootView = rootView;
        this.captionsSegment = captionsSegment;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static CaptionSegmentItemBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static CaptionSegmentItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The one-argument inflate passes a null parent and false, so nothing is added; with true,
        // parent must not be null.
        View root = inflater.inflate(R.layout.caption_segment_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static CaptionSegmentItemBinding bind(View rootView) {
        return new CaptionSegmentItemBinding((FrameLayout) rootView,
                rootView.findViewById(R.id.captionsSegment));
    }
}
