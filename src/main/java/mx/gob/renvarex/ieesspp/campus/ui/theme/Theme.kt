/*
 * Sets up the app's Material 3 look: a fixed palette of brand colors, a Gibson font family in five
 * weights, a typography set built on it, and light and dark color schemes that map the palette
 * onto Material roles. IeessppTheme is the entry point that joins them: it picks one scheme from
 * its dark flag and hands it, with the typography, to MaterialTheme. Composables then read these
 * values through MaterialTheme instead of the private vals.
 */
package mx.gob.renvarex.ieesspp.campus.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import mx.gob.renvarex.ieesspp.campus.R

// ════════════════════════════════════════════════════════════════════════════
// Identidad IEESSPP — colores institucionales.
// ════════════════════════════════════════════════════════════════════════════
val NavyDeep  = Color(0xFF071933)   // dark bg profundo
/**
 * Navy plays different roles by mode: it is primary and the main text color in light, and the
 * surface color in dark.
 */
val Navy      = Color(0xFF0B1E3B)   // azul institucional — primary
/**
 * Gold is both primary and secondary in dark mode, while light mode uses the darker GoldDark as
 * its secondary.
 */
val Gold      = Color(0xFFD4AF37)   // dorado — primary en modo oscuro
val GoldDark  = Color(0xFFB8962E)   // ámbar oscuro — secondary
/**
 * Bone is used only as the light background; dark mode uses NavyDeep there.
 */
val Bone      = Color(0xFFFBFAF7)   // background light (off-white)
/**
 * Line fills both outline and outlineVariant in light mode, so those two roles look the same.
 */
val Line      = Color(0xFFE5E9F0)   // outline soft
/**
 * Maroon is the error color in light mode only; dark mode uses a lighter red literal instead.
 */
val Maroon    = Color(0xFF8B1E1E)   // alerta — error semantic
/**
 * Mist is used for both primaryContainer and surfaceVariant in light mode.
 */
val Mist      = Color(0xFFEEF2F8)   // primaryContainer
val MistDeep  = Color(0xFFDCE5F2)

// ════════════════════════════════════════════════════════════════════════════
// Tipografía — Gibson en los 5 pesos reales disponibles localmente.
// ════════════════════════════════════════════════════════════════════════════
val Gibson = FontFamily(
    Font(R.font.gibson_light,    FontWeight.Light),
    Font(R.font.gibson_regular,  FontWeight.Normal),
    Font(R.font.gibson_medium,   FontWeight.Medium),
    Font(R.font.gibson_semibold, FontWeight.SemiBold),
    Font(R.font.gibson_bold,     FontWeight.Bold),
)

/**
 * Every style sets Gibson, and each weight used here has a matching Font entry, so no weight has
 * to be synthesized. Roles not passed, such as titleSmall or headlineSmall, keep the Typography
 * defaults. The label styles set no lineHeight.
 */
private val AppTypography = Typography(
    // ---- DISPLAY
    displayMedium = TextStyle(
        fontFamily = Gibson,
        fontWeight = FontWeight.Bold,
        fontSize = 52.sp,
        lineHeight = 54.sp,
    ),
    // ---- HEADLINE (títulos de pantalla)
    headlineMedium = TextStyle(
        fontFamily = Gibson,
        fontWeight = FontWeight.Bold,
        fontSize = 26.sp,
        lineHeight = 32.sp,
        letterSpacing = 0.03.em,
    ),
    // ---- TITLE (sub-tarjeta, títulos de card destacados)
    titleLarge = TextStyle(
        fontFamily = Gibson,
        fontWeight = FontWeight.SemiBold,
        fontSize = 20.sp,
        lineHeight = 26.sp,
    ),
    titleMedium = TextStyle(
        fontFamily = Gibson,
        fontWeight = FontWeight.SemiBold,
        fontSize = 16.sp,
        lineHeight = 22.sp,
    ),
    // ---- BODY
    bodyLarge = TextStyle(
        fontFamily = Gibson,
        fontWeight = FontWeight.Normal,
        fontSize = 16.sp,
        lineHeight = 24.sp,
    ),
    bodyMedium = TextStyle(
        fontFamily = Gibson,
        fontWeight = FontWeight.Normal,
        fontSize = 14.sp,
        lineHeight = 20.sp,
    ),
    bodySmall = TextStyle(
        fontFamily = Gibson,
        fontWeight = FontWeight.Normal,
        fontSize = 12.sp,
        lineHeight = 16.sp,
    ),
    // ---- LABEL (botones, chips, items del sistema)
    labelLarge = TextStyle(
        fontFamily = Gibson,
        fontWeight = FontWeight.SemiBold,
        fontSize = 14.sp,
    ),
    labelMedium = TextStyle(
        fontFamily = Gibson,
        fontWeight = FontWeight.Medium,
        fontSize = 12.sp,
    ),
    labelSmall = TextStyle(
        fontFamily = Gibson,
        fontWeight = FontWeight.SemiBold,
        fontSize = 11.sp,
        letterSpacing = 0.12.em,
    ),
)

/**
 * lightColorScheme supplies its own defaults for any role not passed here, such as tertiary or
 * onError.
 */
private val LightColors: ColorScheme = lightColorScheme(
    primary              = Navy,
    onPrimary            = Color.White,
    primaryContainer     = Mist,
    onPrimaryContainer   = Navy,
    secondary            = GoldDark,
    onSecondary          = Color.White,
    background           = Bone,
    onBackground         = Navy,
    surface              = Color.White,
    onSurface            = Navy,
    surfaceVariant       = Mist,
    onSurfaceVariant     = Color(0xFF475569),   // gris frío, no el dorado
    error                = Maroon,
    outline              = Line,
    outlineVariant       = Line,
)

/**
 * Roles left out, such as tertiary, fall back to darkColorScheme defaults.
 */
private val DarkColors: ColorScheme = darkColorScheme(
    primary              = Gold,
    // Texto sobre primary (navy profundo, no blanco puro)
    onPrimary            = NavyDeep,
    primaryContainer     = Color(0xFF16305A),
    onPrimaryContainer   = Color(0xFFF1F5F9),   // casi blanco, no blanco puro
    secondary            = Gold,
    onSecondary          = NavyDeep,
    background           = NavyDeep,
    onBackground         = Color(0xFFF1F5F9),
    surface              = Navy,
    onSurface            = Color(0xFFF1F5F9),
    surfaceVariant       = Color(0xFF12294D),
    onSurfaceVariant     = Color(0xFFA9B6CB),
    error                = Color(0xFFE57373),
    outline              = Color(0xFF263B63),
    outlineVariant       = Color(0xFF263B63),
)

/**
 * The dark flag defaults to false, so the theme stays light unless the caller passes a value. For
 * example, IeessppTheme(dark = true) gives Gold as primary and NavyDeep as background.
 */
@Composable
fun IeessppTheme(
    dark: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Only colors and typography are set, so shapes keep the MaterialTheme defaults.
    MaterialTheme(
        colorScheme = if (dark) DarkColors else LightColors,
        typography = AppTypography,
        content = content,
    )
}
