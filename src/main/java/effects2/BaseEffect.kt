package effects2

import app.config.LicenseController
import com.fenriro.sdk.core.effects.Effect
import effects.EffectRegistry
import java.util.UUID

/**
 * Construction throws IllegalArgumentException when the license disables the effect id registered
 * for this class.
 */
abstract class BaseEffect : Effect {
    override val uuid: UUID = UUID.randomUUID()

    init { // проверяю, доступен ли данный эффект в зависимости от лицензии
        val effectId = EffectRegistry.getEffectIdForClass(javaClass)
        require(LicenseController.isEffectEnabled(effectId)) { "Not available" }
    }
}
