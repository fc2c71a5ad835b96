/*
 * Holds typed references to the views of the auto_cut layout. inflate builds the layout and passes
 * its root to bind, which looks up each view by id once and stores it in a final field; getRoot
 * returns the root. The root must be a ConstraintLayout, or the cast in bind throws.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;
import com.fenriro.sdk.ve.R;

public final class AutoCutBinding {
    private final ConstraintLayout rootView;
    public final ImageView imagePreview;
    public final SurfaceView autocutVideoPreview;
    public final ImageView autocutPlayButton;
    public final RecyclerView themesList;
    public final TextView progressText;
    public final TextView autocutWarningSubtitle;
    public final View autocutDoneButton;
    public final View autocutCancelButton;
    public final View autocutBackView;
    public final Group autoCutErrorGroup;
    public final Group presentingGroup;
    public final Group autocutLoadingGroup;
    public final View autocutLoadingBackground;
    public final View autocutErrorButton;

    /**
     * Private, so bind is the one way to build an instance.
     */
    private AutoCutBinding(ConstraintLayout rootView, ImageView imagePreview, SurfaceView autocutVideoPreview, ImageView autocutPlayButton, RecyclerView themesList, TextView progressText, TextView autocutWarningSubtitle, View autocutDoneButton, View autocutCancelButton, View autocutBackView, Group autoCutErrorGroup, Group presentingGroup, Group autocutLoadingGroup, View autocutLoadingBackground, View autocutErrorButton) {
        this.rootView = rootView;
        this.imagePreview = imagePreview;
        this.autocutVideoPreview = autocutVideoPreview;
        this.autocutPlayButton = autocutPlayButton;
        this.themesList = themesList;
        this.progressText = progressText;
        this.autocutWarningSubtitle = autocutWarningSubtitle;
        this.autocutDoneButton = autocutDoneButton;
        this.autocutCancelButton = autocutCancelButton;
        this.autocutBackView = autocutBackView;
        this.autoCutErrorGroup = autoCutErrorGroup;
        this.presentingGroup = presentingGroup;
        this.autocutLoadingGroup = autocutLoadingGroup;
        this.autocutLoadingBackground = autocutLoadingBackground;
        this.autocutErrorButton = autocutErrorButton;
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the root is not attached and gets no layout params from a
     * parent.
     */
    public static AutoCutBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The parent is passed to the inflater with attach set to false so it can build layout params
     * for the root. Attaching then happens here through addView, and attachToParent true with a
     * null parent throws at that call.
     */
    public static AutoCutBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.auto_cut, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Each field takes what findViewById returns, which is null when the id is missing, with no
     * check here. The field types come from the constructor's parameters, so a view of another
     * class fails at this call.
     */
    public static AutoCutBinding bind(View rootView) {
        return new AutoCutBinding((ConstraintLayout) rootView,
                rootView.findViewById(R.id.imagePreview),
                rootView.findViewById(R.id.autocutVideoPreview),
                rootView.findViewById(R.id.autocutPlayButton),
                rootView.findViewById(R.id.themesList),
                rootView.findViewById(R.id.progressText),
                rootView.findViewById(R.id.autocutWarningSubtitle),
                rootView.findViewById(R.id.autocutDoneButton),
                rootView.findViewById(R.id.autocutCancelButton),
                rootView.findViewById(R.id.autocutBackView),
                rootView.findViewById(R.id.autoCutErrorGroup),
                rootView.findViewById(R.id.presentingGroup),
                rootView.findViewById(R.id.autocutLoadingGroup),
                rootView.findViewById(R.id.autocutLoadingBackground),
                rootView.findViewById(R.id.autocutErrorButton));
    }
}
