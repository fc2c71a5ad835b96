/*
 * Supplies the fragment's activity on demand; requireActivity throws while the fragment is not
 * attached.
 */
package app.camera2

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

class RequireActivityProvider(private val fragment: Fragment) : () -> FragmentActivity {
    override fun invoke(): FragmentActivity = fragment.requireActivity()
}
