/*
 * Contract for handing a result back packaged as an Android Bundle.
 */
package app.draft2

import android.os.Bundle

interface BundleCallback {
    fun onResult(data: Bundle)
}
