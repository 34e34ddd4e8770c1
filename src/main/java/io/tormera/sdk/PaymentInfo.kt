/*
 * Wraps a PaymentType as the payment_type request parameter, with shared NATIVE and WEBSHOP
 * instances.
 */
package io.tormera.sdk

data class PaymentInfo(val type: PaymentType) {
    fun toParameters(): Map<String, String> {
        return mapOf("payment_type" to type.value)
    }

    companion object {
        val NATIVE = PaymentInfo(PaymentType.NATIVE)
        val WEBSHOP = PaymentInfo(PaymentType.WEBSHOP)
    }
}
