package app.editor3

import android.content.Context
import com.fenriro.sdk.ve.thumbs.a_2
import com.fenriro.sdk.ve.thumbs.b_2
import com.fenriro.sdk.ve.thumbs.i_2
import java.util.LinkedHashMap

/**
 * Responsible for storing and managing thumb collectors
 *
 * @param context used to create the thread that starts a thumb collector
 * */
class ThumbCollectorRegistry(private val context: Context) {

    /**
     * LinkedHashMap keeps insertion order, so releaseAll visits collectors in creation order.
     */
    private val collectors: MutableMap<String, a_2> = LinkedHashMap()

    fun releaseAll() {
        collectors.values.forEach {
            it.I()
            it.j()
        }
        // After clearing, a lookup by the same name creates a new collector.
        collectors.clear()
    }

    /**
     * Returns the thumb collector stored under [name], creating it if needed,
     * and passes [callback] to it
     * */

    fun getThumbCollector(
        name: String,
        messageHandler: i_2,
        callback: (() -> Unit)? = null
    ): a_2 {
        // find existing thumb collector by name or create a new one
        val collector = collectors.getOrPut(name) {
            b_2(
                context,
                messageHandler
            ).P() as a_2
        }
        // Runs for existing collectors too; messageHandler only applies at creation.
        collector.P(callback)
        return collector
    }
}
