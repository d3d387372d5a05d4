package mx.gob.renvarex.ieesspp.campus.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Html
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

private val ES: Locale = Locale.forLanguageTag("es-MX")

private fun zoned(ts: Long): ZonedDateTime = Instant.ofEpochSecond(ts).atZone(ZoneId.systemDefault())

/** Hora actual en segundos epoch. */
fun nowSec(): Long = System.currentTimeMillis() / 1000

/** "18:05" */
fun formatTime(ts: Long): String = DateTimeFormatter.ofPattern("HH:mm", ES).format(zoned(ts))

/** "5 mar 2026" */
fun formatDate(ts: Long): String =
    DateTimeFormatter.ofPattern("d MMM yyyy", ES).format(zoned(ts)).replace(".", "")

/** "Hoy", "Ayer", "Hace 3 días" o la fecha. */
fun relativeDate(ts: Long): String =
    when (val days = ChronoUnit.DAYS.between(zoned(ts).toLocalDate(), LocalDate.now())) {
        0L -> "Hoy"
        1L -> "Ayer"
        in 2L..6L -> "Hace $days días"
        else -> formatDate(ts)
    }

fun dayOfMonth(ts: Long): Int = zoned(ts).dayOfMonth

/** "MAR" */
fun monthShort(ts: Long): String =
    DateTimeFormatter.ofPattern("MMM", ES).format(zoned(ts)).replace(".", "").uppercase(ES)

/** "Jueves" */
fun weekdayLong(ts: Long): String =
    DateTimeFormatter.ofPattern("EEEE", ES).format(zoned(ts)).replaceFirstChar { it.titlecase(ES) }

/** Saludo según la hora del día. */
fun greeting(): String = when (LocalTime.now().hour) {
    in 5..11 -> "Buenos días"
    in 12..18 -> "Buenas tardes"
    else -> "Buenas noches"
}

/** Texto plano de un fragmento HTML de Moodle. */
fun htmlToText(html: String): String = html.stripHtml()

fun String.stripHtml(): String =
    Html.fromHtml(this, Html.FROM_HTML_MODE_COMPACT).toString().trim()

/** "ANA LÓPEZ" → "Ana López" */
fun String.titleCase(): String =
    lowercase(ES).split(' ').joinToString(" ") { w -> w.replaceFirstChar { it.titlecase(ES) } }

/** Los archivos de Moodle se piden por el servicio web con el token de la sesión. */
fun String.withToken(token: String?): String {
    if (token == null || !contains("/pluginfile.php")) return this
    val url = if (contains("/webservice/pluginfile.php")) this
    else replace("/pluginfile.php", "/webservice/pluginfile.php")
    return url + (if ('?' in url) "&" else "?") + "token=" + Uri.encode(token)
}

/** Abre [url] en el navegador. */
fun openUrl(context: Context, url: String) {
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: ActivityNotFoundException) {
    }
}
