package app.timeline

import android.view.View
import app.timeline.ids.R.id as DraftIds
import com.fenriro.sdk.veui.ui.widget.timeline.TimelineEffectsContainerView.DragPart

/**
 * Kept in a view tag, so any view can carry a drag part. Reads null when it is unset or holds
 * another type.
 */
var View.effectDragMode: DragPart?
    get() = getTag(DraftIds.effectDragModeTag) as? DragPart
    set(value) = setTag(DraftIds.effectDragModeTag, value)
