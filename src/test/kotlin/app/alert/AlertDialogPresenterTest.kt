/*
 * Shows a remove confirmation through AlertDialogPresenter under Robolectric. It then checks the
 * dialog fragment's title and that the positive button calls only the confirm listener and
 * dismisses the dialog.
 */
package app.alert

import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.effects.media.ConfirmDialogAction
import com.fenriro.sdk.ve.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class AlertDialogPresenterTest {

    @Test
    fun confirmationShowsTheSpecAndConfirmsOnce() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val calls = mutableListOf<String>()
        // Typed as DialogHost, so the test goes through that interface.
        val host: DialogHost = AlertDialogPresenter()
        host.show(
            WeakReference(activity), activity.supportFragmentManager, ConfirmDialogAction.REMOVE,
            onConfirmListener = { calls += "confirm" }, onCancelListener = { calls += "cancel" },
        )
        // Lets the pending fragment transaction run, so the dialog is added and its view built.
        ShadowLooper.idleMainLooper()
        val dialog = activity.supportFragmentManager.findFragmentByTag("EditorAlertDialogFragment") as AlertDialogFragment
        val view = dialog.requireView()
        assertEquals(
            activity.getString(ConfirmDialogAction.REMOVE.messageResId),
            view.findViewById<TextView>(R.id.alertTitleText).text.toString()
        )
        view.findViewById<TextView>(R.id.alertPositiveButton).performClick()
        ShadowLooper.idleMainLooper()
        // Exactly one confirm and no cancel.
        assertEquals(listOf("confirm"), calls)
        // After the click's work has run, no fragment has the dialog's tag.
        assertNull(activity.supportFragmentManager.findFragmentByTag("EditorAlertDialogFragment"))
    }
}
