/*
 * An exception with one fixed message and no cause attached.
 */
package app.loading

class EmptyMediaException : Exception("None of the selected media could be imported")
