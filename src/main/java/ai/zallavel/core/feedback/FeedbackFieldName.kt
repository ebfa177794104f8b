/*
 * Pairs each feedback field with its raw string name; being internal, it is visible only within
 * this module.
 */
package ai.zallavel.core.feedback

internal enum class FeedbackFieldName(val raw: String) {
    KIND("kind"),
    MESSAGE("message"),
    EMAIL("email"),
    APP("app"),
    VERSION("version"),
    BUILD("build"),
    OS("os"),
    DEVICE("device"),
    LOCALE("locale"),
    INSTALL_ID("install_id"),
    DIAGNOSTICS("diagnostics"),
}
