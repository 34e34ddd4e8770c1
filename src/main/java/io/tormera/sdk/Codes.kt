package io.tormera.sdk

/*
 * The tables behind these int codes (event and package-source names) are not in the source.
 * Codes.idsFor gives no codes and the name lookups give the code itself, so no hidden name is
 * reproduced: no event name forces an upload and names are reported as their code. Codes.values(n)
 * gives the codes 1..n (the ad formats 1 and 2 of AdFormatUtils).
 */
internal object Codes {
    fun idsFor(group: Int): List<Int> = emptyList()

    fun values(group: Int): List<Int> = (1..group).toList()
}

internal object TypeNameMapper {
    fun nameOf(code: Int): String = code.toString()
}

internal object PackageSourceNames {
    fun nameOf(code: Int): String = code.toString()
}
