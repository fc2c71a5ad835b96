/*
 * Holds the views of the advanced audio volume layout, found once by id so callers reach them as
 * fields. There are original and additional seek bars, each with a value text and a label, plus
 * close and done buttons. inflate creates the layout and passes it to bind, which looks up every
 * view under the root and casts the root to FrameLayout.
 */
package app.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.fenriro.sdk.ve.R;

public final class AdvancedAudioVolumeBinding {
    private final FrameLayout rootView;
    public final SeekBar originalSeekBar;
    public final TextView originalValueText;
    public final TextView originalLabel;
    public final SeekBar additionalSeekBar;
    public final TextView additionalValueText;
    public final TextView additionalLabel;
    public final View volumeCloseButton;
    public final View volumeDoneButton;

    private AdvancedAudioVolumeBinding(FrameLayout rootView, SeekBar originalSeekBar, TextView originalValueText, TextView originalLabel, SeekBar additionalSeekBar, TextView additionalValueText, TextView additionalLabel, View volumeCloseButton, View volumeDoneButton) {
        this.rootView = rootView;
        this.originalSeekBar = originalSeekBar;
        this.originalValueText = originalValueText;
        this.originalLabel = originalLabel;
        this.additionalSeekBar = additionalSeekBar;
        this.additionalValueText = additionalValueText;
        this.additionalLabel = additionalLabel;
        this.volumeCloseButton = volumeCloseButton;
        this.volumeDoneButton = volumeDoneButton;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static AdvancedAudioVolumeBinding inflate(LayoutInflater inflater) {
        // With no parent, the XML root's layout params are not resolved against a container.
        return inflate(inflater, null, false);
    }

    public static AdvancedAudioVolumeBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated unattached and added afterwards so the root view, not the parent, is returned;
        // attachToParent therefore needs a non-null parent.
        View root = inflater.inflate(R.layout.advanced_audio_volume, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static AdvancedAudioVolumeBinding bind(View rootView) {
        // findViewById returns null for an id absent from the layout, leaving that field null, and
        // the cast throws if the root is not a FrameLayout.
        return new AdvancedAudioVolumeBinding((FrameLayout) rootView,
                rootView.findViewById(R.id.originalSeekBar),
                rootView.findViewById(R.id.originalValueText),
                rootView.findViewById(R.id.originalLabel),
                rootView.findViewById(R.id.additionalSeekBar),
                rootView.findViewById(R.id.additionalValueText),
                rootView.findViewById(R.id.additionalLabel),
                rootView.findViewById(R.id.volumeCloseButton),
                rootView.findViewById(R.id.volumeDoneButton));
    }
}
