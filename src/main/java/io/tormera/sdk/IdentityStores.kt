package io.tormera.sdk

import java.util.UUID

/**
 * The install's cookie id, kept under COOKIE_STORAGE_KEY.
 */
data class CookieStore(val value: String)

/**
 * The Adjust id once found, kept under ADJUST_STORAGE_KEY.
 */
data class AdjustStore(val adjustId: String)

/**
 * The AppsFlyer id once found, kept under APPSFLYER_STORAGE_KEY.
 */
data class AppsFlyerStore(val id: String)

/**
 * This run's session: a new id each time the SDK starts.
 */
class SessionInfo(val id: String = UUID.randomUUID().toString())
