package app.playback.sync

import app.effects.media.Rational

/**
 * Таймстемп по умолчанию: 1000 в секунду.
 */
val defaultTimestamp = Rational(1000, 1)
