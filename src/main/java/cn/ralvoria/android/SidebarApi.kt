/*
 * Sends JSON POST requests to an HTTPS app API and attaches a bearer token when one is stored. The
 * install UUID and access token are kept in private shared preferences. The device hash is a
 * SHA-256 digest of ANDROID_ID, or of the install id. post runs on the IO dispatcher and, for the
 * feedback path, registers the device before sending.
 */
package cn.ralvoria.android

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log

import java.net.URL
import java.security.MessageDigest
import java.util.UUID

import javax.net.ssl.HttpsURLConnection

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

class SidebarApi(context: Context) {
    private val appContext = context.applicationContext
    private val preferences = context.applicationContext.getSharedPreferences("ralvoria", Context.MODE_PRIVATE)
    /**
     * Created and stored on first use, so later instances read back the same value.
     */
    val installId: String = preferences.getString("installId", null)
        ?: UUID.randomUUID().toString().also { preferences.edit().putString("installId", it).apply() }

    private val deviceHash: String by lazy {
        // Fall back to the install id when ANDROID_ID is missing, blank or the known shared value
        val raw = Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf { it.isNotBlank() && it != "9774d56d682e549c" } ?: installId
        // Only this digest, never the raw id, is sent during registration.
        val digest = MessageDigest.getInstance("SHA-256").digest("ralvoria-android-device-v1:$raw".toByteArray())
        // Each byte is masked to 0..255 and written as two lowercase hex digits, giving a
        // 64-character string.
        digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    fun saveToken(token: String) = preferences.edit().putString("accessToken", token).apply()
    suspend fun registerDevice() = withContext(Dispatchers.IO) {
        request("devices/register", JSONObject()
            .put("installId", installId).put("hardwareHash", deviceHash)
            .put("platform", "android").put("appVersion", "1.0.3")
            .put("osVersion", "Android ${Build.VERSION.RELEASE}")
            .put("deviceName", "${Build.MANUFACTURER} ${Build.MODEL}"))
    }
    suspend fun post(path: String, body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        // Feedback needs the device to be registered first
        if (path == "feedback") registerDevice()
        request(path, body)
    }
    private fun request(path: String, body: JSONObject): JSONObject {
        // The ralvoria.apiBase system property, when set, replaces the default base URL.
        val connection = URL("${System.getProperty("ralvoria.apiBase", "https://api.sidebar-service.example")}/api/v1/app/$path").openConnection() as HttpsURLConnection
        try {
            connection.apply {
                requestMethod = "POST"; connectTimeout = 15000; readTimeout = 15000; doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // The Authorization header is added only after saveToken has stored a token.
                preferences.getString("accessToken", null)?.let { setRequestProperty("Authorization", "Bearer $it") }
            }
            connection.outputStream.use { stream -> stream.write(body.toString().toByteArray()) }
            val code = connection.responseCode
            // Any non-2xx status logs the error body and throws IllegalStateException. A null
            // errorStream gives an empty detail.
            if (code !in 200..299) {
                val detail = connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                Log.w("RalvoriaApi", "$path HTTP $code: $detail")
                error("HTTP $code")
            }
            // A 2xx body that is not a JSON object makes the JSONObject constructor throw.
            return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } finally { connection.disconnect() }
    }
}
