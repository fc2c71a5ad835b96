package com.fenriro.sdk.core.ui.widget.blur

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View

/**
 * The backdrop of the wait overlay: a translucent scrim that dims and hides what lies behind it.
 */
class BlurView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attrs, defStyle) {

    init {
        setBackgroundColor(Color.argb(SCRIM_ALPHA, 0, 0, 0))
    }

    private companion object {
        const val SCRIM_ALPHA = 160
    }
}
