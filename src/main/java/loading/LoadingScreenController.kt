package loading

import androidx.fragment.app.FragmentManager
import com.fenriro.sdk.veui.domain.LoadingType
import java.lang.ref.WeakReference

class LoadingScreenController : LoadingScreen {

    /**
     * Weak, so a destroyed fragment is not kept alive; progress and dismiss calls then do nothing.
     */
    private var fragmentRef: WeakReference<LoadingScreenFragment>? = null

    override fun setProgress(progress: Int) {
        // Values outside 0..100 are clamped, e.g. 130 becomes 100 and -5 becomes 0.
        fragmentRef?.get()?.setProgress(progress.coerceIn(0..100))
    }

    override fun dismiss(fragmentManager: FragmentManager) {
        // Through its own reference: show()'s transaction may not have run yet, so the tag finds nothing.
        (fragmentRef?.get() ?: fragmentManager.findFragmentByTag(KEY_FRAGMENT) as? LoadingScreenFragment)?.dismiss()
        fragmentRef = null
    }

    override fun show(fragmentManager: FragmentManager, loadingType: LoadingType, doOnCancel: () -> Unit) {
        val loadingFragment = fragmentRef?.get() ?: fragmentManager.findFragmentByTag(KEY_FRAGMENT)
        // If a sheet is already under this tag, no second one is shown and doOnCancel is not
        // replaced; one shown a moment ago is found through its own reference, its transaction
        // may not have run yet.
        if (loadingFragment == null) {
            LoadingScreenFragment.create(loadingType).run {
                fragmentRef = WeakReference(this)
                onCancel = doOnCancel
                show(fragmentManager, KEY_FRAGMENT)
            }
        }
    }

    companion object {
        private const val KEY_FRAGMENT = "EditorLoadingScreen"
    }
}
