/*
 * Gives a session id that is kept in the given storage, so every instance built on that storage
 * gets the same id.
 */
package io.tormera.sdk

public class SettingsStore(
    storage: KeyValueStore,
) {
    public val sessionId: String

    init {
        val cookieKey: StorageKey = StorageKey.COOKIE_STORAGE_KEY
        val cookieCandidate: CookieStore? = storage.get(cookieKey) as CookieStore?
        val cookieStore: CookieStore = if (cookieCandidate != null) {
            cookieCandidate
        } else {
            val value: String = UUIDv7.generate().toString()
            val cookie = CookieStore(value)
            storage.put(cookieKey, cookie)
            cookie
        }
        this.sessionId = cookieStore.value
    }
}
