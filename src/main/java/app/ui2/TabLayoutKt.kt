package app.ui2

import com.google.android.material.tabs.TabLayout

inline fun TabLayout.setOnTabSelectedListener(crossinline listener: (Int) -> Unit) {
    o()
    d(object : TabLayout.d_2 {
        override fun a(tab: TabLayout.g_2) = Unit

        override fun c(tab: TabLayout.g_2) = Unit

        // Only this override forwards to listener; the other two callbacks are ignored.
        override fun b(tab: TabLayout.g_2) {
            listener(tab.g())
        }
    })
}
