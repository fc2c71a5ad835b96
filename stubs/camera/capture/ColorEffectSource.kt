// Stand-in for the camera SDK's listener that its render loop reports to: the camera listener.
package camera.capture

interface ColorEffectSource : CameraListener
