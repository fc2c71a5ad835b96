/*
 * Attaches owner to the view as a tag under ResourceIds.resourceId.
 */
package app.restarter

import android.view.View

fun View.setRestarterOwner(owner: RestarterOwner) {
    setTag(ResourceIds.resourceId, owner)
}
