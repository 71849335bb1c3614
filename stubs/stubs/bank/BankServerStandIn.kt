// Stand-in for the bank's device-binding server, which can't be had here. It serves the three calls
// that GetTokenActivity and SendOutwardSMSActivity make (gettoken, smsoutward, checkhsms) on this
// machine, at the address of the `urls` setting, and binds a device once the SMS that the device sent
// to its virtual number arrives (deliverSms plays the phone network). Run it on its own with
//   mvn -q exec:java -Dexec.mainClass=stubs.bank.BankServerStandInKt -Dexec.args="<key> <Base64 AES key>"
package stubs.bank

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class BankServerStandIn(private val port: Int = 8089) {
    /** Partner key -> that partner's Base64 AES key. */
    private val partners = ConcurrentHashMap<String, String>()

    /** Partner reference number -> the binding that waits for its SMS. */
    private val bindings = ConcurrentHashMap<String, Binding>()

    /** "deviceId|simId|mobileNumber" of every bound device. */
    private val bound: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** The decrypted bodies of the outward SMS requests, in order. */
    val outwardRequests = CopyOnWriteArrayList<JsonObject>()

    private val random = SecureRandom()
    private var server: HttpServer? = null

    private class Binding(val device: String, val mobileNumber: String, val code: String) {
        @Volatile
        var complete = false
    }

    fun addPartner(key: String, encryptionKey: String) {
        partners[key] = encryptionKey
    }

    fun start() = apply {
        server = HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
            createContext("/") { answer(it) }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
    }

    /** What the phone network does: hands over an SMS that reached a number. */
    fun deliverSms(from: String, to: String, text: String) {
        if (to != VIRTUAL_NUMBER) return
        bindings.values.filter { !it.complete && it.mobileNumber == from && it.code in text }.forEach {
            it.complete = true
            bound += it.device
        }
    }

    private fun answer(exchange: HttpExchange) {
        val reply = runCatching {
            val request = JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject
            respond(exchange.requestURI.path.trim('/'), request)
        }.getOrElse { status("DB011", "Bad request") }
        val bytes = Gson().toJson(mapOf("result" to reply)).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun respond(call: String, request: JsonObject): Map<String, String> {
        val encryptionKey = partners[request["key"]?.asString] ?: return status("P001", "Invalid partner key")
        val body = runCatching { decrypt(request["body"].asString, encryptionKey, request["iv"].asString) }
            .getOrElse { return status("DB011", "Request could not be decrypted") }
        val reference = body["partnerReferenceNumber"].asString
        val deviceId = body["deviceId"]?.asString
        return when (call) {
            "gettoken" -> {
                val mobileNumber = body["mobileNumber"].asString
                if (body["simId"].asString.split(",").any { "$deviceId|$it|$mobileNumber" in bound }) {
                    status("00", "Device token generated") + mapOf(
                        "deviceToken" to UUID.randomUUID().toString(),
                        "yppReferenceNumber" to "YPP" + (1 + random.nextInt(999_999_999))
                    )
                } else {
                    status("DB009", "Device is not bound")
                }
            }

            "smsoutward" -> {
                outwardRequests += body
                val mobileNumber = body["requestedMobileNumber"].asString
                val code = "%06d".format(random.nextInt(1_000_000))
                bindings[reference] = Binding("$deviceId|${body["simId"].asString}|$mobileNumber", mobileNumber, code)
                status("00", "Send the SMS") + mapOf(
                    "smsContent" to "UPSWING BIND $code",
                    "virtualMobileNumber" to VIRTUAL_NUMBER,
                    "smsStatusCheckFreq" to "5",
                    "outwardSmsWaitTime" to "60"
                )
            }

            "checkhsms" -> when (bindings[reference]?.complete) {
                true -> status("00", "Mobile registration successful")
                false -> status("P006", "SMS not received yet")
                null -> status("DB011", "Unknown partner reference number")
            }

            else -> status("DB011", "Unknown request")
        }
    }

    private fun decrypt(body: String, encryptionKey: String, iv: String): JsonObject {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(Base64.getDecoder().decode(encryptionKey), "AES"),
            GCMParameterSpec(128, Base64.getMimeDecoder().decode(iv))
        )
        val plain = cipher.doFinal(Base64.getMimeDecoder().decode(body))
        return JsonParser.parseString(String(plain)).asJsonObject
    }

    private fun status(code: String, message: String) =
        mapOf("api_status" to code, "api_status_message" to message)

    companion object {
        const val VIRTUAL_NUMBER = "9220592205"
    }
}

fun main(args: Array<String>) {
    BankServerStandIn().apply { addPartner(args[0], args[1]) }.start()
    println("Bank server stand-in on http://localhost:8089/")
}
