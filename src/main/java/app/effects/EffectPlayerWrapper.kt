/*
 * Adapts the SDK EffectPlayer to the app's EffectPlayer2 interface, mostly by forwarding calls
 * directly and converting parameters through ParamsMapper. Effect loading goes through the
 * player's effect manager, which is fetched and null-checked on each use, and effect audio is
 * muted at construction. At most one activation listener is kept registered with the manager; it
 * is removed before each new async load and on release or reset. After startRendering, each later
 * async load that returns an effect also gets blur enabled through a script call.
 */
package app.effects

import android.net.Uri
import android.view.View
import app.effects2.EffectActivationListener
import app.effects2.EffectConfigParser
import app.effects2.EffectPlayer2
import app.params.PixelFormatType
import app.params.ProcessImageParams2
import app.render.RenderMode
import app.params.TextOnMaskInfo
import app.params.TextOnMaskUtils
import com.fenriro.sdk.Recycler
import com.fenriro.sdk.core.effects.b_2
import com.fenriro.sdk.core.params.FullImageDataParams
import com.fenriro.sdk.effect_player.EffectActivatedListener
import com.fenriro.sdk.effect_player.EffectPlayer
import java.nio.ByteBuffer

class EffectPlayerWrapper(
    private val player: EffectPlayer,
    private val configParser: EffectConfigParser
) : EffectPlayer2 {

    /**
     * Wraps the SDK input manager; the touch listener built on first request is given this
     * forwarder.
     */
    private val inputManager = TouchEventForwarder(player.inputManager)
    private var activeListener: EffectActivatedListener? = null
    /**
     * Built on the first getTouchListener call and reused afterwards; NONE mode means no locking,
     * so first access should come from a single thread.
     */
    private val touchListenerLazy = lazy(LazyThreadSafetyMode.NONE) { TouchListener(inputManager) }
    /**
     * Set only by startRendering and never cleared here; read only in loadEffectAsync.
     */
    private var blurEnabled = false

    /**
     * A getter, so every use asks the player again; a null manager throws IllegalStateException
     * with this message instead of failing later.
     */
    private val effectManager get() = checkNotNull(player.effectManager()) { "Effect manager must not be null" }

    companion object {

        /**
         * Kept static so the SDK listener lambda captures only the app listener it forwards to.
         */
        private fun notifyEffectActivated(
            effectActivatedListener: EffectActivationListener,
            effectName: String,
        ) {
            effectActivatedListener.onEffectActivated(effectName)
        }
    }

    /**
     * Because this touches effectManager, a player without an effect manager fails at construction
     * rather than on first use.
     */
    init {
        // Mute effect player internal audio
        effectManager.setEffectVolume(0f)
    }

    private fun removeActivatedListener() {
        activeListener?.let { effectManager.removeEffectActivatedListener(it) }
    }

    /**
     * Removes the listener, then loads an empty path synchronously; reset does the same through
     * loadAsync.
     */
    override fun release() {
        removeActivatedListener()
        effectManager.load("")
    }

    override fun startRendering() {
        blurEnabled = true
    }

    override fun getTouchListener(): View.OnTouchListener = touchListenerLazy.value

    override fun readPixels(width: Int, height: Int): ByteBuffer? {
        return null
    }

    override fun captureBlit(width: Int, height: Int) {
        player.captureBlit(width, height)
    }

    override fun captureFullImage(
        fullImageDataParams: FullImageDataParams,
        pixelFormatType: PixelFormatType,
        processImageParams: ProcessImageParams2
    ): ByteBuffer? {
        val fullImageData = player.processImage(
            ParamsMapper.toFullImageData(fullImageDataParams),
            ParamsMapper.mapPixelFormat(pixelFormatType),
            ParamsMapper.mapProcessImageParams(processImageParams)
        )

        return fullImageData.data
    }

    /**
     * Release and reset act only on the effect manager; only destroy hands the SDK player itself
     * to Recycler.
     */
    override fun destroy() {
        Recycler.recycle(player)
    }

    override fun draw(): Long {
        return player.draw()
    }

    override fun reset() {
        removeActivatedListener()
        effectManager.loadAsync("")
    }

    override fun setEffect(path: String?) {
        // A null path is passed on as an empty string.
        effectManager.load(path ?: "")
    }

    override fun setFullImageData(fullImageDataParams: FullImageDataParams) {
        player.pushFrame(ParamsMapper.toFullImageData(fullImageDataParams))
    }

    override fun loadEffect(path: String): b_2 {
        val info = com.fenriro.sdk.effect_player.a_2.a(path)
        // The result combines the background-separation and touch flags from the info looked up
        // for this path, a fixed false, and the record duration parsed from the path as a Uri.
        return b_2(path, info.usesBgSeparation, info.usesTouches, false, configParser.getRecordDuration(Uri.parse(path)))
    }

    override fun loadEffectAsync(path: String, effectActivatedListener: EffectActivationListener?) {
        // The previous listener is unregistered first so a stale listener is not left attached to
        // the manager.
        removeActivatedListener()
        if (effectActivatedListener != null) {
            activeListener = EffectActivatedListener { effectName ->
                EffectPlayerWrapper.notifyEffectActivated(effectActivatedListener, effectName)
            }.also { effectManager.addEffectActivatedListener(it) }
        }
        val effect = effectManager.loadAsync(path)
        // Blur is enabled only if startRendering ran earlier and loadAsync returned an effect;
        // otherwise no script is evaluated.
        if (blurEnabled && effect != null) {
            effect.evalJs("enableBlur()", null)
        }
    }

    override fun setEffectSize(width: Int, height: Int) {
        effectManager.setEffectSize(width, height)
    }

    override fun captureAt(params: FullImageDataParams, presentationTimeUs: Long) {
        // The presentation time in microseconds is passed as the frame number.
        player.pushFrameWithNumber(ParamsMapper.toFullImageData(params), presentationTimeUs)
    }

    override fun unloadEffect(code: String) {
        val currentEffect = effectManager.current()
        // Evaluates the given script on the current effect; nothing happens when no effect is
        // current.
        currentEffect?.evalJs(code, null)
    }

    override fun setTextOnMask(textOnMaskInfo: TextOnMaskInfo) {
        val currentEffect = effectManager.current()
        // Passes the text info, converted by TextOnMaskUtils, to the current effect's
        // setTextOnMask script method; a no-op without a current effect.
        currentEffect?.callJsMethod("setTextOnMask", TextOnMaskUtils.toJsParams(textOnMaskInfo))
    }

    override fun setRenderMode(renderMode: RenderMode) {
        player.setRenderConsistencyMode(ParamsMapper.toConsistencyMode(renderMode))
    }


    override fun playbackPause() {
        player.playbackPause()
    }

    override fun playbackPlay() {
        player.playbackPlay()
    }

    override fun playbackStop() {
        player.playbackStop()
    }

    override fun setExternalCameraTexture(texture: Int, width: Int, height: Int) {
        player.setExternalCameraTexture(texture, width, height)
    }

    override fun setUseExtCamTex(value: Boolean) {
        player.setUseExtCamTex(value)
    }

    override fun surfaceChanged(width: Int, height: Int) {
        player.surfaceChanged(width, height)
    }

    override fun surfaceCreated(width: Int, height: Int) {
        player.surfaceCreated(width, height)
    }

    override fun surfaceDestroyed() {
        player.surfaceDestroyed()
    }
}
