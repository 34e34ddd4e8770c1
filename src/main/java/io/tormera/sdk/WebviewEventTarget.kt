/*
 * Gson model of the element that a webview event targeted: its tag, optional id and class, data
 * attributes and bounding box.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

internal data class WebviewEventTarget(
    @SerializedName("tag")
    private val tag: String,
    @SerializedName("id")
    private val id: String?,
    @SerializedName("clazz")
    private val clazz: String?,
    @SerializedName("dataAttributes")
    private val dataAttributes: Any,
    @SerializedName("boundingBox")
    private val boundingBox: BoundingBox,
)
