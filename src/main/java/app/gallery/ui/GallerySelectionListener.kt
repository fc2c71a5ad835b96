/*
 * Callbacks for position changes, selection changes and the chosen album, plus the multi-choice
 * flag.
 */
package app.gallery.ui

import gallery.resource.Album

interface GallerySelectionListener {

    val isMultiChoice: Boolean

    fun onItemPositionChanged(position: Int)

    fun onSelectionChanged(selection: List<GallerySelection>)

    fun onMediaSelected(album: Album)

}
