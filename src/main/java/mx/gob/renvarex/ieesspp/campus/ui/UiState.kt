package mx.gob.renvarex.ieesspp.campus.ui

/** Estado genérico de carga de una pantalla. */
data class UiState<T>(
    val loading: Boolean = true,
    val data: T? = null,
    val fromCache: Boolean = false,
    val error: String? = null,
)
