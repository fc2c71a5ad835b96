/*
 * Contract for a loading UI that is shown and dismissed through a FragmentManager and takes
 * progress updates.
 */
package loading

import androidx.fragment.app.FragmentManager
import com.fenriro.sdk.veui.domain.LoadingType

interface LoadingScreen {

    fun setProgress(progress: Int)
    fun dismiss(fragmentManager: FragmentManager)
    fun show(fragmentManager: FragmentManager, loadingType: LoadingType, doOnCancel: () -> Unit)
}
