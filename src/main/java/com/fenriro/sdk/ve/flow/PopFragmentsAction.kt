/*
 * Restores a saved stack of screens into the activity's fragment container, popping each fragment,
 * the most recently pushed first, and showing it under a fixed tag. Before popping, a non-empty
 * stack on the drafts screen makes the activity ensure its session. A flag records whether any
 * trimmer or editor fragment was restored, so content is shown only in that case; camera fragments
 * and fragments of other types do not set it. Pending transactions are executed at the end so the
 * restored fragments are attached before invoke returns.
 */
package com.fenriro.sdk.ve.flow

import analytics.AnalyticsDispatcher
import app.camera2.CameraFragment
import app.draft.R
import app.ui.BaseInsetsFragment
import app.video.EditorScreen
import app.video.isDraftsScreen
import app.picker.ui.VideoTrimmerFragment
import editor.EditorFragment
import editor.analytics.EditorEvent
import files.showFragment
import java.util.Stack

class PopFragmentsAction(
    private val stack: Stack<BaseInsetsFragment>,
    private val screen: EditorScreen,
    private val activity: VideoCreationActivity
) : Function0<Unit> {

    override fun invoke() {
        // The session check must read the stack here, before the loop below empties it.
        if (stack.isNotEmpty() && screen.isDraftsScreen) {
            VideoCreationActivity.callEnsureSession(activity)
        }
        var hasFragmentsWithVideoSession = false
        while (stack.isNotEmpty()) {
            val fragment = stack.pop()
            when (fragment) {
                is CameraFragment -> {
                    activity.supportFragmentManager.showFragment(
                        fragment,
                        "CameraFragment",
                        R.id.fragmentContainer,
                        true
                    )
                    // The camera screen alone does not count as restored video content
                    continue
                }

                is VideoTrimmerFragment -> {
                    activity.supportFragmentManager.showFragment(
                        fragment,
                        "VideoTrimmerFragment",
                        R.id.fragmentContainer,
                        true
                    )
                }

                is EditorFragment -> {
                    activity.supportFragmentManager.showFragment(
                        fragment,
                        "EditorFragment",
                        R.id.fragmentContainer,
                        true
                    )
                    AnalyticsDispatcher.log(EditorEvent.VideoEditorOpened(screen))
                }

                else -> continue
            }
            // Reached only by the trimmer and editor branches, since the other branches continue
            // first.
            hasFragmentsWithVideoSession = true
        }
        if (hasFragmentsWithVideoSession) {
            VideoCreationActivity.callShowContent(activity)
        }
        activity.supportFragmentManager.executePendingTransactions()
    }
}
