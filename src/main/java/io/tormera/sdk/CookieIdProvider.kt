/*
 * Gives the cookie id that is kept in the given storage, so every instance built on that storage
 * gets the same id.
 */
package io.tormera.sdk

public class CookieIdProvider(
    storage: KeyValueStore,
) {
    public val cookieId: String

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
        this.cookieId = cookieStore.value
    }
}
