/*
 * Shows a list of AppInfo entries in a RecyclerView, with a name, size, icon and delete button on
 * each row. Tapping a row passes its entry to the listener lambda. Tapping delete first reports
 * the position to onItemClickListener, then asks the system to uninstall that package when a
 * context is present and some activity can handle the request.
 */
package com.devs.chineseappfinder.ui.home

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.devs.chineseappfinder.R
import com.devs.chineseappfinder.dto.AppInfo

class AppAdapter(
    private val context: Context?,
    private val appInfos: List<AppInfo>,
    private val onItemClickListener: OnItemClickListener,
    private val listener: (AppInfo) -> Unit
) :
    RecyclerView.Adapter<AppAdapter.MyViewHolder>() {

    private val viewPool = RecyclerView.RecycledViewPool()

    interface OnItemClickListener {
        fun onDeleteClick(position: Int)
    }

    class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var appsName: TextView = view.findViewById(R.id.tv_name)
        var size: TextView = view.findViewById(R.id.tv_size)
        var img: ImageView = view.findViewById(R.id.iv_icon)
        var delete: ImageView = view.findViewById(R.id.btn_delete)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): MyViewHolder {
        val view: View = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_app_info,
            viewGroup, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: MyViewHolder, position: Int) {
        val appInfo = getItem(position)
        // Handlers are set on every bind, so a recycled row view replaces its old handlers and
        // acts on the entry now bound to it.
        viewHolder.itemView.setOnClickListener {
            appInfo?.let { listener.invoke(it) }
        }

        viewHolder.appsName.text = appInfo!!.appName
        viewHolder.size.text = appInfo.size
        viewHolder.img.setImageDrawable(appInfo.icon)

        viewHolder.delete.setOnClickListener {
            onItemClickListener.onDeleteClick(position)

            // The app id is used as the package name in the uninstall URI, so it has to name the
            // installed package for the request to target it.
            val packageURI: Uri = Uri.fromParts("package", appInfo.appId, null)
            val uninstallIntent = Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageURI)
            context?.run {
                // The uninstall screen opens only when some activity resolves the intent, so
                // without one the tap just reports the delete.
                if (uninstallIntent.resolveActivity(packageManager) != null) {
                    startActivity(uninstallIntent)
                }
            }
        }
    }

    /**
     * Indexes the list directly, so a position outside 0 until size throws instead of returning
     * null.
     */
    fun getItem(position: Int): AppInfo? {
        return appInfos[position]
    }

    override fun getItemCount(): Int {
        return appInfos.size
    }

}
