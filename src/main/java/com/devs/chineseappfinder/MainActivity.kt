/*
 * Starts the app: it syncs the bundled app list into the local database when AppSession says an
 * update is due, then shows the home screen. On each such start, readChApps parses the asset into
 * AppInfo records and DataBaseHelper.insertOrIgnoreOrDelete applies them. setUpdateTime is then
 * called, so a later start inside the same period skips the sync. The options menu's about item
 * swaps the container to AboutFragment on the back stack, and Back returns to home.
 */
package com.devs.chineseappfinder

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.devs.chineseappfinder.dto.AppInfo
import com.devs.chineseappfinder.local.DataBaseHelper
import com.devs.chineseappfinder.ui.about.AboutFragment
import com.devs.chineseappfinder.ui.home.HomeFragment
import com.devs.chineseappfinder.utils.AppSession
import org.json.JSONArray

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val appSession = AppSession.getInstance(this)
        if (appSession != null && appSession.isUpdateTime()) {
            DataBaseHelper.getInstance(this)?.insertOrIgnoreOrDelete(readChApps())
            appSession.setUpdateTime()
        }
        // This runs only on first creation. After a configuration change the fragment manager
        // restores the existing fragment, and replacing it here would discard that state.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.container, HomeFragment()).commit()
        }
    }

    // The list of Chinese apps shipped in assets/ch_apps.json
    private fun readChApps(): List<AppInfo> {
        // The whole asset is read as one string, and use closes the reader. If the file is
        // malformed, JSONArray throws and onCreate fails.
        val json = JSONArray(assets.open(CH_APPS_FILE).bufferedReader().use { it.readText() })
        return (0 until json.length()).map { i ->
            val item = json.getJSONObject(i)
            // Every record gets id 0, and each entry must have all four keys or getString/getInt
            // throws. For example, {"appId":"a.b","appName":"X","dataVer":2,"insOrDel":0} becomes
            // an AppInfo that marks a.b for deletion.
            AppInfo(0).apply {
                appId = item.getString("appId")
                appName = item.getString("appName")
                dataVer = item.getInt("dataVer")
                insOrDel = item.getInt("insOrDel")
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_about) {
            // addToBackStack lets Back pop this transaction and bring HomeFragment back.
            supportFragmentManager.beginTransaction().replace(R.id.container, AboutFragment())
                    .addToBackStack(null).commit()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        private const val CH_APPS_FILE = "ch_apps.json"
    }
}
