/*
 * Pairs a gallery resource with a serial number.
 */
package app.gallery.ui

import gallery.resource.GalleryResource

data class GallerySelection(val resource: GalleryResource, val serialNumber: Int)
