/*
 * Blurs one bitmap into another with the RenderScript intrinsic blur. prepare must run first: it
 * builds the script with its radius and creates allocations shaped after the buffer bitmap, and
 * until then blur returns without doing any work. blur copies the source into the input
 * allocation, runs the script into the output and copies that into the destination.
 */
package app.blur

import android.graphics.Bitmap
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur

class RenderScriptBlur(
    private val renderScript: RenderScript,
) : BlurEffect {

    private var input: Allocation? = null
    private var output: Allocation? = null
    private var script: ScriptIntrinsicBlur? = null

    override fun blur(source: Bitmap, destination: Bitmap) {
        val inputTmp = input ?: return
        val outputTmp = output ?: return
        inputTmp.copyFrom(source)
        script?.setInput(input)
        script?.forEach(outputTmp)
        outputTmp.copyTo(destination)
    }

    override fun prepare(buffer: Bitmap, radius: Float) {
        script = ScriptIntrinsicBlur.create(
            renderScript,
            Element.U8_4(renderScript),
        )
        script?.setRadius(radius)
        input = Allocation.createFromBitmap(
            renderScript,
            buffer,
            Allocation.MipmapControl.MIPMAP_NONE,
            Allocation.USAGE_SCRIPT,
        )
        // The output takes the input's type, so source and destination must match the buffer
        // bitmap's size and format.
        output = Allocation.createTyped(
            renderScript,
            input?.type,
        )
    }

    override fun release() {
        input?.destroy()
        output?.destroy()
        script?.destroy()
        // The context passed to the constructor is destroyed too, so it must not be used elsewhere
        // after this call.
        renderScript.destroy()
    }
}
