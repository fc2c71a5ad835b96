package app.di.modules

import app.definition.Definition
import app.errors.DownloadException

// Stub that always fails when used.
internal class FailingDefinition : Definition {

    /**
     * The Nothing return type tells callers this call never completes normally.
     */
    override fun execute(): Nothing {
        throw DownloadException()
    }
}
