/*
 * Declares a single-call contract that maps input parameters to a DataResult.
 */
package audio.browser

import app.garnerex.device.DataResult

internal interface Fetcher<InputParams : Any, Output: Any> {

    fun fetch(params: InputParams) : DataResult<Output>
}
