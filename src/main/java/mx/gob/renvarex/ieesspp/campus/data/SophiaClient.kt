/*
 * Sends SophIA requests as form POSTs to a fixed PHP endpoint under the configured address, each
 * carrying the session token and an action name. Every public method goes through call, which runs
 * on the IO dispatcher, decodes the JSON reply with a caller-supplied serializer, and turns 401
 * responses, unparsable bodies and replies whose ok is false into exceptions. Chat and ticket
 * creation encode recent conversation turns as a compact JSON array with roles u and s. A 401
 * clears the session before throwing, so later calls fail at the token check.
 */
package mx.gob.renvarex.ieesspp.campus.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

class SophiaClient(private val session: SessionStore) {
    /**
     * Unknown keys are ignored and invalid values for defaulted fields fall back to their
     * defaults.
     */
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true; isLenient = true }
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()
    private val address = moodleAddress()

    private suspend fun <T : SophiaResp> call(action: String, ser: KSerializer<T>, params: Map<String, String> = emptyMap()): T =
        withContext(Dispatchers.IO) {
            // A missing token fails before any network request is made.
            val token = session.token() ?: throw AuthException()
            val form = FormBody.Builder().add("wstoken", token).add("action", action)
            params.forEach { (k, v) -> form.add(k, v) }
            val req = Request.Builder().url(address.trimEnd('/') + "/theme/ieesspp/sophia_app_ajax.php").post(form.build()).build()
            http.newCall(req).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                // The session is cleared before the status is checked for anything else, so later
                // calls also fail at the token check.
                if (resp.code == 401) { session.clear(); throw AuthException() }
                // Only decoding failures are mapped to the generic message; the raw body is never
                // shown.
                val r = try { json.decodeFromString(ser, body) } catch (e: SerializationException) {
                    throw MoodleException("SophIA no está disponible por el momento.")
                }
                // Server-supplied error text is preferred over the generic message.
                if (!r.ok) throw MoodleException(r.error ?: "SophIA no pudo atender la solicitud.")
                r
            }
        }

    suspend fun context() = call("context", SophiaContext.serializer())
    suspend fun tickets() = call("my_tickets", SophiaTickets.serializer())

    suspend fun chat(message: String, history: List<SophiaTurn>): SophiaReply {
        val hist = buildJsonArray {
            // Only the last six turns are sent, each cut to 300 characters; with ten turns, turns
            // five through ten go out.
            history.takeLast(6).forEach { t ->
                add(buildJsonObject { put("r", if (t.mine) "u" else "s"); put("t", t.text.take(300)) })
            }
        }.toString()
        return call("chat", SophiaReply.serializer(), mapOf("mensaje" to message.take(400), "historial" to hist))
    }

    suspend fun poll(id: String) = call("chat_poll", SophiaReply.serializer(), mapOf("id" to id))

    suspend fun createTicket(
        categoria: String, titulo: String, descripcion: String, courseId: Long?,
        includeConversation: Boolean, conversation: List<SophiaTurn>
    ): SophiaTicketResult {
        val conv = buildJsonArray {
            // Tickets keep more context than chat: up to 30 turns of up to 600 characters each.
            conversation.takeLast(30).forEach { t ->
                add(buildJsonObject { put("r", if (t.mine) "u" else "s"); put("t", t.text.take(600)) })
            }
        }.toString()
        val p = mutableMapOf(
            "categoria" to categoria, "titulo" to titulo, "descripcion" to descripcion,
            "incluir_conv" to if (includeConversation) "1" else "0", "conversacion" to conv
        )
        // Zero or negative ids count as no course, so course_id is left out.
        if (courseId != null && courseId > 0) p["course_id"] = courseId.toString()
        return call("create_ticket", SophiaTicketResult.serializer(), p)
    }

    suspend fun markSeen(id: Long) {
        call("mark_seen", SophiaSimple.serializer(), mapOf("id" to id.toString()))
    }
}
