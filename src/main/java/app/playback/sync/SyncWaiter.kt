package app.playback.sync

import app.effects.media.Rational

/**
 * Контракт ожидания для синхронизации аудио и видео.
 */
interface SyncWaiter {

    /**
     * Устанавливает позицию аудио и, если аудио опережает видео, приостанавливает воспроизведение, пока видео не догонит.
     */
    @Throws(InterruptedException::class)
    fun waitForAudio(videoPositionSec: Rational, pauseCallback: (Boolean) -> Unit)

    /**
     * Ждёт, пока станет известна позиция видео, и возвращает её.
     */
    @Throws(InterruptedException::class)
    fun awaitVideoReady(): Rational

    /**
     * Прерывает ожидание позиции видео.
     */
    fun stopWaiting()

    /**
     * Прерывает ожидание в waitForAudio.
     */
    fun interruptAudioWait()

    /**
     * Сбрасываем таймстемп аудио потока.
     */
    fun resetAudioPosition()
}
