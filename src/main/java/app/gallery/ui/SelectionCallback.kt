/*
 * Declares toggling, removing and clearing the selection of gallery resources, either all of them
 * or only listed ones, plus a hook for registering a listener.
 */
package app.gallery.ui

import gallery.resource.GalleryResource

internal interface SelectionCallback {

    fun setListener(selectionListener: GallerySelectionListener)

    fun toggleSelection(item: GalleryResource): Boolean

    fun clearSelections(items: List<GalleryResource>? = null)

    fun removeSelection(item: GalleryResource)
}
