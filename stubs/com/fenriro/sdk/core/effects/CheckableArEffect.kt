// Stand-in for the engine SDK's AR effect list entry: the effect, whether it is checked, whether it
// can be unchecked (the default entry) and whether it is being downloaded.
package com.fenriro.sdk.core.effects

import com.fenriro.sdk.alvevo.data.source.model.ArEffect

data class CheckableArEffect(
    val effect: ArEffect,
    var isChecked: Boolean,
    val isUncheckable: Boolean,
    val downloadingInProgress: Boolean = false,
) {
    val isDisabled: Boolean get() = isUncheckable
    val isEnabled: Boolean get() = !isDisabled
    val arEffect: ArEffect get() = effect
    val name: String get() = effect.name

    fun a(): ArEffect = effect
    fun b(): Boolean = isChecked
    fun c(): Boolean = isDisabled
    fun d(): Boolean = downloadingInProgress
    fun isDownloaded(): Boolean = effect.isDownloaded
}

typealias e_2 = CheckableArEffect
