package fr.renvafen.revisions.ui.components

import androidx.compose.ui.graphics.Color

/**
 * Color palette used by the UI components
 */
object Duo {
    /**
     * Every value is ARGB with alpha 0xFF, so all palette entries are fully opaque.
     */
    val green = Color(0xFF58CC02)
    val greenDark = Color(0xFF58A700)
    val greenLight = Color(0xFFD7FFB8)
    
    val blue = Color(0xFF1CB0F6)
    val blueDark = Color(0xFF1899D6)
    val blueSoft = Color(0xFF84D8FF)
    val blueLight = Color(0xFFDDF4FF)
    
    val red = Color(0xFFFF4B4B)
    val redDark = Color(0xFFEA2B2B)
    val redLight = Color(0xFFFFDFE0)
    
    val orange = Color(0xFFFF9600)
    val orangeDark = Color(0xFFCD7900)
    
    val gold = Color(0xFFFFC800)
    val goldText = Color(0xFFE5A000)
    
    val purple = Color(0xFFCE82FF)
    val purpleDark = Color(0xFFA568CC)
    
    val gray = Color(0xFFE5E5E5)
    val grayDark = Color(0xFFAFAFAF)
    val grayLight = Color(0xFFF7F7F7)
    
    val text = Color(0xFF4B4B4B)
    val textLight = Color(0xFF777777)
    val textDark = Color(0xFF3C3C3C)

    val borderLight = Color(0xFFEEEEEE)
    val blueBorder = Color(0xFFB3E5FC)

    val correct = Color(0xFF58A700)
    val correctBackground = Color(0xFFD7FFB8)

    val cyan = Color(0xFF00CFE8)
    val yellow = Color(0xFFFFE14D)
    val yellowDark = Color(0xFFCC9A00)
    val white = Color(0xFFFFFFFF)
}
