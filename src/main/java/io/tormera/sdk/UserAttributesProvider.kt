package io.tormera.sdk

/**
 * Supplies a copy of the user attributes read from [SessionHolder] at construction.
 */
internal class UserAttributesProvider(
    val storage: SessionHolder,
) : UserContextCache, Consumer<UserContext> {
    val lock = Any()
    /**
     * The session is read once here, so later changes in storage are not seen.
     */
    val attributes = storage.session

    override fun get(): UserContext {
        return synchronized(lock) {
            // A new mutable map is built each call, so caller edits never reach the stored
            // attributes.
            UserContext(attributes.userAttributes.toMutableMap())
        }
    }

    /**
     * Replaces the attributes with the given ones.
     */
    override fun accept(t: UserContext) {
        synchronized(lock) {
            attributes.userAttributes.clear()
            attributes.userAttributes.putAll(t.userAttributes)
        }
    }
}
