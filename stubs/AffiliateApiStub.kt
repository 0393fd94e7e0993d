/*
 * Stand-in for the OrderApp platform's affiliate HTTP API, which can't be had here: a small
 * working replacement on the JDK's HTTP server, bound to this machine. It serves one affiliate from
 * a seed file (affiliate-seed.json: profile, share terms, restaurants, statement entries), keeps
 * leads and profile changes in memory, and computes the rest from that state: the overview's
 * counts, active claims and balance. It refuses as the platform does, with
 * {"message": ..., "fields": {...}}: 404 unknown, 409 stale or repeated, 422 a field it can't take.
 */
package website.orderapp.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class AffiliateApiStub(seed: JsonObject = Json.parseToJsonElement(
    AffiliateApiStub::class.java.getResource("/affiliate-seed.json")!!.readText()).jsonObject) {

    private class Refused(val status: Int, message: String, val fields: Map<String, String> = emptyMap()) : Exception(message)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val baseUrl get() = "http://${server.address.hostString}:${server.address.port}"

    private var me = seed.getValue("me").jsonObject
    private val terms = seed.getValue("terms").jsonObject
    private val currencyCode = seed.getValue("currencyCode")
    private val restaurants = seed.getValue("restaurants").jsonArray.map { it.jsonObject }
    private val entries = seed.getValue("entries").jsonArray.map { it.jsonObject }

    /** Leads by id, in the order they were claimed. */
    val leads = linkedMapOf<String, JsonObject>()
    private val givenUp = mutableSetOf<String>()

    init {
        server.createContext("/api/affiliate") { ex ->
            val (status, reply) = try {
                val body = ex.requestBody.readBytes().decodeToString().takeIf { it.isNotBlank() }
                    ?.let { Json.parseToJsonElement(it).jsonObject } ?: JsonObject(emptyMap())
                route(ex, body)
            } catch (e: Refused) {
                e.status to obj("message" to e.message, "fields" to JsonObject(e.fields.mapValues { JsonPrimitive(it.value) }))
            } catch (e: IllegalArgumentException) {
                400 to obj("message" to "Bad request: ${e.message}")
            }
            val bytes = reply.toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun route(ex: HttpExchange, body: JsonObject): Pair<Int, JsonElement> {
        val path = ex.requestURI.path.trimEnd('/')
        val method = ex.requestMethod
        return when {
            path == "/api/affiliate" && method == "GET" -> 200 to overview()
            path == "/api/affiliate/terms" && method == "POST" -> acceptTerms()
            path == "/api/affiliate/profile" && method == "PUT" -> saveProfile(body)
            path == "/api/affiliate/restaurants" && method == "GET" -> 200 to JsonArray(restaurants.map(::restaurant))
            path == "/api/affiliate/leads" && method == "GET" -> 200 to leadPage(ex.requestURI.rawQuery.orEmpty())
            path == "/api/affiliate/leads" && method == "POST" -> claim(body)
            path.startsWith("/api/affiliate/leads/") -> {
                val id = path.substringAfterLast('/')
                val lead = leads[id] ?: throw Refused(404, "No such lead.")
                when (method) {
                    "PUT" -> update(id, lead, body)
                    "DELETE" -> giveUp(id, lead)
                    else -> throw Refused(405, "$method is not allowed here.")
                }
            }
            else -> throw Refused(404, "No such resource: $method $path")
        }
    }

    private fun overview(): JsonObject {
        val balance = entries.sumOf { it.getValue("amountCents").jsonPrimitive.int }
        return JsonObject(terms + obj(
            "me" to me,
            "restaurants" to restaurants.size,
            "listedRestaurants" to restaurants.count { it.flag("listed") && !it.flag("suspended") },
            "ordersThisMonth" to restaurants.sumOf { it["ordersThisMonth"]?.jsonPrimitive?.intOrNull ?: 0 },
            "activeLeads" to leads.keys.count(::claimActive),
            "statement" to obj(
                "balanceCents" to balance,
                "entries" to JsonArray(entries.sortedByDescending { it.text("createdAt") }),
                "currencyCode" to currencyCode,
            ),
        ))
    }

    private fun acceptTerms(): Pair<Int, JsonElement> {
        if (me.text("termsAcceptedAt") != null) throw Refused(409, "You have already accepted the terms.")
        me = JsonObject(me + obj("termsAcceptedAt" to now().toString()))
        return 200 to me
    }

    private fun saveProfile(body: JsonObject): Pair<Int, JsonElement> {
        checkVersion(me, body, "Your details were changed elsewhere. Reload them and try again.")
        val phone = body.text("phone")?.trim().orEmpty()
        if (!phone.all { it.isDigit() || it in " +().-" }) {
            throw Refused(422, "Check the details marked.", mapOf("phone" to "Use digits, spaces and + ( ) . - only."))
        }
        val changes = listOf("phone", "city", "pitch").associateWith { body.trimmed(it) }
        me = JsonObject(me + changes + obj("version" to me.version() + 1))
        return 200 to me
    }

    private fun restaurant(r: JsonObject): JsonObject {
        val until = r.text("earnsUntil")?.let(Instant::parse)
        return JsonObject(r + obj("earning" to (until != null && until > now())))
    }

    private fun leadPage(query: String): JsonObject {
        val params = query.split('&').filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }
        val limit = params["limit"]?.toIntOrNull() ?: 50
        val offset = params["offset"]?.toIntOrNull() ?: 0
        val rows = leads.entries.reversed().drop(offset).take(limit)
            .map { (id, lead) -> obj("lead" to lead, "claimActive" to claimActive(id)) }
        return obj("rows" to JsonArray(rows))
    }

    private fun claim(body: JsonObject): Pair<Int, JsonElement> {
        val name = nameOf(body)
        val id = "L${leads.size + 1}"
        val at = now()
        leads[id] = JsonObject(EDITABLE.associateWith { body.trimmed(it) } + obj(
            "id" to id, "name" to name, "status" to "CONTACTED", "version" to 1,
            "claimedAt" to at.toString(),
            "claimedUntil" to at.plus(Duration.ofDays(terms.getValue("claimDays").jsonPrimitive.int.toLong())).toString(),
        ))
        return 201 to leads.getValue(id)
    }

    private fun update(id: String, lead: JsonObject, body: JsonObject): Pair<Int, JsonElement> {
        checkVersion(lead, body, "This lead was changed elsewhere. Reload it and try again.")
        val status = body.text("status")
        if ("status" in body && status !in STATUSES) throw Refused(422, "Check the details marked.", mapOf("status" to "Pick one of the statuses."))
        if ("name" in body) nameOf(body)
        leads[id] = JsonObject(lead + EDITABLE.filter { it in body }.associateWith { body.trimmed(it) } +
            obj("version" to lead.version() + 1, "lastActivityAt" to now().toString()))
        return 200 to leads.getValue(id)
    }

    /** A lead's name, trimmed; a blank one is refused. */
    private fun nameOf(body: JsonObject) = body.text("name")?.trim()?.ifEmpty { null }
        ?: throw Refused(422, "Check the details marked.", mapOf("name" to "Give the restaurant's name."))

    private fun giveUp(id: String, lead: JsonObject): Pair<Int, JsonElement> {
        givenUp += id
        return 200 to lead
    }

    private fun claimActive(id: String) = id !in givenUp &&
        leads.getValue(id).text("claimedUntil")?.let { Instant.parse(it) > now() } == true

    /** A stale version is refused; a body without one changes whatever holds now. */
    private fun checkVersion(current: JsonObject, body: JsonObject, message: String) {
        val sent = body["version"]?.jsonPrimitive?.intOrNull ?: return
        if (sent != current.version()) throw Refused(409, message)
    }

    private fun now() = Instant.now()

    private companion object {
        val EDITABLE = listOf("name", "addressLine1", "addressLine2", "city", "postalCode",
            "contactName", "contactPhone", "contactEmail", "status", "note")
        val STATUSES = setOf("CONTACTED", "INTERESTED", "SIGNED_UP", "NOT_INTERESTED")

        fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
        /** Text trimmed, blank as null: what the platform stores. */
        fun JsonObject.trimmed(key: String) = JsonPrimitive(text(key)?.trim()?.ifEmpty { null })
        fun JsonObject.flag(key: String) = text(key) == "true"
        fun JsonObject.version() = this["version"]?.jsonPrimitive?.intOrNull ?: 0

        fun obj(vararg pairs: Pair<String, Any?>) = JsonObject(pairs.associate { (k, v) ->
            k to when (v) {
                null -> JsonNull
                is JsonElement -> v
                is Number -> JsonPrimitive(v)
                is Boolean -> JsonPrimitive(v)
                else -> JsonPrimitive(v.toString())
            }
        })
    }
}
