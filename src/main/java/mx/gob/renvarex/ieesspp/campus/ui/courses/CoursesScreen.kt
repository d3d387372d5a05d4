/*
 * Shows the student's courses grouped by cycle. The first overload builds a CoursesViewModel
 * around the container's repository, collects its state and hands it to the second overload with
 * refresh and the Sophia callback. The second overload groups the items, then fills a LazyColumn
 * inside Screen with a header, an optional cached-data notice, and either an empty message or
 * per-cycle headings followed by course cards. Tapping a card sends that course's id to
 * openSophia.
 */
package mx.gob.renvarex.ieesspp.campus.ui.courses

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import mx.gob.renvarex.ieesspp.campus.AppContainer
import mx.gob.renvarex.ieesspp.campus.data.CourseItem
import mx.gob.renvarex.ieesspp.campus.ui.EmptyState
import mx.gob.renvarex.ieesspp.campus.ui.Notice
import mx.gob.renvarex.ieesspp.campus.ui.Screen
import mx.gob.renvarex.ieesspp.campus.ui.SectionLabel
import mx.gob.renvarex.ieesspp.campus.ui.UiState

/** Cursos del alumno; tocar uno abre SophIA con ese curso. */
@Composable
fun CoursesScreen(c: AppContainer, openSophia: (Long?) -> Unit) {
    // viewModel reuses an existing instance for the same owner, so this factory runs only when
    // none exists yet; the unchecked cast holds because it is only ever asked for CoursesViewModel
    // here.
    val vm = viewModel<CoursesViewModel>(factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = CoursesViewModel(c.repository) as T
    })
    // Collection pauses while the lifecycle is below STARTED and resumes on return, so background
    // updates are not drawn.
    val state by vm.state.collectAsStateWithLifecycle()
    CoursesScreen(state, vm::refresh, openSophia)
}

@Composable
fun CoursesScreen(
    state: UiState<List<CourseItem>>,
    onRefresh: () -> Unit,
    openSophia: (Long?) -> Unit,
) {
    // Agrupación por ciclo.
    val items = state.data ?: emptyList()
    // Regrouping happens only when items changes. groupBy keeps keys in first-appearance order and
    // sends blank or whitespace-only cycles to "Sin ciclo": cycles "A", " ", "A" give "A" with two
    // courses, then "Sin ciclo" with one.
    val byCycle =
        remember(items) {
            items.groupBy { it.cycle.ifBlank { "Sin ciclo" } }
        }

    Screen(state = state, onRefresh = onRefresh) { _ ->
        val headerItem: LazyListScope.() -> Unit = {
            item {
                Column {
                    SectionLabel("Mis cursos")
                    Text(
                        "Asignaturas",
                        style = MaterialTheme.typography.headlineMedium,
                        modifier = Modifier.padding(top = 6.dp),
                    )
                }
            }
        }

        // These fragments are LazyListScope extension lambdas so they can be called inside the
        // LazyColumn builder below.
        val offlineNotice: LazyListScope.() -> Unit = {
            item {
                    Notice("Mostrando la última información guardada.")
                }
        }

        val emptyCoursesMessage: LazyListScope.() -> Unit = {
            item {
                    EmptyState(
                        "Sin asignaturas",
                        "Cuando estés inscrito en asignaturas aparecerán aquí.",
                    )
                }
        }


        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            headerItem()

            // The notice depends only on fromCache, so it also appears above an empty list.
            if (state.fromCache) offlineNotice()

            // items is empty both for null data and for an empty list, so either case reaches the
            // empty-state item.
            if (items.isEmpty()) {
                emptyCoursesMessage()
            } else {
                // Each cycle adds one heading item followed by one card item per course in that
                // group.
                byCycle.forEach { (cycle, list) ->
                    item {
                        Text(
                            cycle,
                            style = MaterialTheme.typography.titleSmall,
                            color = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.padding(top = 8.dp),
                        )
                    }
                    // Fields map straight from CourseItem, with progress passed as
                    // overallPercentage and the card's click forwarding only the course id.
                    items(list) { c ->
                        CourseCard(
                            title = c.fullname,
                            unit = c.unit,
                            professor = c.professor,
                            professorTitle = c.professorTitle,
                            schedule = c.schedule,
                            modality = c.modality,
                            overallPercentage = c.progress,
                            onClick = { openSophia(c.id) },
                        )
                    }
                }
            }
        }
    }
}
