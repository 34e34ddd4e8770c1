package io.tormera.sdk

/**
 * The eight places of a display cutout, 1 to 8, row by row round the screen's centre: top left,
 * top, top right, left, right, bottom left, bottom, bottom right.
 */
internal object CutoutPosition {
    private val cells = listOf(1 to 1, 2 to 1, 3 to 1, 1 to 2, 3 to 2, 1 to 3, 2 to 3, 3 to 3)

    fun column(position: Int): Int = cells[position - 1].first

    fun row(position: Int): Int = cells[position - 1].second
}

/**
 * Enum constants kept as numbers from 1: all of them, and the ordinal of one.
 */
internal object EnumSupport {
    fun values(count: Int): List<Int> = (1..count).toList()

    fun ordinal(value: Int): Int = value - 1
}
