/*
 * Holds references to the views of one track_item row (cover, play/stop, title, artist, progress
 * and accept) under a LinearLayout root. The layout is always inflated unattached and is added to
 * the parent only when asked, and bind then looks up each view by id under that root.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.fenriro.sdk.ve.R;

public final class TrackItemBinding {
    private final LinearLayout rootView;
    public final ImageView trackCover;
    public final ImageView playStopView;
    public final TextView trackTitle;
    public final View trackProgress;
    public final TextView trackArtist;
    public final View trackAccept;

    private TrackItemBinding(LinearLayout rootView, ImageView trackCover, ImageView playStopView, TextView trackTitle, View trackProgress, TextView trackArtist, View trackAccept) {
        this.rootView = rootView;
        this.trackCover = trackCover;
        this.playStopView = playStopView;
        this.trackTitle = trackTitle;
        this.trackProgress = trackProgress;
        this.trackArtist = trackArtist;
        this.trackAccept = trackAccept;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static TrackItemBinding inflate(LayoutInflater inflater) {
        // With no parent, the layout_ attributes on the layout's root are not turned into layout
        // params.
        return inflate(inflater, null, false);
    }

    public static TrackItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // A non-null parent gives the root layout params built from its layout_ attributes even
        // though it is not attached here. When attachToParent is true, parent must not be null.
        View root = inflater.inflate(R.layout.track_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static TrackItemBinding bind(View rootView) {
        // The cast requires the layout's root to be a LinearLayout.
        return new TrackItemBinding((LinearLayout) rootView,
                rootView.findViewById(R.id.trackCover),
                rootView.findViewById(R.id.playStopView),
                rootView.findViewById(R.id.trackTitle),
                rootView.findViewById(R.id.trackProgress),
                rootView.findViewById(R.id.trackArtist),
                rootView.findViewById(R.id.trackAccept));
    }
}
