/*
 * Robolectric tests that drive MainActivity through its real views. They install fake packages
 * through the shadow package manager and start scans by tapping or long-pressing the scanner view.
 * Background work goes to a paused AsyncTask executor, so each scan must be drained: the executor
 * first, then the main looper that receives posted results. Assertions read the title and the
 * RecyclerView rows. Some tests reach the database directly to check the insert-or-delete rules
 * and the sync that runs once per update period.
 */
package com.devs.chineseappfinder

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper.getMainLooper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.devs.chineseappfinder.dto.AppInfo
import com.devs.chineseappfinder.local.DataBaseHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.util.concurrent.PausedExecutorService
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val executor = PausedExecutorService()
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        // The executor must be overridden before the activity is built, so that any task started
        // during creation queues here and runs only on runAll.
        ShadowPausedAsyncTask.overrideExecutor(executor)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        // Runs work posted during setup, such as the fragment commit.
        shadowOf(getMainLooper()).idle()
    }

    private fun install(packageName: String, label: String, flags: Int = 0, apkBytes: Int = 0) {
        // A real temp file backs sourceDir, so its length equals apkBytes. For example, 2 *
        // 1048576 bytes is later shown as "2 MB".
        val apk = File.createTempFile(packageName, ".apk")
        apk.writeBytes(ByteArray(apkBytes))
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply {
                this.packageName = packageName
                nonLocalizedLabel = label
                this.flags = flags
                sourceDir = apk.path
                publicSourceDir = apk.path
            }
        })
    }

    private fun scan(longPress: Boolean) {
        val scanner = activity.findViewById<TextView>(R.id.tv_scaner)
        // A tap lists installed non-system apps. A long press lists only the apps that match the
        // bundled list.
        if (longPress) scanner.performLongClick() else scanner.performClick()
        finishScan()
    }

    private fun finishScan() {
        // Background work must run before the looper idles, because results are posted to the main
        // thread. Reversing the order would leave them undelivered.
        executor.runAll()
        shadowOf(getMainLooper()).idle()
    }

    private fun title() = activity.findViewById<TextView>(R.id.tv_title).text.toString()

    private fun rows(): List<View> {
        val rv = activity.findViewById<RecyclerView>(R.id.rv_apps)
        // A forced 1080x1920 pass makes the list bind its view holders. A row outside that area
        // would be null, and !! would then throw.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        return (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun names() = rows().map { it.findViewById<TextView>(R.id.tv_name).text.toString() }

    @Test
    fun startShowsHomeWithItsToolbarAsActionBar() {
        // The title is set through the action bar and then read from the Toolbar, which proves the
        // Toolbar is the action bar.
        activity.supportActionBar!!.title = "Home"
        assertEquals("Home", activity.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tv_scaner).visibility)
    }

    @Test
    fun tapListsNonSystemAppsSortedByName() {
        install("com.example.zeta", "Zeta", apkBytes = 2 * 1048576)
        install("com.example.alpha", "Alpha")
        install("com.example.system", "System", flags = ApplicationInfo.FLAG_SYSTEM)
        // The expected count comes from the package manager itself, so packages already present
        // before this test are counted too. Only the system-flagged package is excluded.
        val count = activity.packageManager.getInstalledPackages(0)
                .count { it.applicationInfo!!.flags and ApplicationInfo.FLAG_SYSTEM == 0 }

        scan(longPress = false)

        assertEquals("$count apps are in your phone", title())
        // Comparing the list with its sorted copy proves the rows are ordered by name.
        assertEquals(names().sorted(), names())
        assertTrue(names().containsAll(listOf("Alpha", "Zeta")))
        assertFalse(names().contains("System"))
        val zeta = rows().first { it.findViewById<TextView>(R.id.tv_name).text == "Zeta" }
        // Zeta's temp file is 2 * 1048576 bytes, which is shown as "2 MB".
        assertEquals("2 MB", zeta.findViewById<TextView>(R.id.tv_size).text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.pb).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tv_scaner).visibility)
    }

    @Test
    fun longPressFindsOnlyInstalledAppsOfTheChineseList() {
        install("com.example.alpha", "Alpha")
        scan(longPress = true)
        // With no listed package installed, the title switches to the empty message and no rows
        // remain.
        assertEquals("No chinese app found in your phone.", title())
        assertEquals(emptyList<String>(), names())

        // This package is in the bundled list, so the next long press shows exactly one match.
        install("com.zhiliaoapp.musically", "TikTok")
        scan(longPress = true)
        assertEquals("1 Chinese apps found in your phone", title())
        assertEquals(listOf("TikTok"), names())
    }

    @Test
    fun startFillsTheChineseAppTableOnceADay() {
        // setUp's onCreate already ran the sync, so the table holds entries from the asset.
        val db = DataBaseHelper.getInstance(activity)!!
        val ids = db.getAllApps().map { it.appId }
        assertTrue(ids.containsAll(listOf("com.zhiliaoapp.musically", "com.tencent.mm", "com.intsig.camscanner")))

        db.insertOrIgnoreOrDelete(listOf(AppInfo(0).apply { appId = "com.tencent.mm"; insOrDel = 0 }))
        // The update time was just recorded, so this second start skips the sync and the deleted
        // row stays gone.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertFalse(db.getAllApps().any { it.appId == "com.tencent.mm" })
    }

    @Test
    fun insertOrIgnoreOrDeleteFollowsInsOrDel() {
        val db = DataBaseHelper.getInstance(activity)!!
        fun app(id: String, name: String, insOrDel: Int?) =
                AppInfo(0).apply { appId = id; appName = name; this.insOrDel = insOrDel }

        // For a duplicate appId, the first name is kept and the repeat is ignored. A null insOrDel
        // stores nothing.
        db.insertOrIgnoreOrDelete(listOf(app("a.b", "First", 1), app("a.b", "Repeat", 1), app("c.d", "None", null)))
        assertEquals(listOf("First"), db.getAllApps().filter { it.appId == "a.b" }.map { it.appName })
        assertFalse(db.getAllApps().any { it.appId == "c.d" })

        // insOrDel 0 removes the existing row.
        db.insertOrIgnoreOrDelete(listOf(app("a.b", "First", 0)))
        assertFalse(db.getAllApps().any { it.appId == "a.b" })
    }

    @Test
    fun rowTapOpensTheAppSettings() {
        install("com.example.alpha", "Alpha")
        scan(longPress = false)
        rows()[names().indexOf("Alpha")].performClick()

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals("package:com.example.alpha", intent.dataString)
    }

    @Test
    fun deleteStartsUninstallAndRescansInTheSameModeOnResume() {
        // Registers an activity that answers the uninstall intent for this package, so the intent
        // resolves inside the test.
        shadowOf(activity.packageManager).addResolveInfoForIntent(
                Intent(Intent.ACTION_UNINSTALL_PACKAGE, Uri.fromParts("package", "com.tencent.mm", null)),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "android"; name = "Uninstaller" } })
        install("com.tencent.mm", "WeChat")
        scan(longPress = true)
        rows()[0].findViewById<View>(R.id.btn_delete).performClick()

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, intent.action)
        assertEquals("package:com.tencent.mm", intent.dataString)

        // Simulates a finished uninstall. Resume then advances the clock by 1.5 s so a delayed
        // rescan can fire, and finishScan drains it. The empty long-press message proves the
        // rescan kept long-press mode.
        shadowOf(activity.packageManager).deletePackage("com.tencent.mm")
        controller.pause().resume()
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500))
        finishScan()
        assertEquals("No chinese app found in your phone.", title())
    }

    @Test
    fun leavingBeforeTheRescanAfterDeleteDoesNotCrash() {
        install("com.example.alpha", "Alpha")
        scan(longPress = false)
        rows()[0].findViewById<View>(R.id.btn_delete).performClick()

        // The activity is destroyed before the delayed rescan can run. The test passes as long as
        // advancing time and draining raise nothing.
        controller.pause().resume().pause().stop().destroy()
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500))
        finishScan()
    }

    @Test
    fun aboutMenuOpensTheAboutScreenAndBackReturnsHome() {
        // The options menu already exists because setup created it.
        val about = shadowOf(activity).optionsMenu.findItem(R.id.action_about)
        assertTrue(about.isVisible)

        shadowOf(activity).clickMenuItem(R.id.action_about)
        shadowOf(getMainLooper()).idle()
        assertEquals("This is slideshow Fragment", activity.findViewById<TextView>(R.id.text_about).text.toString())

        // Back pops the entry added by the about menu, which brings the home screen with its
        // scanner view back.
        activity.onBackPressedDispatcher.onBackPressed()
        shadowOf(getMainLooper()).idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tv_scaner).visibility)
    }
}
