/*
 * IOException subtype with no message or cause, told apart only by its type.
 */
package app.json

import java.io.IOException

class EffectIoException : IOException()
