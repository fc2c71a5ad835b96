/*
 * Immutable record of what a parsed license grants: the client identity, an analytics flag, an
 * optional validity window, and per-feature and per-module switches.
 */
package app.config

import java.util.Date

data class EditorLicense constructor(
	val clientId: String,
	val collectAnalytics: Boolean,
	val timeBombInfo: TimeBombInfo?,

	/*--- FEATURES BLOCK ---*/
	val supportsFaceAR: Boolean,
	val maxFaces: Int,
	val postProcessingEffects: MutableSet<Long>,
	val alveVoUrl: String?,
	val supportsPip: Boolean,
	val isPlatformSupported: Boolean,
	val supportsFHD: Boolean,
	val supportsBgSeparation: Boolean,

	/*--- MODULES BLOCK ---*/
	val supportsGarneRex: Boolean,
	val supportsVeSdk: Boolean,
	val supportsPlaybackApi: Boolean,
	val supportsExportApi: Boolean,


	/**
	 * Supports closed captions (subtitles).
	 */
	val supportsClosedCaptions: Boolean,
	val supportsAutoCut: Boolean,
	val supportsMusicLibrary: Boolean,
) {

	/**
	 * Validity window with begin and end instants; the license field that holds it is nullable, so
	 * it can be absent.
	 */
	data class TimeBombInfo(
		val begin: Date,
		val end: Date
	)
}
