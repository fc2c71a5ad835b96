package com.fenriro.sdk.garnerex.ui.musiclibrary

import androidx.recyclerview.widget.LinearLayoutManager

/**
 * [LinearLayoutManager] with predictive item animations turned off.
 */
internal class NoPredictiveAnimationsLinearLayoutManager protected constructor() : LinearLayoutManager(null) {
    /**
     * Returning false makes RecyclerView skip the predictive pre-layout pass.
     */
    override fun supportsPredictiveItemAnimations(): Boolean = false
}
