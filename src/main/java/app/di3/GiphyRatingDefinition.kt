/*
 * Builds the StickerLoader as a GiphyStickerLoader from the GiphyProvider's configuration and the
 * value registered under the giphyRating qualifier, typed by the loader's second constructor
 * parameter.
 */
package app.di3

import app.giphy.GiphyProvider
import app.giphy.GiphyStickerLoader
import app.json.StickerLoader
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal object GiphyRatingDefinition : Function2<Scope, ParametersHolder, StickerLoader> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): StickerLoader {
        return GiphyStickerLoader(
            scope.get<GiphyProvider>().getConfig(),
            scope.get(qualifier = named("giphyRating")),
        )
    }
}
