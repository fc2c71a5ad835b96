/*
 * Holds references to the views of the text_actions layout: cancel, apply, done, align and fill
 * controls and a group of appearance settings. The layout is inflated straight into the parent,
 * and the parent itself becomes the root, so each view is looked up under the parent.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import androidx.constraintlayout.widget.Group;
import com.fenriro.sdk.ve.R;

public final class TextActionsBinding {
    private final View rootView;
    public final ImageView editorTextCancelBtn;
    public final ImageView editorTextApplyBtn;
    public final View editorTextDoneBtn;
    public final ImageView editorTextAlignBtn;
    public final ImageView editorTextFillBtn;
    /**
     * A ConstraintLayout Group, so its visibility applies to every view it references.
     */
    public final Group editorTextAppearanceParamsGroup;

    private TextActionsBinding(View rootView, ImageView editorTextCancelBtn, ImageView editorTextApplyBtn, View editorTextDoneBtn, ImageView editorTextAlignBtn, ImageView editorTextFillBtn, Group editorTextAppearanceParamsGroup) {
        this.rootView = rootView;
        this.editorTextCancelBtn = editorTextCancelBtn;
        this.editorTextApplyBtn = editorTextApplyBtn;
        this.editorTextDoneBtn = editorTextDoneBtn;
        this.editorTextAlignBtn = editorTextAlignBtn;
        this.editorTextFillBtn = editorTextFillBtn;
        this.editorTextAppearanceParamsGroup = editorTextAppearanceParamsGroup;
    }

    public View getRoot() {
        return rootView;
    }

    /**
     * The two-argument inflate attaches the new views to parent, so parent must not be null, and
     * getRoot returns parent rather than a view of the layout.
     */
    public static TextActionsBinding inflate(LayoutInflater inflater, ViewGroup parent) {
        inflater.inflate(R.layout.text_actions, parent);
        return bind(parent);
    }

    /**
     * findViewById returns null for an id it cannot find under rootView.
     */
    public static TextActionsBinding bind(View rootView) {
        return new TextActionsBinding(rootView,
                rootView.findViewById(R.id.editorTextCancelBtn),
                rootView.findViewById(R.id.editorTextApplyBtn),
                rootView.findViewById(R.id.editorTextDoneBtn),
                rootView.findViewById(R.id.editorTextAlignBtn),
                rootView.findViewById(R.id.editorTextFillBtn),
                rootView.findViewById(R.id.editorTextAppearanceParamsGroup));
    }
}
