/*
 * Builds an ExportBundleProvider, imported as ExportSyncAdapter, as the app's BundleProvider from
 * the container's EditorSession and EffectsStore. Both must be resolvable when this single is
 * first requested, or the lookup throws.
 */
package app.di.modules

import app.draft2.EffectsStore
import app.export3.BundleProvider as ExportSync
import app.export.bundle.ExportBundleProvider as ExportSyncAdapter
import app.json.EditorSession
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object DefaultSyncFactory : (Scope, ParametersHolder) -> ExportSync {

    override fun invoke(scope: Scope, parameters: ParametersHolder): ExportSync = ExportSyncAdapter(
        sessionHelper = scope.get(EditorSession::class, null, null),
        sessionSerializer = scope.get(EffectsStore::class, null, null),
    )
}
