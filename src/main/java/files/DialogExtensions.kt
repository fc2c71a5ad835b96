/*
 * Adds a fragment to a container under a tag. With addToBackStack, the entry is named by the tag
 * and Back removes the fragment.
 */
package files

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

object DialogExtensions {

    /**
     * Adds the fragment over the container's current content.
     */
    fun addFragment(
        fm: FragmentManager,
        fragment: Fragment,
        fragmentTag: String,
        containerId: Int,
        addToBackStack: Boolean
    ) {
        // commit only schedules the transaction, so the fragment is not attached yet when this
        // returns.
        fm.beginTransaction().apply {
            add(containerId, fragment, fragmentTag)
            if (addToBackStack) addToBackStack(fragmentTag)
        }.commit()
    }
}
