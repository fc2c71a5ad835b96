package app.di.modules

import app.draft2.FileProvider
import storage.FileStorage

object FileStorageDefinition: qp.p_2<iu.a_2, fu.a_2, FileStorage> {

    override fun invoke(
        scope: iu.a_2,
        params: fu.a_2
    ): FileStorage {
        // FileStorage needs a FileProvider, a type SessionManagerDefinition also receives
        // directly.
        return FileStorage(
            fileProvider = scope.c(FileProvider::class)
        )
    }
}
