package io.tormera.sdk

/**
 * Holds the title, description and button labels of a connection dialog.
 */
internal data class ConnectionDialogContent(
    val title: String,
    val description: String,
    val confirmText: String,
    val cancelText: String

)
