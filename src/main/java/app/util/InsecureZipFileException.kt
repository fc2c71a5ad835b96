package app.util

/**
 * A zip entry would be written outside the directory it is unpacked into.
 */
class InsecureZipFileException : Exception("Zip entry outside the destination directory")
