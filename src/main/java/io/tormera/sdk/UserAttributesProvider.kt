package io.tormera.sdk

/**
 * Supplies a copy of the user attributes read from [SessionHolder] at construction.
 */
class UserAttributesProvider(
    private val storage: SessionHolder,
) : UserContextCache, Consumer<UserContext> {
    private val lock = Any()
    /**
     * The session is read once here, so later changes in storage are not seen.
     */
    private val attributes = storage.session

    override fun get(): UserContext {
        return synchronized(lock) {
            // A new mutable map is built each call, so caller edits never reach the stored
            // attributes.
            UserContext(attributes.userAttributes.toMutableMap())
        }
    }
}
