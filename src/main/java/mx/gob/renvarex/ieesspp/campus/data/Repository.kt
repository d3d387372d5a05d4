/*
 * Puts the Moodle web service, the gestor client and the Sophia client behind one suspend API.
 * Reads go through cached, which saves each successful result as JSON under a user-and-name key
 * and returns that copy when the fetch fails with an ordinary exception. Login must succeed before
 * the cached reads, because every cache key and several requests use session.userId(). Sends, the
 * credential and the Sophia calls bypass the cache.
 */
package mx.gob.renvarex.ieesspp.campus.data

import java.util.concurrent.CancellationException
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Repositorio único. Por cada dato intenta primero la red y guarda el
 * resultado en caché; si la red falla devuelve lo guardado. Los errores
 * de sesión (AuthException) y las cancelaciones NO usan caché.
 */
class Repository(
    private val api: MoodleClient,
    private val dao: CacheDao,
    val session: SessionStore,
    private val gestor: GestorClient,
    private val sophia: SophiaClient,
) {
    /**
     * ignoreUnknownKeys lets stored or fetched JSON with extra fields still decode, and
     * coerceInputValues turns a null or unknown enum value into the property's default where one
     * exists.
     */
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }

    val gestorEnabled: Boolean get() = gestor.enabled

    /** Intenta la red; si falla, sirve caché. */
    private suspend fun <T> cached(
        name: String,
        ser: KSerializer<T>,
        fetch: suspend () -> T,
    ): Loaded<T> {
        // The user id prefix keeps each account's copies apart, so user 17 reading chat 5 uses the
        // key "17:chat:5".
        val key = "${session.userId()}:$name"
        return try {
            val value = fetch()
            dao.put(CacheEntry(key, json.encodeToString(ser, value), System.currentTimeMillis()))
            Loaded(value, fromCache = false)
        } catch (e: CancellationException) {
            // Cancellation and session errors are rethrown before the generic catch, so they are
            // never answered with stored data.
            throw e
        } catch (e: AuthException) {
            throw e
        } catch (e: Exception) {
            // With no stored entry, the original fetch error propagates.
            val entry = dao.get(key) ?: throw e
            val value = try {
                json.decodeFromString(ser, entry.json)
            } catch (_: Exception) {
                // A stored copy that no longer decodes is treated as missing, so the caller sees
                // the network error and not the decoding error.
                throw e
            }
            Loaded(value, fromCache = true)
        }
    }

    // ---- Sesión ----
    suspend fun login(user: String, pass: String) {
        val token = api.requestToken(user, pass)
        session.saveToken(token)
        // The token is already saved at this point, so a failure while reading site info clears
        // the session and leaves no token without a user.
        try {
            val site = api.ws("core_webservice_get_site_info", SiteInfo.serializer())
            session.saveUser(site.userid, site.fullname)
        } catch (e: Exception) {
            session.clear()
            throw e
        }
    }

    suspend fun logout() {
        dao.clear()
        session.clear()
    }

    // ---- Datos con caché ----
    suspend fun profile(): Loaded<Profile> = cached("profile", Profile.serializer()) {
        val site = api.ws("core_webservice_get_site_info", SiteInfo.serializer())
        // A failure to load the user detail is tolerated and the profile is built with a null
        // detail, but cancellation and auth errors still escape so that cached handles them.
        val detail = try {
            api.ws(
                "core_user_get_users_by_field",
                ListSerializer(UserDetail.serializer()),
                mapOf(
                    "field" to "id",
                    "values[0]" to site.userid.toString(),
                ),
            ).firstOrNull()
        } catch (e: Exception) {
            if (e is CancellationException || e is AuthException) throw e
            null
        }
        Profile(site, detail)
    }

    suspend fun events(): Loaded<CalEvents> = cached("events", CalEvents.serializer()) {
        // Ventana de pendientes: desde 2 semanas atrás, hasta 50.
        val fromSec = System.currentTimeMillis() / 1000 - 14 * 24 * 3600
        api.ws(
            "core_calendar_get_action_events_by_timesort",
            CalEvents.serializer(),
            mapOf(
                "timesortfrom" to fromSec.toString(),
                "limitnum" to "50",
            ),
        )
    }

    suspend fun conversations(): Loaded<Conversations> =
        cached("conversations", Conversations.serializer()) {
            api.ws(
                "core_message_get_conversations",
                Conversations.serializer(),
                mapOf(
                    "userid" to session.userId().toString(),
                    "limitfrom" to "0",
                    "limitnum" to "50",
                ),
            )
        }

    suspend fun messages(convId: Long): Loaded<ConversationMessages> =
        cached("chat:$convId", ConversationMessages.serializer()) {
            // Only the newest 50 messages are requested, so the copy cached under "chat:<id>"
            // holds just that page.
            api.ws(
                "core_message_get_conversation_messages",
                ConversationMessages.serializer(),
                mapOf(
                    "currentuserid" to session.userId().toString(),
                    "convid" to convId.toString(),
                    "limitfrom" to "0",
                    "limitnum" to "50",
                    "newest" to "1",
                ),
            )
        }

    // ---- Enviar: siempre red, nunca caché ----
    suspend fun send(convId: Long, text: String) {
        // The decoded list is discarded, and any failure, auth included, reaches the caller
        // directly.
        api.ws(
            "core_message_send_messages_to_conversation",
            ListSerializer(Msg.serializer()),
            mapOf(
                "conversationid" to convId.toString(),
                "messages[0][text]" to text,
            ),
        )
    }

    // ---- Credencial de acceso: nunca caché ----
    suspend fun accessCredential(): GestorCredential = gestor.credential()

    // ---- Noticias (foro 4) con caché ----
    suspend fun news(): Loaded<Discussions> = cached("news", Discussions.serializer()) {
        api.ws(
            "mod_forum_get_forum_discussions",
            Discussions.serializer(),
            mapOf(
                "forumid" to "4",
                "page" to "0",
                "perpage" to "15",
            ),
        )
    }

    // ---- Catálogo de mis cursos con caché ----
    suspend fun courses(): Loaded<List<CourseItem>> =
        cached("courses", ListSerializer(CourseItem.serializer())) {
            val items = api.ws(
                "core_enrol_get_users_courses",
                ListSerializer(CourseItem.serializer()),
                mapOf("userid" to session.userId().toString()),
            )
            // Hidden courses are dropped and the rest are sorted by lowercased name, so "algebra"
            // comes before "Biología" whatever the case.
            items
                .filter { !it.hidden }
                .sortedBy { it.fullname.lowercase() }
        }

    // ---- Sophia ----
    suspend fun sophiaContext(): SophiaContext = sophia.context()
    /**
     * Like the other Sophia calls, this is a plain delegation with no cache, so its errors reach
     * the caller unchanged.
     */
    suspend fun sophiaTickets(): SophiaTickets = sophia.tickets()
    suspend fun sophiaChat(message: String, history: List<SophiaTurn>): SophiaReply =
        sophia.chat(message, history)
    suspend fun sophiaPoll(id: String): SophiaReply = sophia.poll(id)
    suspend fun sophiaMarkSeen(id: Long) {
        sophia.markSeen(id)
    }
    suspend fun sophiaCreateTicket(
        categoria: String,
        titulo: String,
        descripcion: String,
        courseId: Long?,
        includeConversation: Boolean,
        conversation: List<SophiaTurn>,
    ): SophiaTicketResult = sophia.createTicket(
        categoria, titulo, descripcion, courseId, includeConversation, conversation,
    )
}
