/*
 * Shows the user's calendar events as a filterable task list grouped by day. TasksScreen builds a
 * TasksViewModel from the container's repository and collects its state. It sorts the events by
 * timesort, applies the chosen Filter and hands the result to buildRows, which flattens it into
 * header and item rows for a LazyColumn. Filtering, grouping and card styling all compare
 * timesort, in epoch seconds, with the current time and with local-midnight boundaries in the
 * device zone. Results are recomputed on every recomposition, so they shift as the clock passes
 * those boundaries.
 */
package mx.gob.renvarex.ieesspp.campus.ui.tasks

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import mx.gob.renvarex.ieesspp.campus.AppContainer
import mx.gob.renvarex.ieesspp.campus.data.CalEvent
import mx.gob.renvarex.ieesspp.campus.ui.EmptyState
import mx.gob.renvarex.ieesspp.campus.ui.Notice
import mx.gob.renvarex.ieesspp.campus.ui.dayOfMonth
import mx.gob.renvarex.ieesspp.campus.ui.formatTime
import mx.gob.renvarex.ieesspp.campus.ui.monthShort
import mx.gob.renvarex.ieesspp.campus.ui.nowSec
import mx.gob.renvarex.ieesspp.campus.ui.openUrl
import mx.gob.renvarex.ieesspp.campus.ui.theme.Maroon as maroon

/**
 * Fixed Spanish (Mexico) locale, so weekday and month names in the day headers come out in Spanish
 * whatever the device language is.
 */
private val LOCALE: Locale = Locale.forLanguageTag("es-MX")

/** Medianoche (inicio del día) de hoy + [plusDays], en segundos epoch. */
private fun startOfDayEpoch(plusDays: Long): Long =
    LocalDate.now().plusDays(plusDays).atStartOfDay(ZoneId.systemDefault()).toEpochSecond()

/**
 * The boundaries are local midnights, not rolling hours. On 10 March, Urgent keeps everything
 * before 12 March 00:00 and Week keeps everything before 17 March 00:00. Neither filter has a
 * lower bound, so overdue events match both, as well as All.
 */
private fun CalEvent.matches(f: Filter): Boolean = when (f) {
    Filter.All -> true
    Filter.Urgent -> timesort < startOfDayEpoch(2)   // vence hoy o mañana
    Filter.Week -> timesort < startOfDayEpoch(7)     // próximos 7 días
}

/** Fecha local de un epoch-segundos en la zona del dispositivo. */
private fun dateOf(ts: Long): LocalDate =
    Instant.ofEpochSecond(ts).atZone(ZoneId.systemDefault()).toLocalDate()

/**
 * Compares against LocalDate.now() at call time. Other dates render like "Jueves 13 de marzo"; the
 * first letter is capitalised because the Spanish pattern produces a lowercase weekday.
 */
private fun dayLabel(d: LocalDate): String {
    val today = LocalDate.now()
    return when (d) {
        today -> "Hoy"
        today.plusDays(1) -> "Mañana"
        else -> DateTimeFormatter.ofPattern("EEEE d 'de' MMMM", LOCALE)
            .format(d)
            .replaceFirstChar { it.uppercase() }
    }
}

/** Claves de lista únicas y estables para los renglones del LazyColumn. */
private fun TaskRow.key(): Any = when (this) {
    is TaskRow.Header -> "h:$label"
    is TaskRow.Item -> "e:${event.id}"
}

/** Construye los renglones: "Vencidas" (fecha < ahora) primero; luego bloques por día. */
private fun buildRows(events: List<CalEvent>): List<TaskRow> {
    // Sampled once, so the overdue and upcoming partitions use the same instant and each event
    // lands in exactly one of them.
    val now = nowSec()
    val out = mutableListOf<TaskRow>()

    // The caller passes events already sorted by timesort, so overdue rows come out oldest first
    // under a single header.
    val overdue = events.filter { it.timesort < now }
    if (overdue.isNotEmpty()) {
        out += TaskRow.Header("Vencidas", overdue = true)
        overdue.forEach { out += TaskRow.Item(it) }
    }

    val upcoming = events.filter { it.timesort >= now }
    // groupBy keeps each day's events in input order. The sorted map orders the days by epoch day,
    // so headers run chronologically.
    val byDay = upcoming.groupBy { dateOf(it.timesort) }.toSortedMap(compareBy { it.toEpochDay() })
    byDay.forEach { (day, list) ->
        out += TaskRow.Header(dayLabel(day), overdue = false)
        list.forEach { out += TaskRow.Item(it) }
    }

    return out
}

/**
 * State flows one way, from vm.state into the derived lists. The only writes are the local filter
 * choice and refresh requests.
 */
@Composable
fun TasksScreen(c: AppContainer) {
    // The factory is passed on every recomposition, but viewModel() only calls create when this
    // owner has no TasksViewModel yet. The repository captured from c is therefore used once per
    // ViewModel lifetime.
    val vm: TasksViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = TasksViewModel(c.repository) as T
        },
    )
    val st by vm.state.collectAsStateWithLifecycle()
    // Saved across configuration changes and process recreation; the screen opens on Urgent.
    var filter by rememberSaveable { mutableStateOf(Filter.Urgent) }
    val ctx = LocalContext.current

    // Missing data gives an empty list. The chip counts are taken from this full list, so they do
    // not depend on the selected filter.
    val all = (st.data?.events.orEmpty()).sortedBy { it.timesort }   // próximos primero
    val filtered = all.filter { it.matches(filter) }
    val rows = buildRows(filtered)

    // The indicator only spins while loading with no data yet; a refresh over existing data runs
    // without it.
    PullToRefreshBox(
        isRefreshing = st.loading && st.data == null,
        onRefresh = vm::refresh,
        modifier = Modifier.fillMaxSize(),
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 12.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Encabezado
            item { CampusLogoHeader() }

            // Filtros + conteo
            item {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Chips follow the declaration order of Filter. Each count is that filter's
                    // match total over all events, so Urgent's count includes overdue ones.
                    Filter.values().forEach { f ->
                        val count = all.count { it.matches(f) }
                        FilterChip(
                            selected = filter == f,
                            onClick = { filter = f },
                            label = { Text("${f.label} · $count", style = MaterialTheme.typography.labelMedium) },
                            colors = FilterChipDefaults.filterChipColors(
                                containerColor = MaterialTheme.colorScheme.surface,
                                selectedContainerColor = MaterialTheme.colorScheme.primary,
                                selectedLabelColor = MaterialTheme.colorScheme.onPrimary,
                            ),
                        )
                    }
                }
            }

            // The cache notice and the error notice are independent and can both appear above the
            // list.
            if (st.fromCache) item { Notice("Se muestra información guardada en tu dispositivo.", isError = false) }
            st.error?.let { item { Notice(it, isError = true) } }

            // Skipped while loading, so the empty message does not flash before the first result
            // arrives.
            if (rows.isEmpty() && !st.loading) {
                item {
                    EmptyState(
                        title = "Nada pendiente en esta vista",
                        message = if (filter == Filter.All) "No hay entregas próximas registradas."
                        else "Prueba con otro filtro para ver más actividades.",
                    )
                }
            }

            // Keys come from TaskRow.key, so event ids must be unique within the list, because
            // LazyColumn rejects duplicate keys.
            items(rows.size, key = { rows[it].key() }) { index ->
                when (val row = rows[index]) {
                    is TaskRow.Header -> Text(
                        row.label.uppercase(),
                        style = MaterialTheme.typography.labelSmall,
                        color = if (row.overdue) maroon else MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                    is TaskRow.Item -> {
                        val e = row.event
                        TaskCard(e) { openUrl(ctx, e.url) }
                    }
                }
            }
        }
    }
}

/**
 * Overdue and urgent are mutually exclusive here. Urgent means due between now and the start of
 * the day after tomorrow. Either one turns the date block, day number, month, clock icon and time
 * text maroon.
 */
@Composable
private fun TaskCard(event: CalEvent, onOpen: () -> Unit) {
    val overdue = event.timesort < nowSec()
    val urgent = !overdue && event.timesort < startOfDayEpoch(2)
    // Color de estado: maroon si urge o vence; secundario del tema en otro caso.
    val secondary = if (overdue || urgent) maroon else MaterialTheme.colorScheme.secondary

    // Tapping is only enabled when the event has a URL. The disabled container colour matches the
    // enabled one, so a non-tappable card looks the same except for the missing arrow.
    Card(
        onClick = onOpen,
        enabled = event.url.isNotBlank(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface,
            disabledContainerColor = MaterialTheme.colorScheme.surface,
        ),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
    ) {
        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // Bloque de fecha
            Column(
                modifier = Modifier
                    .width(56.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(
                        if (overdue || urgent) maroon.copy(alpha = 0.08f)
                        else MaterialTheme.colorScheme.primaryContainer,
                    )
                    .padding(vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Día y mes; el mes usa el color de estado.
                Text(
                    "${dayOfMonth(event.timesort)}",
                    style = MaterialTheme.typography.titleLarge,
                    color = if (overdue || urgent) maroon else MaterialTheme.colorScheme.onSurface,
                )
                Text(
                    monthShort(event.timesort),
                    style = MaterialTheme.typography.labelSmall,
                    color = secondary,
                )
            }
            // Texto
            Column(
                modifier = Modifier.weight(1f).padding(horizontal = 14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The title is cut at two lines, which keeps the card height bounded.
                Text(
                    event.name,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The course line appears only when a course exists and its full name is not
                // blank.
                event.course?.fullname?.takeIf { it.isNotBlank() }?.let {
                    Text(
                        it,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Row(modifier = Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Outlined.Schedule, null, tint = secondary, modifier = Modifier.size(14.dp))
                    // The time is followed by a status suffix: " · Vencida" when overdue, " ·
                    // Urgente" when urgent, nothing otherwise.
                    Text(
                        formatTime(event.timesort) + when {
                            overdue -> " · Vencida"
                            urgent -> " · Urgente"
                            else -> ""
                        },
                        style = MaterialTheme.typography.bodySmall,
                        color = secondary,
                        modifier = Modifier.padding(start = 4.dp),
                    )
                }
            }
            // Uses the same condition as the card's enabled flag, so the arrow marks exactly the
            // tappable cards.
            if (event.url.isNotBlank()) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
