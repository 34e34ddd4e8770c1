/*
 * Builds the string key-value pairs that say how an ad flow was started. The override and
 * automatic trigger variants report an automatic source, and the product variant reports a manual
 * one.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

sealed class AdFlowParams {
    abstract fun buildParams(): Map<String, String>

    object OverrideParams : AdFlowParams() {
        override fun buildParams(): Map<String, String> = mapOf(
            "ad_flow_source" to "automatic",
            "ad_trigger_type" to "override",
        )
    }

    class AutomaticTriggerParams(@SerializedName("ad_trigger_type") private val adTriggerType: String? = null) :
        AdFlowParams() {

        override fun buildParams(): Map<String, String> {
            val params = mutableMapOf("ad_flow_source" to "automatic")
            // A null trigger type leaves the key out, so the map then holds only ad_flow_source.
            adTriggerType?.let {
                params["ad_trigger_type"] = it
            }
            return params
        }
    }

    class ManualProductParams(@SerializedName("productId") val productId: String?) :
        AdFlowParams() {

        override fun buildParams(): Map<String, String> {
            val params = mutableMapOf("ad_flow_source" to "manual")
            // A null productId is left out of the map rather than sent as a value.
            productId?.let {
                params["called_product_id"] = it
            }
            return params
        }
    }
}
