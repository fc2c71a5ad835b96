/*
 * Uses the base mapping unchanged: only ExportFinished events yield parameters.
 */
package editor.analytics

import app.aspects.AspectsProvider

class DefaultEventMapper(
    aspectsProvider: AspectsProvider
) : BaseEventMapper(aspectsProvider)
