// Stand-in for the engine SDK's checkable effect list entry: the effect's config (its title), its
// info (its preview image) and whether it is checked.
package com.fenriro.sdk.core.effects

import android.net.Uri

class CheckableEffect(val config: Config, val info: Info, var isChecked: Boolean) {
    class Config(val title: String)
    class Info(val previewUri: Uri?)
}
