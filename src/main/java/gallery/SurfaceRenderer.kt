/*
 * Implements CameraRenderer without declaring any members of its own.
 */
package gallery

import app.camera.CameraRenderer

class SurfaceRenderer : CameraRenderer
