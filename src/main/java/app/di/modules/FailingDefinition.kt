package app.di.modules

import app.definition.Definition
import java.net.SocketTimeoutException

// Stub that always fails when used.
internal class FailingDefinition : Definition {

    /**
     * The Nothing return type tells callers this call never completes normally.
     */
    override fun execute(): Nothing {
        throw SocketTimeoutException()
    }
}
