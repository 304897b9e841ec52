/*
 * Declares the HTTP calls the app makes: config and ad rules, bookmark and folder sync, search
 * suggestions, websites and navigation, short videos, login, weather, updates, SMS codes and
 * translation. Every function is suspend, so it must be called from a coroutine; it returns the
 * decoded body directly, and failures surface as exceptions. Every path except getHomeQuick's is
 * an absolute URL, which Retrofit uses as written in place of the base URL. Calls to the app's own
 * backend come back as ResponseWrapper, while outside feeds decode to their own models or to a raw
 * ResponseBody that the caller parses.
 */
package com.misaren.fbrowser.data.remote

import com.google.gson.JsonArray
import com.misaren.fbrowser.data.model.BaiduHotspot
import com.misaren.fbrowser.data.model.Bookmark
import com.misaren.fbrowser.data.model.BookmarkFolder
import com.misaren.fbrowser.data.model.BrowserConfig
import com.misaren.fbrowser.data.model.FileVersion
import com.misaren.fbrowser.data.model.FunWall
import com.misaren.fbrowser.data.model.HomeQuick
import com.misaren.fbrowser.data.model.ResponseWrapper
import com.misaren.fbrowser.data.model.SearchEngine
import com.misaren.fbrowser.data.model.ShortVideo
import com.misaren.fbrowser.data.model.ShortVideoCategory
import com.misaren.fbrowser.data.model.ShortVideoFull
import com.misaren.fbrowser.data.model.SuggestionYahoo
import com.misaren.fbrowser.data.model.UpdateInfo
import com.misaren.fbrowser.data.model.UrlCategory
import com.misaren.fbrowser.data.model.UrlItem
import com.misaren.fbrowser.data.model.User
import com.misaren.fbrowser.data.model.WeatherModel
import com.misaren.fbrowser.data.model.WebsiteGroup
import com.misaren.fbrowser.data.model.WebsiteItem
import com.misaren.fbrowser.data.model.force.ForceHomeQuick
import okhttp3.ResponseBody
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Retrofit builds the implementation from these annotations, so each call's method, URL and
 * parameters are defined only here.
 */
interface ServerApi {

    /**
     * 获取百度实时热点
     */
    @GET("http://top.baidu.com/mobile_v2/buzz/hotspot")
    suspend fun getBaiduHotspot():BaiduHotspot

    /**
     * 获取搜狐下IP获得城市
     */
    @GET("http://pv.sohu.com/cityjson")
    suspend fun getSoHuIpLocationCity():ResponseBody

    /**
     * 获取广告屏蔽规则
     */
    @GET("http://api.example/adhosts")
    suspend fun getAdHosts(@Query("version")version:Int): ResponseWrapper<FileVersion>

    /**
     * 获取浏览器默认配置
     */
    @GET("http://config.example/api/config/Browser")
    suspend fun getDefaultConfig(@Query("cl")channel:String, @Query("appid") appid:Int, @Query("verid") versionCode:Int): ResponseWrapper<BrowserConfig>

    /**
     * 添加用户书签
     */
    @FormUrlEncoded
    @POST("http://api.example/user/bookmark/add")
    suspend fun addBookmark(@Field("title") title:String, @Field("url") url:String, @Field("folder_sid") folderSid:Int,@Field("folder_name") folderName:String): ResponseWrapper<Bookmark>

    /**
     * Batch upload: the caller serialises the bookmarks to JSON first and sends the whole text as
     * one form field.
     */
    @FormUrlEncoded
    @POST("http://api.example/user/bookmarks/add")
    suspend fun addBookmarks(@Field("bookmarks") json:String): ResponseWrapper<Array<Int>>

    @FormUrlEncoded
    @POST("http://api.example/user/bookmark/del")
    suspend fun delBookmark(@Field("sid") sid:Int): ResponseWrapper<Any?>

    /**
     * Deletes by folder sid, not bookmark sid, even though the field is also named sid.
     */
    @FormUrlEncoded
    @POST("http://api.example/user/bookmark/del_all")
    suspend fun delAllByFolderId(@Field("sid") sFolderId:Int): ResponseWrapper<Any?>

    /**
     * All five fields are required parameters, so a caller that changes only the title still
     * passes the current url and folder values.
     */
    @FormUrlEncoded
    @POST("http://api.example/user/bookmark/update")
    suspend fun updateBookmark(@Field("sid") sid:Int,@Field("title") title:String,@Field("url") url:String,@Field("folder_sid") folderSid:Int,@Field("folder_name") folderName:String): ResponseWrapper<Bookmark>

    /**
     * Several sids travel as one string field, so the caller joins them before the call.
     */
    @FormUrlEncoded
    @POST("http://api.example/user/bookmark/dels")
    suspend fun delBookmarks(@Field("sids") sids:String): ResponseWrapper<Any?>

    /**
     * Takes no parameters and returns the whole bookmark list in one response, with no paging.
     */
    @GET("http://api.example/user/bookmarks/all")
    suspend fun getAllBookmarks(): ResponseWrapper<List<Bookmark>>


    /**
     * A new folder names its parent both by sid and by name.
     */
    @FormUrlEncoded
    @POST("http://api.example/user/bookmark_folder/add")
    suspend fun addBookmarkFolder(@Field("name") name:String,@Field("parent_sid") parentId:Int,@Field("parent_name") parentName:String): ResponseWrapper<BookmarkFolder>

    /**
     * Folder version of addBookmarks: the folders go as one JSON string, and the reply holds an
     * array of integers.
     */
    @FormUrlEncoded
    @POST("http://api.example/user/bookmark_folders/add")
    suspend fun addBookmarkFolders(@Field("folders") json:String): ResponseWrapper<Array<Int>>

    @FormUrlEncoded
    @POST("http://api.example/user/bookmark_folder/del")
    suspend fun delBookmarkFolder(@Field("sid") sFolderId:Int): ResponseWrapper<Any?>

    /**
     * As with delBookmarks, several folder sids are packed into one string field.
     */
    @FormUrlEncoded
    @POST("http://api.example/user/bookmark_folders/del")
    suspend fun delBookmarkFolders(@Field("sids") sFolderIds:String): ResponseWrapper<Any?>

    /**
     * Every parameter is required, so moving a folder resends its name, and renaming one resends
     * its parent.
     */
    @FormUrlEncoded
    @POST("http://api.example/user/bookmark_folder/update")
    suspend fun updateBookmarkFolder(@Field("sid") sid:Int,@Field("name") name:String,@Field("parent_sid") parentId:Int,@Field("parent_name") parentName:String): ResponseWrapper<BookmarkFolder>

    /**
     * Fetches every folder at once with no paging, like getAllBookmarks.
     */
    @GET("http://api.example/user/bookmark_folders/all")
    suspend fun getAllBookmarkFolders(): ResponseWrapper<List<BookmarkFolder>>

    /**
     * 搜索建议获取/搜索地址匹配获取
     */
    @FormUrlEncoded
    @POST("http://api.example/om/search_match_url")
    suspend fun matchSearchUrl(@Field("text") text: String): ResponseWrapper<UrlItem>

    /**
     * The path already holds fixed query parameters; Retrofit appends wd after them, URL-encoding
     * the typed text, and returns the raw body for the caller to parse.
     */
    @GET("http://suggestion.baidu.com/su?from=1015129m&json=1&cb=")
    suspend fun searchGuessB(@Query("wd") wd: String): ResponseBody

    /**
     * Another suggestion source; here the reply decodes straight into SuggestionYahoo, and the
     * text goes in the command parameter.
     */
    @GET("http://sugg.search.yahoo.net/sg/?output=json&nresults=10")
    suspend fun searchGuessY(@Query("command") command: String): SuggestionYahoo

    /**
     * 搜索记录上传
     */
    @FormUrlEncoded
    @POST("http://api.example/st/search")
    suspend fun recordSearch(@Field("text") text: String, @Field("host") host: String): ResponseBody

    /**
     * 获取网站
     */
    @GET("http://api.example/website")
    suspend fun getWebsites(): ResponseWrapper<List<WebsiteGroup>>

    /**
     * 根据关键词查询网站
     */
    @FormUrlEncoded
    @POST("http://api.example/om/search_websites")
    suspend fun searchWebsites(@Field("text") key: String, @Field("size") size: Int): ResponseWrapper<List<WebsiteItem>>

    /**
     * 获取默认导航
     */
    @GET("api/bookmark/list")
    suspend fun getHomeQuick(@Header("sign") sign:String,@Query("cl") channel:String,@Query("appid") appid:Int,@Query("verid") versionCode:Int): ResponseWrapper<List<HomeQuick>>

    /**
     * 强制添加首页快捷方式
     */
    @GET("http://api.example/f/home/quick/add")
    suspend fun forceAddHomeQuick(@Query("id") id:Int): ResponseWrapper<List<ForceHomeQuick>>



    /**
     * 强制替换搜索引擎
     */
    @GET("http://api.example/f/search/engine/replace")
    suspend fun forceReplaceSearchEngine(@Query("id") id:Int): ResponseWrapper<SearchEngine>

    /**
     * 用户登录数据
     */
    @FormUrlEncoded
    @POST("https://api.example/quicklogin")
    suspend fun quickLogin(@Field("um_token") token: String) : ResponseWrapper<User>


    /**
     * 获取天气
     */
    @GET("https://m.hchezhu.com/api/gettq.ashx")
    suspend fun getWeather(@Query("city") city: String): WeatherModel


    /**
     * 获取short video 分类
     */
    @GET("http://api.example/video/short/categories")
    suspend fun getShortVideoCategories(): ResponseWrapper<List<ShortVideoCategory>>

    /**
     * 获取short video
     */
    @GET("http://api.example/video/shorts")
    suspend fun getShortVideos(@Query("size") size: Int,@Query("page") page: Int,@Query("category_id") categoryId: Int?=null,@Query("max") maxId: Int?=null): ResponseWrapper<List<ShortVideo>>

    /**
     * Takes a single short video id yet returns a list.
     */
    @GET("http://api.example/video/short_full")
    suspend fun getShortVideoFulls(@Query("id") shortVideoId: Int): ResponseWrapper<List<ShortVideoFull>>

    /**
     * The view and play counters return a raw ResponseBody, so no model is decoded from their
     * reply.
     */
    @GET("http://api.example/video/short/views")
    suspend fun shortVideoViews(@Query("id") id: Int): ResponseBody

    /**
     * Reports a play for the id; as with shortVideoViews, the body is left raw.
     */
    @GET("http://api.example/video/short/plays")
    suspend fun shortVideoPlays(@Query("id") id: Int): ResponseBody


    /**
     * Returns one FunWall, while getFunWalls below returns a list of them.
     */
    @GET("http://api.example/funwall/short/videos/random")
    suspend fun getFunWallShortVideosByRandom(): ResponseWrapper<FunWall>

    @GET("http://api.example/v2/funwall/home")
    suspend fun getFunWalls(): ResponseWrapper<List<FunWall>>

    /**
     * Reports a navigation click for urlId; the body stays raw and is not decoded.
     */
    @GET("http://api.example/st/navigation/click")
    suspend fun clickNavigation(@Query("id")urlId: Int): ResponseBody

    @GET("http://api.example/om/navigation/categories")
    suspend fun getNavigationCategories(): ResponseWrapper<List<UrlCategory>>

    /**
     * Paged list: size and page pick the slice, and Retrofit drops a null categoryId from the
     * query, so getNavigationUrl(20, 1) requests size=20&page=1 with no category filter.
     */
    @GET("http://api.example/om/navigation/urls")
    suspend fun getNavigationUrl(@Query("size") size: Int,@Query("page") page: Int,@Query("category_id") categoryId: Int? = null): ResponseWrapper<List<UrlItem>>

    /**
     * Sends the version both as an integer code and as a name string, plus the app id and
     * platform, and gets the update details back wrapped.
     */
    @GET("http://config.example/api/config/update")
    suspend fun checkUpdate(@Query("version_code")versionCode: Int,@Query("version")version: String,@Query("appid")appid: Int,@Query("platform")platform: String) : ResponseWrapper<UpdateInfo>

    /**
     * The caller computes the sign header value; the phone number goes in the query string, not in
     * a form body.
     */
    @GET("http://api.example/sms/send_code")
    suspend fun getCode(@Query("phone")phone: String,@Header("sign")sign: String) : ResponseWrapper<Any?>


    ////////////////////////////////翻译功能特殊场景////////////////////////////////////////////////////

    @GET("http://translate.google.cn/translate_a/single?client=t&sl=auto&dt=at&dt=bd&dt=ex&dt=ld&dt=md&dt=qca&dt=rw&dt=rm&dt=ss&dt=t&ie=UTF-8&oe=UTF-8&source=btn&ssel=0&tsel=0&kc=0")
    suspend fun translate(@Query("tl")tl: String,@Query("hl")hl: String,@Query("tk")tk: String,@Query("q")q: String): JsonArray
    ////////////////////////////////翻译功能特殊场景////////////////////////////////////////////////////


}
