/*
 * Binds the views of the captions_style_action layout, which inflate places directly into a given
 * parent. bind finds the two action buttons, the align and fill buttons, a Group and two plain
 * views by id under the root it is given.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import androidx.constraintlayout.widget.Group;
import com.fenriro.sdk.ve.R;

public final class CaptionsStyleActionBinding {
    private final View rootView;
    public final ImageView firstActionBtn;
    public final ImageView secondActionBtn;
    public final ImageView editorTextAlignBtn;
    public final ImageView editorTextFillBtn;
    public final Group editorTextAppearanceParamsGroup;
    public final View btnTextColor;
    public final View btnTypeface;

    private CaptionsStyleActionBinding(View rootView, ImageView firstActionBtn, ImageView secondActionBtn, ImageView editorTextAlignBtn, ImageView editorTextFillBtn, Group editorTextAppearanceParamsGroup, View btnTextColor, View btnTypeface) {
        this.rootView = rootView;
        this.firstActionBtn = firstActionBtn;
        this.secondActionBtn = secondActionBtn;
        this.editorTextAlignBtn = editorTextAlignBtn;
        this.editorTextFillBtn = editorTextFillBtn;
        this.editorTextAppearanceParamsGroup = editorTextAppearanceParamsGroup;
        this.btnTextColor = btnTextColor;
        this.btnTypeface = btnTypeface;
    }

    public View getRoot() {
        return rootView;
    }

    /**
     * The inflater attaches the layout to parent, so bind searches from parent and getRoot returns
     * the parent itself, not the inflated view. A null parent makes bind throw.
     */
    public static CaptionsStyleActionBinding inflate(LayoutInflater inflater, ViewGroup parent) {
        inflater.inflate(R.layout.captions_style_action, parent);
        return bind(parent);
    }

    /**
     * rootView is kept as given. Unlike the other bindings there is no cast, so any View works as
     * the root.
     */
    public static CaptionsStyleActionBinding bind(View rootView) {
        return new CaptionsStyleActionBinding(rootView,
                rootView.findViewById(R.id.firstActionBtn),
                rootView.findViewById(R.id.secondActionBtn),
                rootView.findViewById(R.id.editorTextAlignBtn),
                rootView.findViewById(R.id.editorTextFillBtn),
                rootView.findViewById(R.id.editorTextAppearanceParamsGroup),
                rootView.findViewById(R.id.btnTextColor),
                rootView.findViewById(R.id.btnTypeface));
    }
}
