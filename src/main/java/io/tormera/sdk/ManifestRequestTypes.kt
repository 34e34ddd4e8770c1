package io.tormera.sdk

import android.media.MediaCodecList

/**
 * The game's own products the user owns (GameProductQueue).
 */
interface OwnedGameProductsCache {
    val items: List<OwnedGameProduct>
}

/**
 * The media formats this device decodes, sent so the server offers playable ads.
 */
internal class MediaFormatCache {
    enum class MediaType(val prefix: String) { VIDEO("video/"), AUDIO("audio/") }

    private val formats: Map<MediaType, List<String>> by lazy {
        val types = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
            .filter { !it.isEncoder }
            .flatMap { it.supportedTypes.asList() }
            .distinct()
        MediaType.values().associateWith { type -> types.filter { it.startsWith(type.prefix) } }
    }

    fun getFormats(type: MediaType): List<String> = formats[type].orEmpty()
}
