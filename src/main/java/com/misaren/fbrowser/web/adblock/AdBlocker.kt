/*
 * Keeps an in-memory set of ad host names and reports whether a URL's host is in it. loadHosts
 * rebuilds the set from the downloaded file saved in preferences, or from the bundled hosts.txt
 * asset when no path is saved or the file is gone. refreshNewVersion fetches a newer list when the
 * server has one, then reloads.
 */
package com.misaren.fbrowser.web.adblock

import com.misaren.fbrowser.data.remote.Retrofiter
import com.misaren.fbrowser.download.DownloadManager
import com.misaren.fbrowser.utils.ContextHolder
import com.misaren.fbrowser.utils.NetworkUtils
import com.misaren.fbrowser.utils.Utils
import com.misaren.fbrowser.web.SharedPreferenceBrowserStorage

import java.io.File
import java.io.FileInputStream

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class AdBlocker private constructor() {

    /**
     * Stays false until a load completes, so isAd answers false during a reload and after a failed
     * file read.
     */
    private var initialed = false
    private val hosts = HashSet<String>()

    companion object {
        val INSTANCE by lazy { AdBlocker() }
    }

    @Synchronized
    internal fun loadHosts() {
        initialed = false
        hosts.clear()
        val hostsPath = SharedPreferenceBrowserStorage.getInstance().adHostsPath
        if (hostsPath != null) {
            val file = File(hostsPath)
            if (file.exists()) {
                // If reading fails midway, the set keeps the lines read so far but stays unused;
                // the asset is not loaded as a fallback here.
                try {
                    FileInputStream(file).bufferedReader().forEachLine {
                        hosts.add(it)
                    }
                    initialed = true
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                loadAssets()
            }
        } else {
            loadAssets()
        }
    }

    private fun loadAssets() {
        val assetInputStream = ContextHolder.context.assets.open("hosts.txt")
        assetInputStream.bufferedReader().forEachLine {
            hosts.add(it)
        }
        initialed = true
    }

    fun isAd(url: String): Boolean {
        if (!initialed) {
            return false
        }
        val host = Utils.getHost(url)
        // Exact match of the extracted host against whole lines, so a subdomain matches only if it
        // is listed itself.
        if (hosts.contains(host)) {
            return true
        }
        return false
    }

    fun refreshNewVersion() {
        if (!NetworkUtils.isConnected()) {
            loadHosts()
            return
        }
        GlobalScope.launch {
            try {
                val result = Retrofiter.api.getAdHosts(1)
                // Downloads only when the server's version is higher, e.g. stored 3 and server 4;
                // with server 3 the current file is just reloaded.
                if (result.data != null && SharedPreferenceBrowserStorage.getInstance().adHostsVersion < result.data!!.version) {
                    DownloadManager.instance.downloadInternalFile(
                        result.data!!.url,
                        "hosts.text"
                    ) {
                        // Path and version are saved before reloading so loadHosts reads the new
                        // file; a null file path makes it fall back to the asset.
                        SharedPreferenceBrowserStorage.getInstance().adHostsPath = it.file?.path
                        SharedPreferenceBrowserStorage.getInstance().adHostsVersion =
                            result.data!!.version
                        loadHosts()
                    }
                } else {
                    loadHosts()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }
}
