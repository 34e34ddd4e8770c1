/*
 * Holds an interaction event reported by web content, decoded by Gson. It carries pointer
 * coordinates, the trusted flag, target, viewport, pixel ratio, orientation and page visibility.
 * SerializedName ties each field to its JSON key. gestureType is the only nullable field, so it
 * may be absent.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

internal data class WebviewEvent(
    @SerializedName("type")
    private val type: String,
    @SerializedName("x")
    private val x: Double,
    @SerializedName("y")
    private val y: Double,
    @SerializedName("isTrusted")
    private val isTrusted: Boolean,
    @SerializedName("target")
    private val target: WebviewEventTarget,
    @SerializedName("viewport")
    private val viewport: WebviewViewport,
    @SerializedName("devicePixelRatio")
    private val devicePixelRatio: Double,
    @SerializedName("orientation")
    private val orientation: String,
    @SerializedName("visibilityState")
    private val visibilityState: String,
    @SerializedName("gestureType")
    private val gestureType: String?,
)
