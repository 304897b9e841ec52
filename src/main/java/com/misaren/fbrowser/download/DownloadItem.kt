/*
 * Room row for one download, also Parcelable. The primary constructor holds the stored columns.
 * Two @Ignore body fields hold runtime state: the okdownload task and a cached AppInfo. These are
 * neither stored nor parcelled, so they are empty again after loading or unparcelling.
 * appInfo(context) reads the apk at the task's file path and caches the result on success. It
 * returns null when there is no task or file or the file is not a package archive. Nothing is
 * cached in those cases, so a later call tries again.
 */
package com.misaren.fbrowser.download

import android.content.Context
import android.content.pm.PackageManager
import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.liulishuo.okdownload.DownloadTask
import kotlinx.android.parcel.Parcelize

@Parcelize
@Entity(tableName = "download_item")
data class DownloadItem(
    // 主键自增
    @PrimaryKey(autoGenerate = true) var id: Int = 0,
    val url: String,
    val fileName: String,
    var uri: String,
    val mimeType: String?,
    @ColumnInfo(name = "total_length") var totalLength: Long,
    val createTime: Long,
) : Parcelable {


    @Ignore
    var appInfo:AppInfo? = null

    @Ignore
    var task: DownloadTask? = null

    fun appInfo(context: Context):AppInfo? {
        if(appInfo != null){
            return appInfo
        }
        val filePath = task?.file?.path ?: return null
        val apkInfo =  context.packageManager.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES)

        if(apkInfo != null){
            // 指向 apk 文件路径，以便从中读取标签和图标
            apkInfo.applicationInfo.sourceDir = filePath
            apkInfo.applicationInfo.publicSourceDir = filePath
            val label = apkInfo.applicationInfo.loadLabel(context.packageManager)
            val packageName = apkInfo.applicationInfo.packageName
            val versionName = apkInfo.versionName

            val appInfo = AppInfo(label = label, packageName = packageName, versionName = versionName, installed = false, icon = null)

            try {
                // installed becomes true when a package with the same name is on the device,
                // whatever its version. NameNotFoundException leaves it false.
                val pkInfo = context.packageManager.getPackageInfo(appInfo.packageName, 0)
                appInfo.installed = pkInfo != null
            }catch (e: PackageManager.NameNotFoundException){
            }

            try {
                // If loading fails, icon stays null and the rest of the info is still returned.
                appInfo.icon = apkInfo.applicationInfo.loadIcon(context.packageManager)
            }catch (e: Exception){
                e.printStackTrace()
            }
            this.appInfo = appInfo
            return this.appInfo
        }
        return null

    }
}
