/*
 * Handles taps on the home screen's fun wall. A search tap opens MainActivity's input. A scan tap
 * asks for camera and storage permission, then starts the HMS scanner. Each refusal that stops the
 * scan shows a toast, and the scan result goes back to MainActivity.
 */
package com.misaren.fbrowser.ui

import android.Manifest
import android.os.Build
import android.widget.Toast
import com.huawei.hms.hmsscankit.ScanUtil
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions
import com.misaren.fbrowser.R
import com.misaren.fbrowser.permissions.PermissionRer
import com.misaren.fbrowser.view.funwall.OnFunWallClickListener

class HomeFunWallListener(val activity: MainActivity) : OnFunWallClickListener {
    override fun clickSearch() {
        activity.showInput()
    }

    /**
     * The permission results come back later in the subscribe callback, so the scan starts from
     * there and not from this method. Below KITKAT no permission is requested and only a toast is
     * shown.
     */
    override fun clickScan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val cameraPermission = Manifest.permission.CAMERA
            val storagePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE
            PermissionRer.with(activity)
                .request(
                    cameraPermission,
                    storagePermission
                )
                .subscribe { _, grants, _ ->
                    if (grants.getOrNull(0) == false) {
                        Toast.makeText(
                            activity,
                            activity.getString(R.string.comm_permisson, activity.getString(R.string.camera)),
                            Toast.LENGTH_SHORT
                        ).show()
                        // return@subscribe leaves only the callback, so the storage check and the
                        // scan are both skipped.
                        return@subscribe
                    }
                    // Storage is asked for only up to Android 9 (the manifest's maxSdkVersion), so
                    // from Android 10 on its refusal does not stop the scan.
                    if (grants.getOrNull(1) == false && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        Toast.makeText(
                            activity,
                            activity.getString(R.string.comm_permisson, activity.getString(R.string.storage)),
                            Toast.LENGTH_SHORT
                        ).show()
                        return@subscribe
                    }
                    // The scan is reached only when neither permission is reported as denied. Its
                    // result comes back to MainActivity under REQUEST_CODE_SCAN_ONE.
                    ScanUtil.startScan(
                        activity, MainActivity.REQUEST_CODE_SCAN_ONE,
                        HmsScanAnalyzerOptions.Creator().create()
                    )
                }
        } else {
            // The fallback toast uses a fixed string here, not a string resource like the
            // permission toasts.
            Toast.makeText(activity, "暂不支持扫描", Toast.LENGTH_SHORT).show()
        }
    }
}
