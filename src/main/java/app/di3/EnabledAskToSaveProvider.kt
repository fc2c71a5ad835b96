package app.di3

import app.effects.media.SaveMode
import qp.p_2

/**
 * A fixed mode; any change in save behaviour has to be made here.
 */
internal object EnabledAskToSaveProvider : p_2<iu.a_2, fu.a_2, SaveMode> {
    override fun invoke(
        scope: iu.a_2,
        it: fu.a_2
    ): SaveMode = SaveMode.ENABLED_ASK_TO_SAVE
}
