/*
 * Delegated property that reacts to each new VideoCreationActivity view state after it has been
 * stored. Idle hides the blur view and dismisses the loading dialog. ImportVideo and ExportVideo
 * push a nonzero progress into the loading dialog, while a progress of zero instead calls an
 * activity helper: callShowEditorSession for import and callHandleImportFailure for export. The
 * old value is not consulted.
 */
package com.fenriro.sdk.ve.flow

import app.draft.R
import com.fenriro.sdk.core.ui.widget.blur.BlurView
import files.setVisible
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class StateChangeObserver(
    initialValue: VideoCreationActivity.ViewState,
    private val activity: VideoCreationActivity
) : ObservableProperty<VideoCreationActivity.ViewState>(
    initialValue
) {

    override fun afterChange(
        property: KProperty<*>,
        oldValue: VideoCreationActivity.ViewState,
        newValue: VideoCreationActivity.ViewState
    ) {
        when (newValue) {
            is VideoCreationActivity.ViewState.Idle -> {
                activity.findViewById<BlurView>(R.id.videoCreationBlurView).setVisible(false)
                activity.viewModel.loadingDialogProvider.dismiss(activity.supportFragmentManager)
            }
            is VideoCreationActivity.ViewState.ImportVideo -> {
                // For example, ImportVideo with progress 40 sets the dialog to 40, while progress
                // 0 calls callShowEditorSession.
                if (newValue.progress == 0) {
                    VideoCreationActivity.callShowEditorSession(activity)
                } else {
                    activity.viewModel.loadingDialogProvider.setProgress(newValue.progress)
                }
            }
            is VideoCreationActivity.ViewState.ExportVideo -> {
                if (newValue.progress == 0) {
                    VideoCreationActivity.callHandleImportFailure(activity)
                } else {
                    activity.viewModel.loadingDialogProvider.setProgress(newValue.progress)
                }
            }
        }
    }
}
