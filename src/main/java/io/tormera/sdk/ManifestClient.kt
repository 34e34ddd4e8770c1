/*
 * Builds and sends the manifest request. collectInitParams gathers app, device, identity and
 * consent data as query parameters. fetchManifest adds an apiKey header and a JSON body built from
 * several caches, posts the request, and parses the reply with Gson. The result is a
 * ManifestResponse that also carries the user context that was sent. Both methods suspend, because
 * the advertising id lookup runs on the IO dispatcher. Transport failures are logged and rethrown,
 * and JSON syntax errors become ApiException.ReasonError with DATA_SERIALIZATION_FAILED.
 */
package io.tormera.sdk

import android.content.Context
import androidx.preference.PreferenceManager
import com.google.gson.JsonSyntaxException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ManifestClient(private val apiKey: String,
                              private val idProvider: IdProvider,
                              private val httpClient: HttpClient,
                              private val billingConfigCache: BillingConfigCache,
                              private val activePurchasesCache: ActivePurchasesCache,
                              private val userContextCache: UserContextCache,
                              private val sessionDepthCache: SessionDepthCache,
                              private val mediationRevenueCache: MediationRevenueCache,
                              private val ownedGameProductsCache: OwnedGameProductsCache,
                              private val initTimestamp: Long,
                              private val logger: Logger,
                              private val elapsedRealtime: () -> Long) {

    private val mediaFormats = MediaFormatCache()

    suspend fun collectInitParams(context: Context): Map<String, String> {
        // Both media format lists are joined with commas. time_since_init is elapsedRealtime()
        // minus initTimestamp, so a reading of 5200 with a start of 1200 gives "4000".
        val params = mutableMapOf(
            "bundle_id" to context.packageName,
            "cookie_id" to idProvider.cookieIdProvider.cookieId,
            "video_formats" to mediaFormats.getFormats(MediaFormatCache.MediaType.VIDEO).joinToString(separator = ","),
            "audio_formats" to mediaFormats.getFormats(MediaFormatCache.MediaType.AUDIO).joinToString(separator = ","),
            "time_since_init" to (elapsedRealtime.invoke() - initTimestamp).toString())
        try {
            // If package info cannot be read, the error is logged and install_timestamp is left
            // out rather than failing the whole collection.
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
            params["install_timestamp"] = packageInfo.toString()
        } catch (e: Exception) {
            logger.e(e.toString())
        }

        // purchased_products is added only when the cache returns a non-null list of ids.
        activePurchasesCache.getStoredIds()?.let { products ->
            params["purchased_products"] = products.joinToString(separator = ",")
        }

        val advertisingId = withContext(Dispatchers.IO) {
            idProvider.advertisingIdProvider.provideText()
        }
        // An empty advertising id means the gaid key is omitted entirely.
        if (advertisingId.isNotEmpty()) {
            params["gaid"] = advertisingId
        }

        billingConfigCache.get()?.let { billingConfig ->
            params["billing_country_code"] = billingConfig.countryCode
        }

        // The TCF string is read from the IAB preferences first, then from the default ones
        val iabTcfSharedPreferences = context.getSharedPreferences("IABTCF", Context.MODE_PRIVATE);
        val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        val iabTcfString = iabTcfSharedPreferences.getString("IABTCF_TCString", null)
            ?: defaultSharedPreferences.getString("IABTCF_TCString", null);

        if (iabTcfString != null) {
            params["iab_tcf_string"] = iabTcfString
        }

        // Device info is merged after the earlier keys, so any shared key overwrites the earlier
        // value. Each later += overrides in the same way.
        params += DeviceInfo.getDeviceInfo(context)

        val settings = TormeraAds.settings
        params += mapOf(
            "sdk_version" to "6.3.0",
            "environment_type" to settings.environment.environmentType.orEmpty(),
            "tormera_enabled_value" to when (settings.user.evaluateCondition()) {
                null -> "unset"
                true -> "enabled"
                false -> "disabled"
            },
            "mediation_enabled" to settings.environment.mediationEnabled.toString()
        )

        val consentParams = mutableMapOf(
            "consent_do_not_sell" to settings.consent.doNotSell.toString(),
            "consent_has_user_consent" to settings.consent.hasUserConsent.toString())
        // client_user_id is sent only when text is both non-null and non-empty.
        settings.user.text?.let { userId ->
            if (userId.isNotEmpty()) {
                consentParams["client_user_id"] = userId
            }
        }
        // Only the lowercased character is sent, so 'B' becomes "b".
        settings.user.symbol?.let { variant ->
            consentParams["client_variant"] = variant.lowercaseChar().toString()
        }
        params += consentParams

        // A null AppInfo.version is sent as an empty app_version.
        params += mapOf(
            "app_version" to (AppInfo.version.orEmpty())
        )

        return params
    }

    suspend fun fetchManifest(context: Context): ManifestResponse {
        val initParams = collectInitParams(context)
        val headers = mapOf("apiKey" to apiKey)

        // The user context is read once, so the value posted and the value returned in the
        // response are the same.
        val userContext = userContextCache.get()
        val body = mutableMapOf(
            "user_context" to userContext,
            "session_depth" to sessionDepthCache.getSessionDepth(),
            "mediation_revenue" to mediationRevenueCache.get(),
        )
        val ownedGameProducts = ownedGameProductsCache.items
        // owned_game_products is sent only when at least one item is cached.
        if (ownedGameProducts.isNotEmpty()) {
            body["owned_game_products"] = ownedGameProducts
        }

        // Because body is non-null, this is always a POST, with initParams merged into the URL's
        // query string.
        val request = ApiRequest(ServerUrl.of("https://api.prod.vendor.example/api/v1/manifest/"), initParams, headers, body).toHttpRequest()

        try {
            val response = httpClient.sendRequest(request)
            // The response status code travels alongside the parsed manifest.
            return ManifestResponse(response.code, parseManifest(response.body.string()), userContext)
        } catch (e: ApiException) {
            logger.e("Manifest fetch failed: ${e.message}")
            throw e
        } catch (e: JsonSyntaxException) {
            logger.e("Manifest parsing failed: ${e.message}")
            // A malformed JSON reply is logged and converted to the SDK's own error type, so
            // callers only need to catch ApiException.
            throw ApiException.ReasonError(ErrorCode.DATA_SERIALIZATION_FAILED, e.message)
        }
    }

    fun parseManifest(json: String): Manifest {
        return ComponentProvider.gson.fromJson(json, Manifest::class.java)
    }
}
