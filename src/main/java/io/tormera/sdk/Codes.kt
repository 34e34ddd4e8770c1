package io.tormera.sdk

/*
 * The tables behind these int codes (event, ad-format and package-source names) are not in the
 * source. Codes.idsFor/values give no codes and the name lookups give the code itself, so no hidden
 * name is reproduced: no event name forces an upload and names are reported as their code.
 */
internal object Codes {
    fun idsFor(group: Int): List<Int> = emptyList()

    fun values(group: Int): List<Int> = emptyList()
}

internal object TypeNameMapper {
    fun nameOf(code: Int): String = code.toString()
}

internal object PackageSourceNames {
    fun nameOf(code: Int): String = code.toString()
}
