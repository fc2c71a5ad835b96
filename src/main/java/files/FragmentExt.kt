/*
 * Shows snackbars and a two-button message dialog, and swaps fragments in a container. showDialog
 * puts the text and callbacks into MessageDialogFragment fields before show, and onCreateDialog
 * builds the AlertDialog from them. The fragment helpers commit replace transactions, optionally
 * added to the back stack under the tag.
 */
package files

import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.snackbar.Snackbar

fun showSnackbar(view: View, text: String) = Snackbar.make(view, text, Snackbar.LENGTH_LONG).show()

fun showSnackbar(view: View, anchor: View, text: String) =
    Snackbar.make(view, text, Snackbar.LENGTH_LONG).setAnchorView(anchor).show()

fun showSnackbar(view: View, resId: Int) = Snackbar.make(view, resId, Snackbar.LENGTH_LONG).show()

fun showSnackbarRes(view: View, resId: Int) = showSnackbar(view, resId)

/**
 * The top-level showSnackbar(View, String) and this extension would compile to the same JVM
 * signature; the two renamed extensions differ by parameter type.
 */
@JvmName("showSnackbarOn")
fun View.showSnackbar(text: String) = showSnackbar(this, text)

@JvmName("showSnackbarOn")
fun View.showSnackbar(resId: Int) = showSnackbar(this, resId)

/**
 * A message with a positive button and a cancel button. The dialog is not restored after the
 * activity is recreated, because its actions cannot be saved.
 */
fun showDialog(
    fragmentManager: FragmentManager,
    message: String,
    positiveText: String,
    cancelable: Boolean,
    onPositive: () -> Unit,
    onNegative: () -> Unit
) {
    MessageDialogFragment().also {
        it.message = message
        it.positiveText = positiveText
        it.onPositive = onPositive
        it.onNegative = onNegative
        // When cancelable is false, Back and touches outside the dialog do not close it.
        it.isCancelable = cancelable
    }.show(fragmentManager, MessageDialogFragment.TAG)
}

class MessageDialogFragment : DialogFragment() {
    internal var message = ""
    internal var positiveText = ""
    internal var onPositive: () -> Unit = {}
    internal var onNegative: () -> Unit = {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A non-null bundle means the system recreated this fragment, so the fields above hold
        // only their defaults.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    /**
     * Closing the dialog with Back or a touch outside calls neither callback.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setMessage(message)
            .setPositiveButton(positiveText) { _, _ -> onPositive() }
            .setNegativeButton(android.R.string.cancel) { _, _ -> onNegative() }
            .create()

    internal companion object {
        const val TAG = "MessageDialogFragment"
    }
}

/**
 * A cancelable fragment goes on the back stack under its tag, so Back removes it.
 */
fun FragmentManager.showFragment(fragment: Fragment, tag: String, containerId: Int, cancelable: Boolean) =
    replaceFragment(fragment, tag, containerId, cancelable)

/**
 * replace removes the fragments currently in the container. Popping the back stack entry brings
 * them back.
 */
fun FragmentManager.replaceFragment(fragment: Fragment, tag: String, containerId: Int, addToBackStack: Boolean) {
    beginTransaction().apply {
        replace(containerId, fragment, tag)
        if (addToBackStack) addToBackStack(tag)
    }.commit()
}

/**
 * As replaceFragment, with a fade between the fragments.
 */
fun FragmentManager.replaceFragmentWithOptions(
    fragment: Fragment,
    tag: String,
    containerId: Int,
    addToBackStack: Boolean
) {
    beginTransaction().apply {
        setReorderingAllowed(true)
        // Enter, exit, pop-enter and pop-exit all fade, so going back fades too.
        setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
        replace(containerId, fragment, tag)
        if (addToBackStack) addToBackStack(tag)
    }.commit()
}
