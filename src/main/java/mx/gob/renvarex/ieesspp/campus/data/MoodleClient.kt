package mx.gob.renvarex.ieesspp.campus.data

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

import okhttp3.OkHttpClient

import retrofit2.Retrofit

/**
 * Cliente de la API de servicios (REST) de Moodle. Todas las llamadas devuelven
 * JSON ya mapeado a los modelos de la app.
 */
class MoodleClient(private val session: SessionStore) {

    /**
     * Unknown keys are skipped so new server fields don't break decoding, and coerceInputValues
     * replaces a null for a non-null field with its default.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        isLenient = true
    }

    private val service: MoodleService = Retrofit.Builder()
        .baseUrl(moodleAddress())
        .client(
            OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build()
        )
        .build()
        .create(MoodleService::class.java)

    /** Valida usuario y contraseña y devuelve el token de los servicios web. */
    suspend fun requestToken(user: String, pass: String): String = withContext(Dispatchers.IO) {
        // Only the username is trimmed; the password is sent exactly as typed.
        val raw = service.token(user.trim(), pass, "moodle_mobile_app").string()
        val resp = json.decodeFromString(TokenResponse.serializer(), raw)
        // A response without a token means login failed, and its error code picks the message.
        resp.token ?: throw MoodleException(loginMessage(resp.errorcode, resp.error))
    }

    /**
     * Convierte el `errorcode` de Moodle en un mensaje humano.
     */
    private fun loginMessage(code: String?, raw: String?): String = when (code) {
        "invalidlogin" -> "Usuario o contraseña incorrectos."
        "usersuspended", "suspended", "usernotconfirmed" ->
            "Tu cuenta no está activa. Comunícate con Coordinación Académica."
        "passwordisexpired", "forcepasswordchangenotice", "usernotfullysetup" ->
            "Debes actualizar tu contraseña en el Campus Virtual (desde el navegador) antes de usar la app."
        "sitemaintenance" -> "El Campus Virtual está en mantenimiento. Inténtalo más tarde."
        "servicenotavailable", "enablewsdescription" ->
            "El acceso desde la app no está disponible por el momento."
        // Cualquier otro error: el mensaje del servidor si es breve, si no uno genérico.
        else -> if (!raw.isNullOrBlank() && raw.length < 140) raw
        else "No fue posible iniciar sesión. Verifica tus datos e inténtalo de nuevo."
    }

    /**
     * Llama a una función de los servicios web y devuelve el cuerpo como [serializer].
     * Si el token expiró, limpia la sesión y lanza [AuthException].
     */
    suspend fun <T> ws(
        function: String,
        serializer: KSerializer<T>,
        params: Map<String, String> = emptyMap(),
    ): T = withContext(Dispatchers.IO) {
        // With no stored token, this fails before any request is sent.
        val token = session.token() ?: throw AuthException()
        // Entries in params come last, so a repeated key overrides wstoken, wsfunction or the
        // format.
        val form = mapOf(
            "wstoken" to token,
            "wsfunction" to function,
            "moodlewsrestformat" to "json",
        ) + params
        val raw = service.call(form).string()

        // Moodle devuelve un objeto con "exception" cuando la función falla.
        if (raw.startsWith("{") && raw.contains("\"exception\"")) {
            val err = json.decodeFromString(WsError.serializer(), raw)
            // An invalid token clears the session so the user has to log in again.
            if (err.errorcode == "invalidtoken") {
                session.clear()
                throw AuthException()
            }
            throw MoodleException(err.message ?: "El Campus Virtual no pudo atender la solicitud.")
        }
        // Bodies without "exception" decode straight into the requested type.
        json.decodeFromString(serializer, raw)
    }
}
