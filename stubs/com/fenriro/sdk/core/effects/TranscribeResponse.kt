// Stand-in for the engine SDK's placement parameters of an overlay effect (its quad), as the effect's render parameters.
package com.fenriro.sdk.core.effects

import java.nio.FloatBuffer

interface TranscribeResponse : o_2 {
    val renderParams: FloatBuffer?
}
