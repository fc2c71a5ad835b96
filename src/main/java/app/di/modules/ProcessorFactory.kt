package app.di.modules

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import app.timeline2.SpinnerLoader
import app.draft2.AsyncLoader

object ProcessorFactory : Function2<Scope, ParametersHolder, AsyncLoader> {
    /**
     * Every AsyncLoader request gets a new SpinnerLoader; nothing is taken from scope.
     */
    override fun invoke(scope: Scope, params: ParametersHolder): AsyncLoader {
        return SpinnerLoader()
    }
}
