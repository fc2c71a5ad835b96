/*
 * Four save modes: one disabled and three enabled variants.
 */
package app.effects.media

enum class SaveMode {
    DISABLED,
    ENABLED_SAVE_BY_DEFAULT,
    ENABLED_ASK_TO_SAVE,
    ENABLED_ASK_IF_SAVE_NOT_EXPORT
}
