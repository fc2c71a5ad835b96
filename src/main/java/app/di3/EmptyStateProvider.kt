package app.di3

import app.picker.ui.NoOpAdapterItem
import qp.p_2
import app.draft2.ViewFactory

/**
 * NoOpAdapterItem supplies the ViewFactory, and no scope dependencies are needed.
 */
internal object EmptyStateProvider : p_2<iu.a_2, fu.a_2, ViewFactory> {
    override fun invoke(
        scope: iu.a_2,
        it: fu.a_2
    ): ViewFactory = NoOpAdapterItem()
}
