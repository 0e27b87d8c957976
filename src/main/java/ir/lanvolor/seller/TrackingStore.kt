/*
 * Keeps two JSON objects, runtime state and config, as strings in one encrypted SharedPreferences
 * file that is opened lazily on first use and then cached. Every access is synchronized on the
 * object, so a change is a read-modify-commit that no other call here can interleave.
 */
package ir.lanvolor.seller

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.json.JSONObject

object TrackingStore {
    private var prefs: SharedPreferences? = null
    @Synchronized fun read(c: Context): JSONObject {
        val p = prefs ?: EncryptedSharedPreferences.create(
            c.applicationContext,
            "work_shift_tracking",
            MasterKey.Builder(c.applicationContext).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        ).also { prefs = it }
        // A missing key yields an empty object, so callers get their defaults through optString
        // and optBoolean.
        return JSONObject(p.getString("state", "{}")!!)
    }
    @Synchronized fun change(c: Context, update: (JSONObject) -> Unit): JSONObject {
        val json = read(c).also(update)
        // prefs is non-null here because read has just set it. commit writes synchronously, and a
        // failed write throws IllegalStateException rather than returning the unsaved JSON.
        check(prefs!!.edit().putString("state", json.toString()).commit()) { "ذخیره موقعیت انجام نشد" }
        return json
    }

    @Synchronized fun config(c: Context): JSONObject {
        val p = prefs ?: EncryptedSharedPreferences.create(
            c.applicationContext,
            "work_shift_tracking",
            MasterKey.Builder(c.applicationContext).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        ).also { prefs = it }
        return JSONObject(p.getString("config", "{}")!!)
    }

    @Synchronized fun configure(c: Context, update: (JSONObject) -> Unit): JSONObject {
        val json = config(c).also(update)
        check(prefs!!.edit().putString("config", json.toString()).commit())
        return json
    }
}
