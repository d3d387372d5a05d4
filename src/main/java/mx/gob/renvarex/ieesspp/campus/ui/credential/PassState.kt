package mx.gob.renvarex.ieesspp.campus.ui.credential

import mx.gob.renvarex.ieesspp.campus.data.GestorCredential

/** Estado de la credencial. [Ready] guarda el pase generado + su vencimiento para el timer del QR. */
sealed interface PassState {
    /**
     * Set at start when gestorEnabled is false. refreshPass does not change it.
     */
    data object Disabled : PassState                                                    // gestor sin configurar
    data object Loading : PassState
    data class Ready(
        val cred: GestorCredential,
        val expiresAtMs: Long,                    // epoch ms en que el QR/código expira (renovación)
    ) : PassState
    /**
     * Holds text meant for the user, as shown on the error card.
     */
    data class Failed(val message: String) : PassState                                  // reintentable
}
