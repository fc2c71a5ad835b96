// Stand-in for the camera SDK's camera device handle; the camera thread classes only pass it along.
package capture

interface CameraDevice
