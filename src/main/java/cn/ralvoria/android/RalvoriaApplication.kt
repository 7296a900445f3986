/*
 * Records an app_start telemetry event every time the process starts and uploads any queued events
 * in the background. The event is appended to a JSON array kept in SharedPreferences and written
 * to disk before any network call, so it survives a failed upload. The coroutine then registers
 * the device and posts the queue in batches of up to 100, removing a batch only after the reply's
 * accepted plus duplicate count equals its size. A failure at any step retries, with at most three
 * attempts in all.
 */
package cn.ralvoria.android

import android.app.Application
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class RalvoriaApplication : Application() {
    /**
     * SupervisorJob stops one failing child coroutine from cancelling the scope; Dispatchers.IO
     * keeps preference and network work off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        scope.launch {
            val preferences = getSharedPreferences("ralvoria", MODE_PRIVATE)
            val api = SidebarApi(this@RalvoriaApplication)
            // A missing or unparsable stored value starts an empty queue.
            val pending = runCatching {
                JSONArray(preferences.getString("pendingStartEvents", "[]"))
            }.getOrElse { JSONArray() }
            // Produces UTC timestamps with milliseconds and a literal Z suffix.
            val stamp = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            pending.put(JSONObject()
                .put("eventId", UUID.randomUUID().toString())
                .put("installId", api.installId)
                .put("sessionId", UUID.randomUUID().toString())
                .put("eventName", "app_start")
                .put("appVersion", "1.0.3")
                .put("occurredAt", stamp.format(Date()))
                .put("properties", JSONObject().put("platform", "android")))
            // commit() writes synchronously, so the new event is on disk before any upload
            // attempt.
            preferences.edit().putString("pendingStartEvents", pending.toString()).commit()
            // Up to three attempts; queued events stay persisted until the server confirms them.
            repeat(3) { attempt ->
                try {
                    api.registerDevice()
                    // With 250 queued events the loop posts batches of 100, 100 and 50, saving the
                    // shortened queue after each.
                    while (pending.length() > 0) {
                        val batch = JSONArray()
                        repeat(minOf(pending.length(), 100)) { index -> batch.put(pending.getJSONObject(index)) }
                        val reply = api.post("telemetry/events", JSONObject().put("events", batch))
                        // A count mismatch throws, the catch block runs and the unconfirmed batch
                        // stays queued for the next attempt.
                        check(reply.optInt("accepted") + reply.optInt("duplicate") == batch.length())
                        // Batches are always taken from index 0, so removing that many from the
                        // front drops exactly the confirmed events.
                        repeat(batch.length()) { pending.remove(0) }
                        preferences.edit().putString("pendingStartEvents", pending.toString()).commit()
                    }
                    return@launch
                } catch (failure: Exception) {
                    Log.w("RalvoriaTelemetry", "Startup reporting failed; retaining queued events", failure)
                    // Waits 3 seconds after the first failure and 6 after the second; no wait
                    // follows the third.
                    if (attempt < 2) delay(3_000L * (attempt + 1))
                }
            }
        }
    }
}
