/*
 * Holds the current session, first loaded from storage, and copies its user id, consent and access
 * token into the shared stores before passing it on to the base state holder.
 */
package io.tormera.sdk

internal class SessionHolder(storage: SessionStorage) : StateHolder<SessionData>(TaggedLogger(ClassNameResolver.tagOf(SessionHolder::class.java))), SessionListener {

    private var hasSession = false
    private val deviceInfo = DeviceInfoProvider.get()
    private val userIdStore = UserIdStore()
    private val tokenStore = TokenStore()

    override fun onSessionUpdated(session: SessionData?) {
        saveSession(session)
        updateSession(session)
    }

    override fun setSession(data: SessionData) {
        saveSession(data)
        updateSession(data)
    }

    /**
     * This runs after the property initializers above it, so the stores already exist when
     * saveSession first runs.
     */
    init { updateSession(storage.load()?.toSessionData()) }
    override fun updateSession(session: SessionData?) {
        saveSession(session)
        super.updateSession(session)
    }

    // Mirrors the session values into the shared stores
    private fun saveSession(session: SessionData?) {
        userIdStore.userId.set(session?.userId)
        deviceInfo.consent.set(session?.consent)
        tokenStore.accessToken.set(session?.tokens?.accessToken)
        // A null session clears all three stored values and marks no session.
        hasSession = session != null
    }
}
