package mx.gob.renvarex.ieesspp.campus.data

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Cliente del Gestor Académico: obtiene la credencial (pase QR) del alumno usando su token de sesión.
 */
class GestorClient(private val session: SessionStore) {

    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true; isLenient = true }
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    private val address = gestorAddress()

    /** Indica si hay una URL del Gestor configurada. */
    val enabled: Boolean get() = address.isNotBlank()

    /**
     * Pide al Gestor la credencial vigente del alumno. Un 401 o una respuesta sin token se
     * reportan como [AuthException]; cualquier otro rechazo como [MoodleException].
     */
    suspend fun credential(): GestorCredential = withContext(Dispatchers.IO) {
        if (!enabled) throw MoodleException("El pase QR aún no está habilitado.")
        val token = session.token() ?: throw AuthException()
        val body = FormBody.Builder().add("wstoken", token).build()
        val request = Request.Builder()
            .url("${address.trimEnd('/')}/api/api_app_credencial.php")
            .post(body)
            .build()
        http.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            val parsed = try {
                json.decodeFromString<GestorCredential>(raw)
            } catch (e: SerializationException) {
                if (response.code == 401) throw AuthException()
                throw MoodleException("Respuesta inesperada del Gestor Académico.")
            }
            if (!parsed.ok) {
                if (response.code == 401) throw AuthException()
                throw MoodleException(parsed.error ?: "No fue posible obtener tu pase de acceso.")
            }
            parsed
        }
    }
}
