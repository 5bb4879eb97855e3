package app.contract

/**
 * The kind of source that [app.model.PlaybackSource] carries. No code of the app names a kind or a
 * member of it, so the type declares none.
 */
interface SourceType
