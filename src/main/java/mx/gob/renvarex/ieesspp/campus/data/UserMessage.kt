package mx.gob.renvarex.ieesspp.campus.data

import java.io.IOException

import kotlinx.serialization.SerializationException

import retrofit2.HttpException

/** Convierte cualquier error en un mensaje breve, útil y sin detalles técnicos. */
fun Throwable.userMessage(): String = when (this) {
    is MoodleException -> message ?: "Ocurrió un error."
    is HttpException -> "El Campus Virtual no respondió correctamente (${code()})."
    is IOException -> "Sin conexión con el Campus Virtual."
    is SerializationException, is IllegalArgumentException -> "Respuesta inesperada del servidor."
    else -> "Ocurrió un error. Inténtalo de nuevo."
}
