/*
 * Turns aspect settings into JSON holding the ratio value and the runtime class name, then
 * rebuilds them by reflection from that name.
 */
package app.json

import com.fenriro.sdk.core.AspectRatio
import com.fenriro.sdk.ve.data.aspect.AspectSettings
import org.json.JSONObject

object AspectSettingsJson {

    fun toJson(aspect: AspectSettings?): JSONObject {
        return JSONObject(
            buildMap {
                if (aspect != null) {
                    this["aspect"] = aspect.aspectRatio.aspect
                    this["class_name"] = aspect::class.java.name
                }
            }
        )
    }

    fun fromJson(jsonObject: JSONObject): AspectSettings? {
        // Any failure gives null. The empty object written for null settings has no class_name,
        // and an unknown class or a chosen constructor needing more arguments also throws. A
        // result that is not AspectSettings fails the cast.
        return runCatching {
            val clazz = Class.forName(jsonObject.getString("class_name"))
            val kClass = clazz.kotlin

            // Prefer an object instance, then a constructor taking AspectRatio, then a no-arg constructor
            val constructor = kClass.objectInstance ?: kClass.constructors.firstOrNull { fn ->
                fn.parameters.firstOrNull()?.type?.classifier == AspectRatio::class
            }?.let {
                it.call(AspectRatio(jsonObject.getDouble("aspect")))
            } ?: kClass.constructors.firstOrNull { fn ->
                fn.parameters.isEmpty()
            }?.call()
            constructor as? AspectSettings
        }.getOrNull()
    }

}
