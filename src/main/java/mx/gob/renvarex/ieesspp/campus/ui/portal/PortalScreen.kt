/*
 * Builds the student home screen from four streams held by a PortalViewModel: news, calendar
 * events, profile and conversations. PortalScreen collects those streams with lifecycle awareness
 * and derives from them, on each recomposition, the next deadline, the summary counts, the display
 * name and the avatar URL. It lays everything out in one LazyColumn inside a pull-to-refresh box.
 * NextDeliveryCard and Metric only render what they are given and report taps through callbacks,
 * so navigation stays with the caller's onGoTasks and onGoMessages. Which notice is expanded, and
 * whether the full list is shown, live in rememberSaveable so they survive configuration changes.
 */
package mx.gob.renvarex.ieesspp.campus.ui.portal

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.DateRange
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import mx.gob.renvarex.ieesspp.campus.AppContainer
import mx.gob.renvarex.ieesspp.campus.data.CalEvent
import mx.gob.renvarex.ieesspp.campus.ui.Notice
import mx.gob.renvarex.ieesspp.campus.ui.ProfileAvatar
import mx.gob.renvarex.ieesspp.campus.ui.SectionHeader
import mx.gob.renvarex.ieesspp.campus.ui.dayOfMonth
import mx.gob.renvarex.ieesspp.campus.ui.formatTime
import mx.gob.renvarex.ieesspp.campus.ui.greeting
import mx.gob.renvarex.ieesspp.campus.ui.monthShort
import mx.gob.renvarex.ieesspp.campus.ui.nowSec
import mx.gob.renvarex.ieesspp.campus.ui.openUrl
import mx.gob.renvarex.ieesspp.campus.ui.relativeDate
import mx.gob.renvarex.ieesspp.campus.ui.stripHtml
import mx.gob.renvarex.ieesspp.campus.ui.titleCase
import mx.gob.renvarex.ieesspp.campus.ui.weekdayLong
import mx.gob.renvarex.ieesspp.campus.ui.withToken
import mx.gob.renvarex.ieesspp.campus.ui.theme.Gold as gold
import mx.gob.renvarex.ieesspp.campus.ui.theme.Navy as navy
import mx.gob.renvarex.ieesspp.campus.ui.theme.NavyDeep as navyDeep

/**
 * Portal del alumno: saludo con avatar; próxima entrega; métricas de
 * resumen; acceso al campus virtual; avisos institucionales.
 * Tap en la entrega abre Tareas.
 */
@Composable
fun PortalScreen(c: AppContainer, onGoTasks: () -> Unit, onGoMessages: () -> Unit) {
    // The inline factory is needed because PortalViewModel takes the repository as a constructor
    // argument. viewModel() calls create only when its owner has no instance yet, so later
    // recompositions reuse the same ViewModel, and a different c passed later would not reach it.
    val vm: PortalViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            // The cast is unchecked because create is generic over T. It holds because this call
            // always asks for PortalViewModel, which the declared type of vm pins down.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = PortalViewModel(c.repository) as T
        }
    )
    // Each state object exposes data, loading, error and fromCache, and all four are read below.
    // Collection pauses while the lifecycle is below STARTED.
    val noticias by vm.news.collectAsStateWithLifecycle()
    val calendario by vm.events.collectAsStateWithLifecycle()
    val profileState by vm.profile.collectAsStateWithLifecycle()
    val convState by vm.convs.collectAsStateWithLifecycle()
    val ctx = LocalContext.current
    // Holds the id of the one expanded notice, or null when all are collapsed. Because there is a
    // single slot, opening one card closes any other.
    var abierta by rememberSaveable { mutableStateOf<Long?>(null) }
    // When true, the notice list shows every discussion instead of only the first noticiasMax.
    var avisosExp by rememberSaveable { mutableStateOf(false) }

    // Read on every recomposition and used only to extend the avatar URL through withToken.
    val token = c.session.token()

    // --- Próxima entrega: evento del calendario con fecha más cercana ---
    val ahora = nowSec()
    // Sorting ascending by timesort lets the next line find the earliest upcoming event with a
    // simple scan. A null data or events list becomes empty, which leaves proxima null.
    val eventos = calendario.data?.events.orEmpty().sortedBy { it.timesort }
    // Prefers the first event at or after now. If every event is already past, it falls back to
    // the earliest one, which NextDeliveryCard then labels as overdue. Example: timesorts 100 and
    // 200 with now at 300 give the event at 100.
    val proxima: CalEvent? = eventos.firstOrNull { it.timesort >= ahora } ?: eventos.firstOrNull()
    // Counts every event returned, past ones included, so this is not limited to future deadlines.
    val pendientes = eventos.size
    // Counts events before a cutoff one week ahead, so overdue events are counted too. Example:
    // with now at 1,000,000 the cutoff is 1,604,800, because 7·24·3600 is 604,800 seconds.
    val estaSemana = eventos.count { it.timesort < ahora + 7 * 24 * 3600 }

    // A null unreadcount counts as zero. The sum drives both the bell dot and the "Sin leer"
    // metric.
    val convs = convState.data?.conversations.orEmpty()
    val unreadTotal = convs.sumOf { it.unreadcount ?: 0 }

    // --- Perfil ---
    val profile = profileState.data
    // The name falls back in order: the detail fullname if it is not blank, then the site fullname
    // even if that one is blank, then the name stored in the session.
    val displayName = profile?.detail?.fullname?.takeIf { it.isNotBlank() }
        ?: profile?.site?.fullname ?: c.session.fullName()
    // The first name is the site firstname if it is not blank. Otherwise it is the text before the
    // first space of displayName, or the whole string when there is no space, then title-cased. If
    // every source is blank, first is blank and the header shows "Bienvenido".
    val first = (profile?.site?.firstname?.takeIf { it.isNotBlank() }
        ?: displayName.substringBefore(' ')).titleCase()
    // Prefers the detail image, then the site picture. The token is added only when a URL exists,
    // so avatarUrl can still be null.
    val avatarUrl = (profile?.detail?.profileimageurl?.takeIf { it.isNotBlank() }
        ?: profile?.site?.userpictureurl)?.withToken(token)

    val noticiasMax = 3
    val allAvisos = noticias.data?.discussions.orEmpty()
    val avisos = if (avisosExp) allAvisos else allAvisos.take(noticiasMax)
    // The refresh indicator spins only during a load that has no data yet. Refreshing while
    // notices are already shown keeps isRefreshing false.
    val cargandoAvisos = noticias.loading && noticias.data == null

    // pull-to-refresh: recarga el portal
    PullToRefreshBox(
        isRefreshing = cargandoAvisos,
        onRefresh = { vm.refresh() },
        modifier = Modifier.fillMaxSize()
    ) {
    // Every section is an item of this single lazy list, so the pull gesture works from anywhere
    // in the portal.
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 12.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // eyebrow + avatar + greeting + bell
        item {
            // The text column takes the leftover width through weight. A long name therefore
            // ellipsizes instead of pushing the bell off screen.
            Row(verticalAlignment = Alignment.CenterVertically) {
                ProfileAvatar(avatarUrl, first, 48.dp)
                Column(
                    Modifier
                        .weight(1f)
                        .padding(horizontal = 12.dp)
                ) {
                    Text(
                        greeting(),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Text(
                        first.ifBlank { "Bienvenido" },
                        style = MaterialTheme.typography.titleLarge,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // campana: abre Mensajes; el punto indica conversaciones sin leer
                Box {
                    // Tapping the bell goes to messages. The content description carries the
                    // unread count for screen readers.
                    IconButton(
                        onClick = onGoMessages,
                        modifier = Modifier
                            .size(44.dp)
                            .clip(CircleShape)
                            .background(MaterialTheme.colorScheme.surface)
                    ) {
                        Icon(Icons.Outlined.Notifications, "Mensajes sin leer: $unreadTotal")
                    }
                    // The dot is drawn after the button inside the Box, so it sits on top,
                    // anchored at the top-end corner. It appears only when at least one
                    // conversation has unread messages.
                    if (unreadTotal > 0) {
                        Box(
                            Modifier
                                .align(Alignment.TopEnd)
                                .size(12.dp)
                                .clip(CircleShape)
                                .background(MaterialTheme.colorScheme.secondary)
                        )
                    }
                }
            }
        }

        // datos servidos desde caché
        if (noticias.fromCache || calendario.fromCache) {
            // Shown when either the news or the calendar came from cache, even if the other one is
            // fresh.
            item { Notice("Sin conexión: mostrando datos guardados.", false) }
        }

        (calendario.error ?: noticias.error)?.let { err ->
            item { Notice(err, true) }
        }

        // Próxima entrega (branded card)
        item {
            // loading is true only while the calendar has no data yet. When there is no event,
            // this flag picks between the syncing text and the all-done text.
            NextDeliveryCard(
                event = proxima,
                loading = calendario.loading && calendario.data == null,
                onClick = onGoTasks
            )
        }

        // metrics row
        item {
            // The panel is clipped before its background is drawn, so the fill follows the rounded
            // corners.
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(24.dp))
                    .background(MaterialTheme.colorScheme.primaryContainer)
                    .padding(16.dp)
            ) {
                Text(
                    "RESUMEN",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.secondary
                )
                Row(
                    Modifier.padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Each metric gets an equal third of the row through weight(1f). The first two
                    // open tasks and the third opens messages.
                    Metric(pendientes, "Pendientes", Icons.Outlined.TaskAlt, Modifier.weight(1f), onGoTasks)
                    Metric(estaSemana, "Esta semana", Icons.Outlined.DateRange, Modifier.weight(1f), onGoTasks)
                    Metric(unreadTotal, "Sin leer", Icons.Outlined.ChatBubbleOutline, Modifier.weight(1f), onGoMessages)
                }
            }
        }

        // Campus virtual
        item { CampusCard() }

        // enter Moodle — acceso a la plataforma institucional
        item {
            // Opens a fixed external address through openUrl with the current Context. Nothing in
            // the list changes.
            Card(
                onClick = { openUrl(ctx, "https://aulavirtual.example/moodle/") },
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
            ) {
                Row(
                    Modifier.padding(start = 18.dp, top = 16.dp, end = 18.dp, bottom = 16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        Text("Ir al campus virtual", style = MaterialTheme.typography.titleSmall)
                        Text(
                            "Accede a la plataforma institucional",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(top = 2.dp)
                        )
                    }
                    Icon(Icons.AutoMirrored.Filled.OpenInNew, null, tint = MaterialTheme.colorScheme.secondary)
                }
            }
        }

        // section head avisos
        item {
            SectionHeader("Avisos institucionales") {
                // The toggle appears only when there are more notices than the collapsed limit.
                // With three or fewer, avisosExp has no visible effect.
                if (allAvisos.size > noticiasMax) {
                    TextButton(onClick = { avisosExp = !avisosExp }) {
                        Text(
                            if (avisosExp) "Ver menos" else "Ver todos",
                            style = MaterialTheme.typography.labelLarge
                        )
                    }
                }
            }
        }
        // The empty hint waits until loading ends, so it does not flash during the first fetch. If
        // the fetch failed, it shows alongside the error notice.
        if (allAvisos.isEmpty() && !(noticias.loading)) {
            item {
                Notice("Cuando haya novedades institucionales aparecerán aquí.", false)
            }
        }
        // Keying by notice id keeps each card's state and its animateItem placement tied to that
        // notice as the list grows, shrinks or reorders. Lazy list keys must be unique, so ids
        // must not repeat.
        items(avisos, key = { it.id }) { aviso ->
            val open = abierta == aviso.id
            // A tap on the open card closes it. A tap on a closed card opens it and replaces
            // whichever card was open.
            Card(
                onClick = { abierta = if (open) null else aviso.id },
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
                modifier = Modifier.animateItem()
            ) {
                Column(Modifier.padding(16.dp)) {
                    Text(
                        relativeDate(aviso.timemodified),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.secondary
                    )
                    // The subject is cut to three lines while collapsed and has no line limit once
                    // the card is open.
                    Text(
                        aviso.subject,
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = if (open) Int.MAX_VALUE else 3,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(top = 6.dp)
                    )
                    // The author name and the body appear only for the expanded card, animating in
                    // and out as abierta changes.
                    AnimatedVisibility(visible = open) {
                        Column {
                            Text(
                                aviso.name,
                                style = MaterialTheme.typography.labelLarge,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                modifier = Modifier.padding(top = 4.dp)
                            )
                            // The HTML-stripped body is cached per message text, so stripping runs
                            // again only when the message changes, not on every recomposition.
                            val body = remember(aviso.message) { aviso.message.stripHtml() }
                            Text(
                                body,
                                style = MaterialTheme.typography.bodyMedium,
                                modifier = Modifier.padding(top = 8.dp)
                            )
                        }
                    }
                }
            }
        }
    }
    }
}

/**
 * Renders the highlight card for one event, or an empty or loading state when there is none. The
 * whole card is a single click target that calls onClick.
 */
@Composable
private fun NextDeliveryCard(event: CalEvent?, loading: Boolean, onClick: () -> Unit) {
    // Takes its own current time to decide whether the event is overdue. An event exactly at now
    // counts as upcoming, which matches the caller's >= filter.
    val ahora = nowSec()
    // Modifier order matters here. clip comes before background so the gradient is rounded.
    // drawBehind follows, so the circles sit over the gradient but under the text. clickable comes
    // before padding, so the padded edge is tappable too.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(28.dp))
            .background(Brush.linearGradient(listOf(navyDeep, navy, Color(0xFF16397A))))
            .drawBehind {
                // círculos decorativos
                drawCircle(Color.White.copy(alpha = 0.05f), size.width * 0.45f, center = Offset(size.width * 0.98f, 0f))
                // Circle radii and centres are fractions of the card size, so they scale with it.
                // Centres placed on the edges leave part of each circle outside, and the earlier
                // clip trims that part to the rounded shape.
                drawCircle(gold.copy(alpha = 0.10f), size.width * 0.18f, center = Offset(size.width * 0.9f, size.height))
            }
            .clickable(onClick = onClick)
            .padding(22.dp)
    ) {
        // With no event, loading picks the headline wording. The explanatory third line shows in
        // both cases.
        if (event == null) {
            Text(
                if (loading) "SINCRONIZANDO…" else "TODO AL DÍA",
                style = MaterialTheme.typography.labelSmall,
                color = gold
            )
            Text(
                if (loading) "Consultando tus entregas" else "No tienes entregas pendientes",
                style = MaterialTheme.typography.titleLarge,
                color = Color.White,
                modifier = Modifier.padding(top = 8.dp)
            )
            Text(
                "Cuando haya una actividad con fecha límite aparecerá aquí.",
                style = MaterialTheme.typography.bodyMedium,
                color = Color.White.copy(alpha = 0.75f),
                modifier = Modifier.padding(top = 4.dp)
            )
        } else {
            // This can only be true when the caller fell back to a past event because none was
            // upcoming.
            val vencida = event.timesort < ahora
            Text(
                if (vencida) "ENTREGA VENCIDA" else "PRÓXIMA ENTREGA",
                style = MaterialTheme.typography.labelSmall,
                color = gold
            )
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 10.dp)) {
                // The day number, month, weekday and time all come from the same timesort,
                // formatted by shared helpers.
                Text(
                    dayOfMonth(event.timesort).toString(),
                    style = MaterialTheme.typography.displayMedium,
                    color = Color.White
                )
                Column(Modifier.padding(start = 12.dp)) {
                    Text(
                        monthShort(event.timesort),
                        style = MaterialTheme.typography.titleMedium,
                        color = gold
                    )
                    Text(
                        "${weekdayLong(event.timesort)} · ${formatTime(event.timesort)}",
                        style = MaterialTheme.typography.bodyMedium,
                        color = Color.White.copy(alpha = 0.85f)
                    )
                }
            }
            Text(
                event.name,
                style = MaterialTheme.typography.titleMedium,
                color = Color.White,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 14.dp)
            )
            // The course line appears only when the event has a course with a non-blank full name.
            event.course?.fullname?.takeIf { it.isNotBlank() }?.let {
                Text(it, style = MaterialTheme.typography.bodySmall, color = Color.White.copy(alpha = 0.7f), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // The spacer and pill sit outside the if/else, so they show in the empty, loading and
        // event states alike.
        Spacer(Modifier.height(16.dp))
        // The pill has no click handler of its own, so taps on it reach the card's clickable.
        Row(
            Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(Color.White)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Ver tablero", style = MaterialTheme.typography.labelLarge, color = navy)
            Icon(
                Icons.AutoMirrored.Filled.ArrowForward,
                null,
                tint = navy,
                modifier = Modifier
                    .padding(start = 8.dp)
                    .size(16.dp)
            )
        }
    }
}

/**
 * One summary tile with icon, number and label stacked and centred. The caller's modifier is
 * applied first, so its weight sets the width before clipping and background are added.
 */
@Composable
private fun Metric(value: Int, label: String, icon: ImageVector, modifier: Modifier, onClick: () -> Unit) {
    // clickable comes after clip, which keeps the ripple inside the rounded corners. It comes
    // before padding, so the whole tile, padding included, responds to taps.
    Column(
        modifier
            .clip(RoundedCornerShape(18.dp))
            .background(MaterialTheme.colorScheme.surface)
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The icon is decorative, with a null description; the number and label below carry the
        // meaning.
        Icon(icon, null, tint = MaterialTheme.colorScheme.secondary, modifier = Modifier.size(22.dp))
        Text(
            value.toString(),
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.padding(top = 6.dp)
        )
        Text(
            label,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
