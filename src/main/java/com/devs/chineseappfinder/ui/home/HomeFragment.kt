/*
 * Lists the installed non-system apps, or only those that the database helper's getCHApps returns,
 * in a RecyclerView. Tapping the scan label runs a task that lists every such app, and a long
 * press runs the filtered scan. Each task takes its widgets from the fragment's view, shows a
 * progress bar, reads package data off the main thread, then fills the title and list. When the
 * adapter reports a delete click, a shared flag makes the next onResume rerun the last chosen scan
 * after a delay, without the progress bar.
 */
package com.devs.chineseappfinder.ui.home

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.devs.chineseappfinder.MainActivity
import com.devs.chineseappfinder.R
import com.devs.chineseappfinder.dto.AppInfo
import com.devs.chineseappfinder.local.DataBaseHelper
import java.io.File
import java.lang.ref.WeakReference

class HomeFragment : Fragment() {

    /**
     * Set in onViewCreated so that onResume can start a rescan on the same view.
     */
    private var mView: View? = null
    /**
     * The last chosen mode: true lists every non-system app and false lists the filtered ones.
     * onResume rescans reuse it.
     */
    private var findAll = true

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Rescans only after a delete click. The task starts 1500 ms later, without the loader.
        if (isDeleteClick) {
            Handler().postDelayed({
                mView?.let {
                    context?.let { c -> MyAsyncTask(c, it, false, findAll).execute() }
                }
            }, 1500)
        }
        // Cleared on every resume, so one delete click causes at most one rescan.
        isDeleteClick = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mView = view
        setHasOptionsMenu(true)
        (requireActivity() as MainActivity).setSupportActionBar(
                requireView().findViewById<Toolbar>(
                        R.id.toolbar
                )
        )
        requireView().findViewById<TextView>(R.id.tv_scaner).setOnClickListener {
            findAll = true
            MyAsyncTask(requireContext(), view, true, findAll).execute()
        }
        // Returning true consumes the long press, so the tap listener does not also run.
        requireView().findViewById<TextView>(R.id.tv_scaner).setOnLongClickListener {
            findAll = false
            MyAsyncTask(requireContext(), view, true, findAll).execute()
            true
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        menu.findItem(R.id.action_about).isVisible = true
    }

    companion object {

        private var TAG = "HomeFragment"
        /**
         * Lives in the companion, so the same value is shared by every fragment instance and task.
         * It is set by onDeleteClick and read and cleared in onResume.
         */
        private var isDeleteClick = false

        /**
         * The widgets are looked up from v when the task is built, so v must already contain
         * rv_apps, tv_title, tv_scaner and pb.
         */
        class MyAsyncTask(context: Context, v: View, val withLoader: Boolean, val findAll: Boolean) :
                AsyncTask<Void, Void, List<AppInfo>>(), AppAdapter.OnItemClickListener {

            /**
             * A weak reference lets the context be collected while the task runs. Each step checks
             * it before doing any work.
             */
            private val activityReference: WeakReference<Context>

            private val rv: RecyclerView
            private val tv: TextView
            private val tvScanner: TextView
            private val pb: ProgressBar

            private var dataBaseHelper: DataBaseHelper? = null
            private var resp: String? = null

            init {
                activityReference = WeakReference(context)
                rv = v.findViewById(R.id.rv_apps)
                tv = v.findViewById(R.id.tv_title)
                tvScanner = v.findViewById(R.id.tv_scaner)
                pb = v.findViewById(R.id.pb)
            }

            override fun onPreExecute() {
                val context = activityReference.get() ?: return
                // The helper is fetched on the main thread before doInBackground needs it for the
                // filtered scan.
                dataBaseHelper = DataBaseHelper.getInstance(context)
                if (withLoader) {
                    pb.visibility = View.VISIBLE
                    tvScanner.visibility = View.GONE
                }
            }

            /**
             * Returns an empty list if the context has already been collected.
             */
            override fun doInBackground(vararg params: Void): List<AppInfo> {
                val activity = activityReference.get()

                if (activity != null) {
                    return if (findAll) {
                        getInstalledApps(activity)
                    } else {
                        dataBaseHelper!!.getCHApps(getInstalledApps(activity))
                    }
                }
                return ArrayList()
            }

            override fun onPostExecute(result: List<AppInfo>) {
                Log.i(TAG, "==result ${result.size}")
                if (withLoader) {
                    pb.visibility = View.GONE
                    tvScanner.visibility = View.VISIBLE
                }
                // An empty result in full mode leaves the title and list unchanged. An empty
                // result in filtered mode shows a message and binds an empty list, which clears
                // the old rows.
                if (!result.isEmpty()) {
                    tv.visibility = View.VISIBLE
                    tv.text =
                            if (findAll) "${result.size} apps are in your phone"
                            else "${result.size} Chinese apps found in your phone"
                    // Non-empty results are sorted by display name before binding.
                    setDataInRV(result.sortedBy { it.appName.toString() })
                } else if (!findAll) {
                    tv.visibility = View.VISIBLE
                    tv.text = "No chinese app found in your phone."
                    setDataInRV(result)
                }

            }

            private fun setDataInRV(list: List<AppInfo>) {

                // Passing this as the listener sends delete clicks to onDeleteClick. The row click
                // opens that app's settings page and does nothing when appId is null.
                val adapter = AppAdapter(activityReference.get(), list, this) {
                    it.appId?.let { appId ->
                        openAppSettings(appId)
                    }
                }
                rv.layoutManager = LinearLayoutManager(activityReference.get())
                rv.itemAnimator = DefaultItemAnimator()
                rv.adapter = adapter

            }

            private fun openAppSettings(appid: String) {
                val context = activityReference.get()
                if (context != null) {
                    val intent = Intent()
                    intent.action = android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    // Builds a "package:" URI from the package name, the data form that the app
                    // details settings screen reads.
                    val uri = Uri.fromParts("package", appid, null)
                    intent.data = uri
                    context.startActivity(intent)
                }
            }

            private fun getInstalledApps(activity: Context): List<AppInfo> {
                val appList = ArrayList<AppInfo>()
                // Flags of 0 request only the basic package fields.
                val packages = activity.packageManager.getInstalledPackages(0)

                packages.forEach {
                    if (!isSystemPackage(it)) {
                        val appInfo = AppInfo(0)
                        appInfo.appName = it.applicationInfo.loadLabel(activity.packageManager).toString()
                        appInfo.appId = it.packageName
                        appInfo.versionName = it.versionName
                        appInfo.versionCode = it.versionCode
                        appInfo.icon = it.applicationInfo.loadIcon(activity.packageManager)
                        // APK size in whole megabytes
                        appInfo.size = (File(it.applicationInfo.publicSourceDir).length() / 1048576).toString() + " MB"
                        appList.add(appInfo)
                    }
                }
                return appList
            }

            private fun isSystemPackage(pkgInfo: PackageInfo): Boolean {
                // Any package whose FLAG_SYSTEM bit is set counts as a system package and is left
                // out of the list.
                return pkgInfo.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0
            }

            override fun onDeleteClick(position: Int) {
                // This only marks the click. The list is rebuilt on the fragment's next onResume.
                isDeleteClick = true
            }
        }
    }
}
