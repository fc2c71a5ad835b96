package koin.ext

import android.content.ComponentCallbacks

/**
 * Branches are tried in order, so the first matching type wins.
 */
fun ComponentCallbacks.getKoinScope(): iu.a_2 = when (this) {
    is st.a_2 -> a()
    is yt.b_2 -> a()
    is yt.a_2 -> getKoin().e().b()
    else -> zt.b_2.a.get().e().b()
}
