package ai.zallavel.core.feedback

/** Why the log attachment couldn't be built or is too large, e.g. the archive is over [FeedbackZip.MAX_ZIP_BYTES]. [description] is the text to show the user. */
class FeedbackZipException(val description: String) : Exception(description)
