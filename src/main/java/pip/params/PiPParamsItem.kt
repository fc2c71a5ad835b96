/*
 * Pairs a Scaler type with a callback that maps draw and main sizes to a placement.
 */
package pip.params

import android.util.Size

class PiPParamsItem(
    val type: Scaler,
    val drawData: (drawSize: Size, mainSize: Size) -> PiPParamsSourceDrawData
)
