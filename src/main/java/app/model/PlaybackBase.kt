package app.model

/**
 * Base of [PlaybackSource]. No code of the app reads a member of it, so it declares none.
 */
abstract class PlaybackBase
