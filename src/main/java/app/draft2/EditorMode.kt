/*
 * The three modes the editor can run in: editor, camera and trimmer.
 */
package app.draft2

enum class EditorMode {
    EDITOR, CAMERA, TRIMMER
}
