/*
 * Converts a remote effect into an ArEffect whose id is the hash of its extension-stripped name. A
 * literal "null" preview URL becomes an empty string.
 */
package app.result

import app.util.nameWithoutExtension as getNameWithoutExtension
import com.fenriro.sdk.alvevo.data.source.model.ArEffect
import com.fenriro.sdk.alvevo.data.source.model.RemoteEffect

fun RemoteEffect.toArEffect(): ArEffect {
    val fixedName = name.getNameWithoutExtension()
    return ArEffect(
        fixedName.hashCode(),
        fixedName,
        effectUrl,
        previewUrl?.takeIf { it != "null" } ?: "",
        transformation,
        false,
        1001,
    )
}
