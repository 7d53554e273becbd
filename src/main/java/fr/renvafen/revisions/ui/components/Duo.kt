/*
 * Defines the app's colour palette as constants on a single object. The capitalised names are the
 * base definitions. The lower-case block repeats them under other names and adds more shades, a
 * text grey, border colours and semantic aliases, so screens using either naming style get
 * identical colours.
 */
package fr.renvafen.revisions.ui.components

import androidx.compose.ui.graphics.Color

/**
 * Color palette used by the UI components
 */
object Duo {
    /**
     * Each literal is in 0xAARRGGBB form with alpha FF, so none of these colours is translucent.
     */
    val Green = Color(0xFF58CC02)
    val GreenDark = Color(0xFF58A700)
    val GreenLight = Color(0xFFD7FFB8)
    
    val Blue = Color(0xFF1CB0F6)
    val BlueDark = Color(0xFF1899D6)
    val BlueSoft = Color(0xFF84D8FF)
    val BlueLight = Color(0xFFDDF4FF)
    
    val Red = Color(0xFFFF4B4B)
    val RedDark = Color(0xFFEA2B2B)
    val RedLight = Color(0xFFFFDFE0)
    
    val Orange = Color(0xFFFF9600)
    val OrangeDark = Color(0xFFCD7900)
    
    val Gold = Color(0xFFFFC800)
    val GoldText = Color(0xFFE5A000)
    
    val Purple = Color(0xFFCE82FF)
    val PurpleDark = Color(0xFFA568CC)
    
    val Gray = Color(0xFFE5E5E5)
    val GrayDark = Color(0xFFAFAFAF)
    val GrayLight = Color(0xFFF7F7F7)
    
    val Text = Color(0xFF4B4B4B)
    val TextLight = Color(0xFF777777)

    // The same palette under the lower-case names that most screens use; each gets its own JVM
    // getter name, since "green" and "Green" would both compile to getGreen.
    @get:JvmName("greenColor") val green = Green
    @get:JvmName("greenDarkColor") val greenDark = GreenDark
    @get:JvmName("greenLightColor") val greenLight = GreenLight
    @get:JvmName("blueColor") val blue = Blue
    @get:JvmName("blueDarkColor") val blueDark = BlueDark
    @get:JvmName("blueSoftColor") val blueSoft = BlueSoft
    @get:JvmName("blueLightColor") val blueLight = BlueLight
    @get:JvmName("redColor") val red = Red
    @get:JvmName("redDarkColor") val redDark = RedDark
    @get:JvmName("redLightColor") val redLight = RedLight
    @get:JvmName("orangeColor") val orange = Orange
    @get:JvmName("orangeDarkColor") val orangeDark = OrangeDark
    @get:JvmName("goldColor") val gold = Gold
    @get:JvmName("goldTextColor") val goldText = GoldText
    @get:JvmName("purpleColor") val purple = Purple
    @get:JvmName("purpleDarkColor") val purpleDark = PurpleDark
    @get:JvmName("grayColor") val gray = Gray
    @get:JvmName("grayDarkColor") val grayDark = GrayDark
    @get:JvmName("grayLightColor") val grayLight = GrayLight
    @get:JvmName("textColor") val text = Text
    @get:JvmName("textLightColor") val textLight = TextLight
    /**
     * textDark and everything below it have no capitalised twin, so they exist only under these
     * lower-case names.
     */
    val textDark = Color(0xFF3C3C3C)

    val borderLight = Color(0xFFEEEEEE)
    val blueBorder = Color(0xFFB3E5FC)

    /**
     * Aliases for a correct answer's colour and background that reuse the green shades, so
     * changing GreenDark or GreenLight changes them too.
     */
    val correct = GreenDark
    val correctBackground = GreenLight

    val cyan = Color(0xFF00CFE8)
    val yellow = Color(0xFFFFE14D)
    val yellowDark = Color(0xFFCC9A00)
    /**
     * The only entry taken from Compose's Color constants instead of a hex literal.
     */
    val white = Color.White
}
