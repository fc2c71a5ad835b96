package app.session

import java.io.File
import app.draft2.FileProvider

/**
 * Task to do something on session.
 */
abstract class SessionTask<T>(
    private val sessionParamsProvider: FileProvider
) {

    /**
     * Session file.
     */
    protected val sessionFile: File
        get() = sessionParamsProvider.file

    abstract val state: T

    /**
     * Runs onExecute directly on the caller's thread and adds nothing around it.
     */
    fun execute() {
        onExecute()
    }

    abstract fun onExecute()
}
