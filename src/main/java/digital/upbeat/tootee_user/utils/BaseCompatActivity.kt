/*
 * Activities that extend this class attach a base context that has first been passed through
 * InventumContextWrapper.wrap with the language stored in PreferencesHelper.
 */
package digital.upbeat.tootee_user.utils

import android.content.Context
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import digital.upbeat.tootee_user.helper.PreferencesHelper

open class BaseCompatActivity : AppCompatActivity() {
    override fun attachBaseContext(newBase: Context) {
        Log.d("appLang",PreferencesHelper(newBase).getAppLang())
        // The wrap has to happen here, before the framework gets the context.
        super.attachBaseContext(InventumContextWrapper.wrap(newBase,PreferencesHelper(newBase).getAppLang()))
    }

}
