/*
 * An exception whose message is always the fixed text given here.
 */
package gallery

class InvalidFileException : Exception("Invalid file")
