package ai.zallavel.core.startup

/**
 * Opt-in launch-at-login registration.
 *
 * Login-item mechanics are platform-specific; this interface is the seam so a Settings UI can
 * drive it.
 */
interface LoginItem {
    /** Register the app to launch at login. */
    fun register()

    /** Unregister launch-at-login. */
    fun unregister()

    /**
     * Whether launch-at-login is currently registered, so a UI toggle can reflect it.
     */
    fun isRegistered(): Boolean

    /**
     * Reconcile the login-item registration with the platform's default and return the state to
     * seed the UI with. By default returns [stored] unchanged and does nothing.
     */
    fun reconcile(stored: Boolean): Boolean = stored

    /**
     * This platform's default launch-at-login state for a fresh install.
     */
    val onByDefault: Boolean
        get() = false
}
