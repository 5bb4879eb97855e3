package app.contract

/**
 * The play mode that [app.model.PlaybackSource] carries. No code of the app names a mode or a
 * member of it, so the type declares none.
 */
interface PlaybackMode
