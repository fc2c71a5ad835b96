package app.session

/**
 * Why a timeline editor refuses a new effect; TimelineBaseViewModel.session is null when nothing
 * stands in the way.
 */
interface Session
