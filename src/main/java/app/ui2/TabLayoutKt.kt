/*
 * Replaces every tab-selected listener with a single one that passes only the selected tab's
 * position; reselect and unselect events are ignored.
 */
package app.ui2

import com.google.android.material.tabs.TabLayout

inline fun TabLayout.setOnTabSelectedListener(crossinline listener: (Int) -> Unit) {
    clearOnTabSelectedListeners()
    addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
        override fun onTabReselected(tab: TabLayout.Tab) = Unit

        override fun onTabUnselected(tab: TabLayout.Tab) = Unit

        override fun onTabSelected(tab: TabLayout.Tab) {
            listener(tab.position)
        }
    })
}
