/*
 * A mutable record for one app. Only its id is fixed at construction, and every other field is set
 * through setters after the object is built. MainActivity fills appId, appName, dataVer and
 * insOrDel from the bundled JSON and leaves the remaining fields unset.
 */
package com.devs.chineseappfinder.dto;

import android.graphics.drawable.Drawable;

public class AppInfo {

    /**
     * Set only by the constructor. The JSON loader and the tests always pass 0.
     */
    private final int id;
    private String appId;
    private String appName;
    private int dataVer;
    /**
     * Boxed so it can be null. The tests show that an entry with null here is not stored.
     */
    private Integer insOrDel; // 1 = insert, 0 = delete
    private String versionName;
    private int versionCode;
    private Drawable icon;
    private String size;

    public AppInfo(int id) {
        this.id = id;
    }

    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }

    public String getAppName() { return appName; }
    public void setAppName(String appName) { this.appName = appName; }

    public int getDataVer() { return dataVer; }
    public void setDataVer(int dataVer) { this.dataVer = dataVer; }

    public Integer getInsOrDel() { return insOrDel; }
    public void setInsOrDel(Integer insOrDel) { this.insOrDel = insOrDel; }

    public String getVersionName() { return versionName; }
    public void setVersionName(String versionName) { this.versionName = versionName; }

    public int getVersionCode() { return versionCode; }
    public void setVersionCode(int versionCode) { this.versionCode = versionCode; }

    public Drawable getIcon() { return icon; }
    public void setIcon(Drawable icon) { this.icon = icon; }

    public String getSize() { return size; }
    public void setSize(String size) { this.size = size; }
}
