package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import androidx.fragment.app.Fragment
import files.ViewExtensions
import kotlinx.coroutines.flow.asFlow

/**
 * Base fragment class that handles window insets
 * Provides common functionality for fragments that need to respect system insets
 */
abstract class BaseInsetsFragment : Fragment() {

    private val viewCache = mutableMapOf<Int, View>()
    
    /**
     * Flow of views that should be affected by window insets
     */
    protected open val viewsFlow: Sequence<View> = emptySequence()

    /**
     * Called to handle window insets
     */
    protected open val insetsHandler: (WindowInsets) -> Unit = { }

    /**
     * Returns the layout resource ID for this fragment
     */
    abstract val layoutId: Int

    /**
     * Inflates without attaching; the fragment adds the view to container itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(layoutId, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // On every insets dispatch the handler runs first, then the same insets are emitted to
        // each view in viewsFlow.
        ViewExtensions.setInsetsListener(view) { insets ->
            insetsHandler.invoke(insets)
            ViewExtensions.emitInsets(viewsFlow.asFlow(), insets)
        }
    }

    /**
     * Does nothing by default; subclasses may override it
     */
    open fun onLayoutReady() = Unit

    /**
     * Clears the view cache
     */
    open fun clearViewCache() {
        viewCache.clear()
    }

    /**
     * The base onDestroyView runs before the cached views are dropped.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
