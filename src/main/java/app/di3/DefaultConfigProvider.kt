package app.di3

import app.json.EditorConfig
import qp.p_2

/**
 * A default-constructed EditorConfig, so every reader sees EditorConfig's default values.
 */
internal object DefaultConfigProvider : p_2<iu.a_2, fu.a_2, EditorConfig> {
    override fun invoke(
        scope: iu.a_2,
        it: fu.a_2
    ): EditorConfig = EditorConfig()
}
