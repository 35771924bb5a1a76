/*
 * Keeps the first-run flag, token, language, login flag and signed-in user in the private
 * SharedPreferences file "tootee_user". Each setter writes one key through a shared editor with
 * apply(), which updates memory at once and writes to disk asynchronously. Each getter returns a
 * default when its key is absent.
 */
package digital.upbeat.tootee_user.helper

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import digital.upbeat.tootee_user.model_classes.LogIn.User

class PreferencesHelper(mContext: Context) {
    private val PREF_NAME = "tootee_user"
    private val pref: SharedPreferences = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    private val pref_editor: SharedPreferences.Editor = pref.edit()

    fun setInitialTime(initialTime: Boolean) {
        pref_editor.putBoolean("initialTime", initialTime).apply()
    }

    /**
     * Defaults to true, so a fresh install reads as the first run until setInitialTime(false) is
     * stored.
     */
    fun getInitialTime(): Boolean {
        return pref.getBoolean("initialTime", true)
    }

    fun setToken(token: String) {
        pref_editor.putString("token", token).apply()
    }

    fun getToken(): String {
        return pref.getString("token", "").toString()
    }

    fun setAppLang(appLang: String) {
        pref_editor.putString("appLang", appLang).apply()
    }

    fun getAppLang(): String {
        return pref.getString("appLang", "en").toString()
    }

    fun setUserLogIn(value: Boolean) {
        pref_editor.putBoolean("IsUserLogIn", value).apply()
    }

    fun isUserLogIn(): Boolean {
        return pref.getBoolean("IsUserLogIn", false)
    }

    fun setLogInUser(user: User) {
        val json = Gson().toJson(user)
        pref_editor.putString("User", json).apply()
    }

    /**
     * An absent entry reads as "" and yields a default User() instead of null. Otherwise Gson
     * rebuilds the object from the JSON stored by setLogInUser.
     */
    fun getLogInUser(): User {
        val json = pref.getString("User", "")
        return if (json == "") {
            User()
        } else Gson().fromJson(json, User::class.java)
    }
}
