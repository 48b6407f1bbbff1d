/*
 * Keeps one Retrofit instance for the whole process and builds it on the first call. It uses an
 * OkHttp client with 20-second connect, read and write timeouts, no automatic retry on connection
 * failure, and a Gson converter.
 */
package com.lansalia.joinnus.services;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class BaseRetrofitClient {

    private static Retrofit retrofit;

    public static Retrofit getClient(String baseUrl){
        // The baseUrl argument only matters on the first call. Later calls return the cached
        // instance, even if they pass a different URL.
        if(retrofit == null){
            OkHttpClient.Builder httpClient = new OkHttpClient()
                    .newBuilder();
            OkHttpClient client = httpClient
                    .retryOnConnectionFailure(false)
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .build();

            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(baseUrl);
            builder.client(client);
            builder.addConverterFactory(GsonConverterFactory.create());
            retrofit = builder.build();
        }
        return retrofit;
    }

}
