package app.dialogs

import android.content.Context
import androidx.fragment.app.FragmentManager
import app.alert.DialogHost
import app.effects.media.FrameSpec
import java.lang.ref.WeakReference

internal fun DialogHost.showConfirmationDialog(
    type: FrameSpec,
    onConfirm: () -> Unit,
    contextRef: WeakReference<Context>,
    fragmentManager: FragmentManager
) = show(contextRef, fragmentManager, type, onConfirmListener = onConfirm)
