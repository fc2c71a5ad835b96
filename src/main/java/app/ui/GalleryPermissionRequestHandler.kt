package app.ui

/**
 * A host that asks the user for access to the gallery.
 */
interface GalleryPermissionRequestHandler {
    fun requestGalleryPermissions()
}
