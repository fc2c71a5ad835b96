/*
 * Opens the drafts screen as a fragment inside the host activity, and wraps picker extras into a
 * bare Intent for the request.
 */
package app.ui.overlay

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import app.draft.R
import app.draft2.Draft
import app.drafts.DraftsFragment
import app.ui.ContentPicker
import java.lang.ref.WeakReference

internal class DraftsFragmentLauncher : ContentPicker<Draft, FragmentActivity> {
    override fun createRequest(context: Context, extras: Bundle): ContentPicker.PickerState.RequestUi<Draft> {
        val intent = Intent().apply {
            putExtras(extras)
        }
        return ContentPicker.PickerState.RequestUi(intent)
    }

    override fun launch(
        hostComponent: WeakReference<FragmentActivity>,
        intent: Intent,
        block: (Draft) -> Unit,
    ) {
        // Does nothing if the activity is gone. The tag lookup stops a second launch from stacking
        // a duplicate DraftsFragment.
        hostComponent.get()?.supportFragmentManager?.let { manager ->
            if (manager.findFragmentByTag("DraftsFragment") != null) return
            manager.beginTransaction().apply {
                // Only the enter and pop-enter animations are set; 0 means no exit animation. The
                // back stack entry lets Back remove the fragment.
                setCustomAnimations(R.anim.drafts_enter, 0, R.anim.drafts_pop_enter, 0)
                replace(R.id.fragment_container, DraftsFragment.newInstance(), "DraftsFragment")
                addToBackStack("DraftsFragment")
                commit()
            }
        }
    }

    override fun attach(hostComponent: WeakReference<FragmentActivity>) {
    }
}
