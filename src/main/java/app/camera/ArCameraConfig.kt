/*
 * Implements ArConfigSource by holding an AR effects config and a camera AR effect handler.
 */
package app.camera

import app.draft2.ArConfigSource
import camera.CameraAREffectHandler as CameraArEffectHandler

internal class ArCameraConfig(
    private val cameraConfig: ArEffectsConfig,
    private val arEffectHandler: CameraArEffectHandler
) : ArConfigSource
