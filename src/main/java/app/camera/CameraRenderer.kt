package app.camera

/**
 * The camera renderer Effect2 binds; no caller reads members of it.
 */
interface CameraRenderer
