package app.export3

interface PublishManager {
    fun publish(video: ExportVideo)
}

/**
 * Publishing switched off: exported videos are left where the export wrote them.
 */
class EmptyPublishManager : PublishManager {
    override fun publish(video: ExportVideo) = Unit
}
