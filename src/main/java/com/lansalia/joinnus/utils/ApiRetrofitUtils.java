/*
 * Hands out ApiService proxies built on the shared Retrofit client at BASE_URL. Because the client
 * keeps the first URL it sees, a new BASE passed to the constructor only counts if it is set
 * before the first getApiService call.
 */
package com.lansalia.joinnus.utils;

import com.lansalia.joinnus.interfaces.ApiService;
import com.lansalia.joinnus.services.BaseRetrofitClient;

import retrofit2.Retrofit;

public class ApiRetrofitUtils {
    public static String BASE_URL = "https://checkout.eventos.example/api/v1.1/";

    public ApiRetrofitUtils(String BASE) {
        BASE_URL = BASE;
    }

    public static ApiService getApiService(){
        Retrofit retrofit = BaseRetrofitClient.getClient(BASE_URL);
        return retrofit.create(ApiService.class);
    }
}
