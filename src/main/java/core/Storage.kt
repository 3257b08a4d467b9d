/*
 * Saves and reads strings in the app's default shared preferences, writing each save to disk right
 * away.
 */
package core

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

class Storage(
    val context: Context
){
    val pref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    val edit: SharedPreferences.Editor = pref.edit()

    fun save(key : String, value : String){
        edit.putString(key, value)
        // Commit writes synchronously, so save blocks until the value is stored.
        edit.commit()
    }

    fun load(key : String) : String?{
        return pref.getString(key, null)
    }


}
