/*
 * Forwards touch callbacks to an optional SDK input manager, converting each map of touch
 * parameters into SDK touches first.
 */
package app.effects

import com.fenriro.sdk.effect_player.InputManager
import com.fenriro.sdk.types.Touch
import app.effects2.TouchEventListener
import app.params.TouchParams

class TouchEventForwarder(private val inputManager: InputManager?) : TouchEventListener {

    /**
     * Builds a new map with the same touch ids, converting each value with ParamsMapper.mapTouch.
     * An empty input gives an empty map.
     */
    private fun convertTouches(
        touches: HashMap<Long, TouchParams>
    ): HashMap<Long, Touch> {
        val result = HashMap<Long, Touch>()
        for ((key, value) in touches) {
            val touch = ParamsMapper.mapTouch(value)
            result[key] = touch
        }
        return result;
    }

    override fun onTouchesBegan(touches: HashMap<Long, TouchParams>) {
        // If the manager is null, the safe call skips both the call and the conversion, so every
        // callback does nothing.
        inputManager?.onTouchesBegan(convertTouches(touches))
    }

    override fun onTouchesCancelled(touches: HashMap<Long, TouchParams>) {
        inputManager?.onTouchesCancelled(convertTouches(touches))
    }

    override fun onTouchesEnded(touches: HashMap<Long, TouchParams>) {
        inputManager?.onTouchesEnded(convertTouches(touches))
    }

    override fun onTouchesMoved(touches: HashMap<Long, TouchParams>) {
        inputManager?.onTouchesMoved(convertTouches(touches))
    }
}
