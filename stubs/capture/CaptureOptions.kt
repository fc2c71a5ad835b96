// Stand-in for the camera SDK's capture options handed to its camera; the stand-in camera reads none.
package capture

interface CaptureOptions
