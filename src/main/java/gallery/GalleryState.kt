/*
 * An empty class with no constructor parameters, members or behaviour.
 */
package gallery

class GalleryState
