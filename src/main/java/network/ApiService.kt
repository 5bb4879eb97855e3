/*
 * Declares the Retrofit endpoints as suspend functions, so each call runs inside a coroutine and
 * either returns the parsed body or throws. Most endpoints are POSTs that take a CommonRequest
 * body and return a CommonResponse envelope, with some ids, versions and app ids placed in the
 * path or query. checkApp sends a CheckAppRequest directly, while the message call and the two
 * feedback calls return their own response types.
 */
package network

import com.obleza.webplayer.network.common.CommonRequest
import com.obleza.webplayer.network.common.CommonResponse
import com.obleza.webplayer.network.request.CheckAppRequest
import com.obleza.webplayer.network.response.FetchSystemNewMsgResponse
import com.obleza.webplayer.network.response.SuggestResponse
import retrofit2.http.Body
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * The app's API. Enveloped calls send a [CommonRequest] (AES body + ticket) and get a
 * [CommonResponse] (RSA ticket + AES body); checkApp, the message flag and feedback are plain.
 */
interface ApiService {
    @POST("api/app/check")
    suspend fun checkApp(@Body request: CheckAppRequest): CommonResponse

    /**
     * appId goes in the query string, alongside the enveloped body.
     */
    @POST("api/app/upgrade")
    suspend fun checkUpdate(@Query("appId") appId: String, @Body request: CommonRequest): CommonResponse

    @POST("api/app/version")
    suspend fun getApiVersion(@Body request: CommonRequest): CommonResponse

    @POST("api/ad/config")
    suspend fun getAd(@Query("apiVersion") apiVersion: String, @Body request: CommonRequest): CommonResponse

    @POST("api/app/limit")
    suspend fun fetchLimit(@Body request: CommonRequest): CommonResponse

    @POST("api/app/notice")
    suspend fun fetchNotice(@Query("appId") appId: String, @Body request: CommonRequest): CommonResponse

    @POST("api/app/verify")
    suspend fun verify(@Body request: CommonRequest): CommonResponse

    @POST("api/home")
    suspend fun getHome(@Body request: CommonRequest): CommonResponse

    /**
     * Both arguments are typed Any and filled in as text, so genreId 5 and version 3 request
     * api/home/recommend/5?version=3.
     */
    @POST("api/home/recommend/{genreId}")
    suspend fun getRecommend(@Path("genreId") genreId: Any, @Body request: CommonRequest, @Query("version") version: Any): CommonResponse

    /**
     * Takes the same arguments as getRecommend but calls the secure path.
     */
    @POST("api/home/recommend/secure/{genreId}")
    suspend fun getRecommendSecure(@Path("genreId") genreId: Any, @Body request: CommonRequest, @Query("version") version: Any): CommonResponse

    @POST("api/category/tag/{genreId}")
    suspend fun fetchCategoryTag(@Path("genreId") genreId: Any, @Body request: CommonRequest): CommonResponse

    @POST("api/category/list/{genreId}")
    suspend fun fetchCategoryContent(@Path("genreId") genreId: Any, @Body request: CommonRequest): CommonResponse

    @POST("api/ranking/nav")
    suspend fun getRankingNavList(@Body request: CommonRequest): CommonResponse

    @POST("api/ranking/nav/{id}")
    suspend fun getRankingNavDetail(@Path("id") id: Any, @Body request: CommonRequest): CommonResponse

    @POST("api/more")
    suspend fun moreList(@Body request: CommonRequest): CommonResponse

    @POST("api/search/hot")
    suspend fun fetchHotSearch(@Query("appId") appId: String, @Body request: CommonRequest): CommonResponse

    @POST("api/search")
    suspend fun searchResult(@Body request: CommonRequest): CommonResponse

    @POST("api/topic/{id}")
    suspend fun getSpecialTopic(@Path("id") id: Any, @Body request: CommonRequest): CommonResponse

    @POST("api/video/{id}")
    suspend fun fetchVideoDetail(@Path("id") id: Any, @Body request: CommonRequest): CommonResponse

    @POST("api/video/part")
    suspend fun getVideoDetailPart(@Body request: CommonRequest): CommonResponse

    @POST("api/video/{id}/recommend")
    suspend fun getVideoRecommend(@Path("id") id: Any, @Body request: CommonRequest): CommonResponse

    /**
     * The url argument takes the place of a fixed path and is resolved against the base url;
     * device_id and channel are appended as query parameters.
     */
    @GET
    suspend fun fetchSystemNewMsg(@Url url: String, @Query("device_id") deviceId: String, @Query("channel") channel: String): FetchSystemNewMsgResponse

    /**
     * Sends each map entry as a form field in a url-encoded body, not as an enveloped request.
     */
    @FormUrlEncoded
    @POST("api/feedback")
    suspend fun submitFeedback(@FieldMap map: Map<String, String>): SuggestResponse

    /**
     * Uses the same path as submitFeedback but with GET, and puts every value, including the ts
     * timestamp, in the query string.
     */
    @GET("api/feedback")
    suspend fun fetchSuggestInfo(
        @Query("device_id") deviceId: String,
        @Query("platform") platform: String,
        @Query("ts") timestamp: Long,
        @Query("channel") channel: String
    ): SuggestResponse
}
