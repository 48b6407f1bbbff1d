package com.lansalia.joinnus.interfaces;

import com.google.gson.JsonObject;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Retrofit interface of the checkout API, built by ApiRetrofitUtils against its BASE_URL.
 */
public interface ApiService {

    /**
     * Pays an order. The fields are sent as a form; the answer carries ok, paid, msg and the new
     * ticket group id.
     */
    @FormUrlEncoded
    @POST("checkout")
    Call<JsonObject> checkout(@FieldMap Map<String, String> fields);
}
