// Stand-in for the engine SDK's aspect settings of an editing session.
package com.fenriro.sdk.ve.data.aspect

import com.fenriro.sdk.core.AspectRatio

interface AspectSettings {
    val aspectRatio: AspectRatio
}
