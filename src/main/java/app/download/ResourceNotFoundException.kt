package app.download

/**
 * A resource asked for by name is not in the catalogue.
 */
class ResourceNotFoundException(name: String) : Exception("Resource $name is not found")
