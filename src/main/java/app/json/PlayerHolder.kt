/*
 * A mutable holder for one shared ExportParams2, null until something assigns it.
 */
package app.json

import app.export3.ExportParams2

class PlayerHolder {
    var player: ExportParams2? = null
}
