/*
 * Creates effect renderers that share one fixed enabled flag and mode, and identifies itself by a
 * random per-instance UUID and by a cache key built from those two settings.
 */
package app.effects3;

import android.util.Size;

import com.fenriro.sdk.core.effects.j_2;
import com.fenriro.sdk.core.effects.o_2;
import com.fenriro.sdk.core.effects.x_2;

import java.nio.FloatBuffer;
import java.util.UUID;

public class EffectFactory implements x_2 {
    private final UUID uuid;
    private final boolean enabled;
    private final int mode;

    public EffectFactory(boolean enabled, int mode) {
        this.uuid = UUID.randomUUID();
        this.enabled = enabled;
        this.mode = mode;
    }

    @Override
    public j_2 createEffectRenderer(Size size) {
        return new EffectRenderer(enabled, mode, size);
    }

    @Override
    public String getCacheKey() {
        // Class name, then mode, then flag: mode 2 and enabled give
        // "app.effects3.EffectFactory2true", so factories with equal settings share a key even
        // though their UUIDs differ.
        return getClass().getName() + mode + enabled;
    }

    @Override
    public o_2 getRenderParamsProvider() {
        // The provider is a method reference that yields a null FloatBuffer.
        return EffectFactory::createEmptyBuffer;
    }

    @Override
    public UUID getUuid() {
        return uuid;
    }

    private static FloatBuffer createEmptyBuffer() {
        return null;
    }

    @Override
    public int getType() {
        return 1;
    }
}
