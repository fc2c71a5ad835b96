/*
 * Enumerates two operation states: loading and saving.
 */
package app.editor

enum class OperationState{
    LOADING,
    SAVING
}
