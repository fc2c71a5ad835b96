/*
 * Defines the text-overlay colors as enum constants tied to color resources and pairs each with a
 * background color. For foreground palettes every mapped color pairs with TRANSPARENT; otherwise
 * it pairs with BLACK or WHITE. Lookups go from a resource id to a constant, then through one of
 * two maps.
 */
package app.textoverlay

import app.colors.R.color as ColorRes

internal enum class TextColor(val colorRes: Int) {
    WHITE(ColorRes.white),
    BLACK(ColorRes.black),
    YELLOW(ColorRes.yellow),
    RED(ColorRes.red),
    BLUE(ColorRes.blue),
    GREEN_NEON(ColorRes.green_neon),
    DARK_BLUE(ColorRes.dark_blue),
    PURPLE(ColorRes.purple),
    MINT_GREEN(ColorRes.mint_green),
    LIGHT_RED(ColorRes.light_red),
    MAIN_GRAY(ColorRes.main_gray),
    TRANSPARENT(ColorRes.transparent),
    PINK(ColorRes.pink),
    BROWN(ColorRes.brown),
    GRAY(ColorRes.gray);

    // Foreground palette colors pair with a transparent background; otherwise a contrasting color is used.
    fun getContrastColor(forForegroundPalette: Boolean): TextColor {
        return if (forForegroundPalette) {
            // Callers must not ask this of TRANSPARENT: neither map has it as a key, so getValue
            // would throw NoSuchElementException.
            transparentMap.getValue(this)
        } else {
            contrastMap.getValue(this)
        }
    }

    companion object {
        fun findByColorRes(colorRes: Int, defaultColor: TextColor): TextColor {
            // Scans every constant, including those left out of the palette; an id matching none
            // returns the caller's defaultColor.
            return TextColor.values().find { it.colorRes == colorRes } ?: defaultColor
        }

        fun getValues(): Array<TextColor> {
            return values
        }

        fun getDefault(): TextColor {
            return defaultColor
        }

        /**
         * Must be declared before values, since companion properties initialize in order and
         * values reads it.
         */
        private val defaultColor = WHITE

        /**
         * Palette order returned by getValues; it leaves out TRANSPARENT, MAIN_GRAY and BROWN,
         * which remain usable for lookup and pairing.
         */
        private val values = arrayOf(
            defaultColor,
            BLACK,
            RED,
            BLUE,
            PURPLE,
            GREEN_NEON,
            YELLOW,
            LIGHT_RED,
            MINT_GREEN,
            DARK_BLUE,
            PINK,
            GRAY,
        )

        private val transparentMap = mapOf(
            WHITE to TRANSPARENT,
            BLACK to TRANSPARENT,
            RED to TRANSPARENT,
            BLUE to TRANSPARENT,
            PURPLE to TRANSPARENT,
            GREEN_NEON to TRANSPARENT,
            YELLOW to TRANSPARENT,
            LIGHT_RED to TRANSPARENT,
            MINT_GREEN to TRANSPARENT,
            DARK_BLUE to TRANSPARENT,
            PINK to TRANSPARENT,
            MAIN_GRAY to TRANSPARENT,
            BROWN to TRANSPARENT,
            GRAY to TRANSPARENT
        )

        /**
         * WHITE, YELLOW and BROWN pair with BLACK, the rest with WHITE; for example RED gives
         * WHITE and YELLOW gives BLACK.
         */
        private val contrastMap = mapOf(
            WHITE to BLACK,
            BLACK to WHITE,
            RED to WHITE,
            BLUE to WHITE,
            PURPLE to WHITE,
            GREEN_NEON to WHITE,
            YELLOW to BLACK,
            LIGHT_RED to WHITE,
            MINT_GREEN to WHITE,
            DARK_BLUE to WHITE,
            PINK to WHITE,
            MAIN_GRAY to WHITE,
            BROWN to BLACK,
            GRAY to WHITE,
        )
    }
}
