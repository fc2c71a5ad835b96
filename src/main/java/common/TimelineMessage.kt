package common

import app.session.Session

/**
 * A message the timeline editor shows the user when an effect cannot be added.
 */
open class TimelineMessage : Session {
    object NotEnoughSpace : TimelineMessage()
    object NoFreeTimeline : TimelineMessage()
}
