package stickers

import app.camera.SlideSource

/**
 * Gives sticker effects their keys within the camera's recordings (the slide source).
 */
class StickerKeyProvider(val slideSource: SlideSource)
