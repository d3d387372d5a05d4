package mx.gob.renvarex.ieesspp.campus.data

/**
 * Forma común mínima de las respuestas de Sophia: `ok` indica éxito y `error`
 * lleva el mensaje de error, si lo hay.
 */
sealed interface SophiaResp {
    /**
     * SophiaReply defaults these to false and null when the keys are absent.
     */
    val ok: Boolean
    val error: String?
}
