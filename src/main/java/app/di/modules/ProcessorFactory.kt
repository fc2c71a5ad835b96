package app.di.modules

import app.timeline2.SpinnerLoader
import app.draft2.AsyncLoader

object ProcessorFactory : qp.p_2<iu.a_2, fu.a_2, AsyncLoader> {
    /**
     * Every AsyncLoader request gets a new SpinnerLoader; nothing is taken from scope.
     */
    override fun invoke(scope: iu.a_2, params: fu.a_2): AsyncLoader {
        return SpinnerLoader()
    }
}
