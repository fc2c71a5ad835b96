// Stand-in for the engine SDK's checkable effect list entry.
package com.fenriro.sdk.core.effects

data class f_2(val effect: g_2, val isChecked: Boolean, val isEnabled: Boolean)
