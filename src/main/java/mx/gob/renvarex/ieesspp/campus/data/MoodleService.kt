/*
 * Declares two Retrofit form-encoded POST endpoints, one for login tokens and one for generic web
 * service calls, each returning the unparsed body.
 */
package mx.gob.renvarex.ieesspp.campus.data

import okhttp3.ResponseBody

import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface MoodleService {

    @FormUrlEncoded
    @POST("login/token.php")
    suspend fun token(
        @Field("username") username: String,
        @Field("password") password: String,
        @Field("service") service: String,
    ): ResponseBody

    /**
     * Each map entry is sent as one form field.
     */
    @FormUrlEncoded
    @POST("webservice/rest/server.php")
    suspend fun call(@FieldMap params: Map<String, String>): ResponseBody
}
