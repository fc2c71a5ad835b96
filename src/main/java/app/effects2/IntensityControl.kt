package app.effects2

/**
 * Контракт для установки параметра интенсивности на различных уровнях SDK.
 */
interface IntensityControl {
    /**
     * Установить параметр интенсивности.
     */
    fun setIntensity(intensity: Float)
}
