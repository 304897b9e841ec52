/*
 * Shows a 48dp tip pinned to the bottom of the web view's parent while the web view holds sniffed
 * video info, and removes the tip when that info is null. The tip's buttons copy, download or play
 * the sniffed video, or list every sniffed url. Each button reads webView.sniffVideoInfoData when
 * clicked, so it acts on the latest sniffed video rather than the one present when the tip was
 * built. Downloads from the tip and from the list both go through one private helper that joins a
 * name with the url's extension. Two separate checks sort http urls into video or audio by file
 * extension.
 */
package com.misaren.fbrowser.web.sniffer

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.florent37.application.provider.ActivityProvider
import com.github.nukc.recycleradapter.dsl.ProviderDsl
import com.github.nukc.recycleradapter.dsl.setup
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.misaren.fbrowser.R
import com.misaren.fbrowser.download.DownloadHelper
import com.misaren.fbrowser.extension.dp
import com.misaren.fbrowser.utils.Utils
import com.misaren.fbrowser.web.FckWebView
import com.misaren.fbrowser.web.dialog.OpenFileBottomSheetDialog
import java.io.File
import java.net.URI

object SniffHelper {
    fun setupVideoTipView(webView: FckWebView) {
        // With no sniffed video, any tip already in the parent is taken away and nothing new is
        // added.
        if (webView.sniffVideoInfoData == null) {
            val parent = webView.parent
            if (parent is ViewGroup) {
                val sniffVideoTip = parent.findViewById<View>(R.id.sniff_video)
                if (sniffVideoTip != null) {
                    parent.removeView(sniffVideoTip)
                }
            }
            return
        }
        val parent = webView.parent
        if (parent !is ViewGroup) {
            return
        }
        // A parent holds only one tip, so a repeated call keeps the shown tip and its listeners.
        if (parent.findViewById<View>(R.id.sniff_video) != null) {
            return
        }
        val sniffVideoTip = View.inflate(parent.context, R.layout.view_sniff_video_menu, null)
        sniffVideoTip.id = R.id.sniff_video
        // The tip is inflated without a root, so its full-width, 48dp-high, bottom-gravity params
        // are set here.
        var params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            48f.dp.toInt()
        )
        params.gravity = Gravity.BOTTOM
        // The add is posted to the parent's queue, so the listeners set below are in place before
        // the tip is attached.
        parent.post {
            // A second call before this runs found no tip yet: only one is added.
            if (parent.findViewById<View>(R.id.sniff_video) == null) parent.addView(sniffVideoTip, params)
        }
        sniffVideoTip.findViewById<View>(R.id.close).setOnClickListener {
            parent.removeView(sniffVideoTip)
        }
        sniffVideoTip.findViewById<View>(R.id.ivCopy).setOnClickListener {
            Utils.copyText(it.context, webView.sniffVideoInfoData?.src)
        }
        sniffVideoTip.findViewById<View>(R.id.download).setOnClickListener {
            // A download starts only when there is both a current activity and sniffed video info;
            // the activity is cast to FragmentActivity.
            ActivityProvider.getCurrentActivity()?.let { activity ->
                webView.sniffVideoInfoData?.let {
                    download(activity as FragmentActivity, webView.title, it.src)
                }
            }
        }
        sniffVideoTip.findViewById<View>(R.id.play).setOnClickListener { v ->
            webView.sniffVideoInfoData?.let {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.setDataAndType(Uri.parse(it.src), "video/*")
                try {
                    v.context.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                    Toast.makeText(v.context, R.string.no_application_found_to_open, Toast.LENGTH_SHORT).show()
                }
            }
        }
        sniffVideoTip.findViewById<View>(R.id.iv_view_list).setOnClickListener {
            showAllSniffVideos(it.context, webView.sniffVideoList)
        }
    }

    private fun download(activity: FragmentActivity, title: String?, url: String) {
        var name = title
        var ext = ""
        try {
            val file = File(URI(url).path)
            if (name != null && name.startsWith("http")) {
                name = file.nameWithoutExtension
            }

            ext = file.extension
        } catch (e: Exception) {
            e.printStackTrace()
        }

        DownloadHelper.download(
            activity,
            url,
            // Without a title the download names the file from the url.
            if (name == null) null else if (ext.isEmpty()) name else "$name.$ext",
            null,
            "video/*"
        )
    }

    fun isVideoUrl(url: String?): Boolean {
        if (url.isNullOrEmpty() || !url.startsWith("http")) {
            return false
        }
        return isEndWithExt(url, ".mp4") ||
                isEndWithExt(url, ".flv") ||
                isEndWithExt(url, ".m3u8")|| isEndWithExt(url,"m3u8") ||
                isEndWithExt(url, ".3gp") ||
                isEndWithExt(url, ".rmvb") ||
                isEndWithExt(url, ".mov");

    }

    fun isAudioUrl(url: String?): Boolean {
        if (url.isNullOrEmpty() || !url.startsWith("http")) {
            return false
        }
        return isEndWithExt(url, ".aac") ||
                isEndWithExt(url, ".mp3") ||
                isEndWithExt(url, ".m4a") ||
                isEndWithExt(url, ".wma") ||
                isEndWithExt(url, ".ogg") ||
                isEndWithExt(url, ".flac");

    }


    // The extension either ends the url or is directly followed by a query string
    fun isEndWithExt(url: String, ext: String): Boolean {
        return url.endsWith(ext) ||
                url.indexOf("$ext?") > 0
    }

    private fun showAllSniffVideos(
        context: Context,
        urls: List<String>
    ) {
        val dialog =
            BottomSheetDialog(context, R.style.Widget_AppTheme_BottomSheet)
        val view =
            View.inflate(context, R.layout.dialog_bottom_all_sniff_videos, null)
        view.findViewById<Button>(R.id.btn_close).setOnClickListener { dialog.cancel() }
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        // Each row is bound to one url string; refresh(urls) below supplies the rows.
        recyclerView.setup(LinearLayoutManager(context)) {
            ProviderDsl(String::class.java).run {
                // These listeners are set once per holder and read data at click time, so a reused
                // holder acts on the row it is showing.
                res(R.layout.item_dialog_bottom_sniff_video) {

                    //如果需要在Holder构造时初始化一些变量、View等
                    //可在这里进行初始化


                    containerView.findViewById<ImageView>(R.id.iv_play).setOnClickListener {
                        OpenFileBottomSheetDialog.openM3U8(
                            it.context,
                            data
                        )
                    }

                    containerView.findViewById<ImageView>(R.id.iv_copy).setOnClickListener {
                        Utils.copyText(it.context, data)
                    }

                    containerView.findViewById<ImageView>(R.id.iv_download)
                        .setOnClickListener {
                            ActivityProvider.getCurrentActivity()?.let { activity ->
                                var fileName: String = containerView.findViewById<TextView>(R.id.tv_url).text.toString()
                                val offset = fileName.lastIndexOf(".")
                                if (offset > 0) {
                                    fileName = fileName.substring(0, offset)
                                }
                                download(activity as FragmentActivity, fileName, data)
                            }
                        }

                }
                //设置数据绑定回调
                bind {
                    containerView.findViewById<TextView>(R.id.tv_url).text = URLUtil.guessFileName(
                        data,
                        null,
                        "video/*"
                    )

                }

                // The provider built from res and bind is registered with the adapter builder.
                this@setup.builder.register(build())
            }
        }.refresh(urls)

        dialog.setContentView(view)
        dialog.show()
    }

}
