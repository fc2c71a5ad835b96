/*
 * Holds the views of the captions_style layout so callers reach them as typed fields instead of
 * repeated id lookups. inflate inflates the layout, optionally adds it to a parent, and passes the
 * root to bind; bind can also wrap a root already inflated. bind finds all twenty-four children by
 * id in one pass and hands them to the private constructor, which only stores them. The root must
 * be a FrameLayout, and the background, the style view, the lists, the text views and the progress
 * bar must have their declared types, since bind casts to them.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.fenriro.android.sdk.ve.timeline.captions.CaptionsStyleActionView;
import androidx.recyclerview.widget.RecyclerView;
import com.fenriro.android.sdk.ve.timeline.captions.CustomFrameLayout;
import com.fenriro.sdk.ve.R;

public final class CaptionsStyleBinding {
    private final FrameLayout rootView;
    public final CustomFrameLayout background;
    public final FrameLayout container;
    public final TextView captionsTitle;
    /**
     * These buttons and markers are held as plain View, so only View methods such as click
     * listeners and visibility are available without a cast.
     */
    public final View closeButton;
    public final View doneButton;
    /**
     * The binding sets no adapters on its four lists of languages, previews, typefaces and
     * colours; callers attach them.
     */
    public final RecyclerView captionsLanguagesList;
    public final TextView captionsLanguageSwitch;
    public final RecyclerView captionsPreviewList;
    public final View captionsDivider;
    public final View captionsEditRemove;
    public final View captionsEditSelectAll;
    public final View captionsSwitchButton;
    public final View captionsEditList;
    public final View captionsPlayerAdd;
    public final TextView captionsWaitingText;
    public final CaptionsStyleActionView captionsStyle;
    public final RecyclerView captionsTextTypefaceRecyclerView;
    public final RecyclerView captionsTextColorRecyclerView;
    public final TextView captionsImportCounter;
    public final TextView captionsProgressTitle;
    /**
     * captionProgress is the one field here without the captions prefix, so code referring to it
     * must use this spelling.
     */
    public final ProgressBar captionProgress;
    public final ImageView captionsStartImage;
    public final TextView captionsStartText;
    /**
     * Only a View handle; anchoring anything to it is left to the caller.
     */
    public final View snackbarAnchor;

    /**
     * Private, so instances come only from bind, which passes the views in declaration order;
     * adding a view means changing the fields, this parameter list and bind together.
     */
    private CaptionsStyleBinding(FrameLayout rootView, CustomFrameLayout background, FrameLayout container, TextView captionsTitle, View closeButton, View doneButton, RecyclerView captionsLanguagesList, TextView captionsLanguageSwitch, RecyclerView captionsPreviewList, View captionsDivider, View captionsEditRemove, View captionsEditSelectAll, View captionsSwitchButton, View captionsEditList, View captionsPlayerAdd, TextView captionsWaitingText, CaptionsStyleActionView captionsStyle, RecyclerView captionsTextTypefaceRecyclerView, RecyclerView captionsTextColorRecyclerView, TextView captionsImportCounter, TextView captionsProgressTitle, ProgressBar captionProgress, ImageView captionsStartImage, TextView captionsStartText, View snackbarAnchor) {
        this.rootView = rootView;
        this.background = background;
        this.container = container;
        this.captionsTitle = captionsTitle;
        this.closeButton = closeButton;
        this.doneButton = doneButton;
        this.captionsLanguagesList = captionsLanguagesList;
        this.captionsLanguageSwitch = captionsLanguageSwitch;
        this.captionsPreviewList = captionsPreviewList;
        this.captionsDivider = captionsDivider;
        this.captionsEditRemove = captionsEditRemove;
        this.captionsEditSelectAll = captionsEditSelectAll;
        this.captionsSwitchButton = captionsSwitchButton;
        this.captionsEditList = captionsEditList;
        this.captionsPlayerAdd = captionsPlayerAdd;
        this.captionsWaitingText = captionsWaitingText;
        this.captionsStyle = captionsStyle;
        this.captionsTextTypefaceRecyclerView = captionsTextTypefaceRecyclerView;
        this.captionsTextColorRecyclerView = captionsTextColorRecyclerView;
        this.captionsImportCounter = captionsImportCounter;
        this.captionsProgressTitle = captionsProgressTitle;
        this.captionProgress = captionProgress;
        this.captionsStartImage = captionsStartImage;
        this.captionsStartText = captionsStartText;
        this.snackbarAnchor = snackbarAnchor;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static CaptionsStyleBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static CaptionsStyleBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated unattached, with parent supplying layout params; attachToParent adds the root
        // afterwards and then needs a non-null parent.
        View root = inflater.inflate(R.layout.captions_style, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static CaptionsStyleBinding bind(View rootView) {
        // Each lookup runs once here; an id missing from the layout leaves that field null without
        // an error, since casting null succeeds.
        return new CaptionsStyleBinding((FrameLayout) rootView,
                rootView.findViewById(R.id.background),
                rootView.findViewById(R.id.container),
                rootView.findViewById(R.id.captionsTitle),
                rootView.findViewById(R.id.closeButton),
                rootView.findViewById(R.id.doneButton),
                rootView.findViewById(R.id.captionsLanguagesList),
                rootView.findViewById(R.id.captionsLanguageSwitch),
                rootView.findViewById(R.id.captionsPreviewList),
                rootView.findViewById(R.id.captionsDivider),
                rootView.findViewById(R.id.captionsEditRemove),
                rootView.findViewById(R.id.captionsEditSelectAll),
                rootView.findViewById(R.id.captionsSwitchButton),
                rootView.findViewById(R.id.captionsEditList),
                rootView.findViewById(R.id.captionsPlayerAdd),
                rootView.findViewById(R.id.captionsWaitingText),
                rootView.findViewById(R.id.captionsStyle),
                rootView.findViewById(R.id.captionsTextTypefaceRecyclerView),
                rootView.findViewById(R.id.captionsTextColorRecyclerView),
                rootView.findViewById(R.id.captionsImportCounter),
                rootView.findViewById(R.id.captionsProgressTitle),
                rootView.findViewById(R.id.captionProgress),
                rootView.findViewById(R.id.captionsStartImage),
                rootView.findViewById(R.id.captionsStartText),
                rootView.findViewById(R.id.snackbarAnchor));
    }
}
