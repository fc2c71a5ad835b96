/*
 * Rational start, end and adjusted-start values for one audio entry.
 */
package com.fenriro.sdk.ve.media

import app.effects.media.Rational

internal data class SingleAudioParams(val startSec: Rational, val endSec: Rational, val adjustedStartSec: Rational)
