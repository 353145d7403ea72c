/*
 * Central networking configuration for the app. The server, admin-page and image addresses are
 * read once from JVM system properties, with built-in fallbacks. One OkHttpClient, Retrofit
 * instance and AppInterfaceService proxy are then built from them when the class loads. Static
 * fields initialize in declaration order, so BASE_URL is already set when sRetrofit reads it.
 */
package com.telsarel.shiyu;

import io.rong.imkit.model.UIConversation;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class AppConstantContract {

    public static UIConversation uiConversation;

    //融云key
    public static String RONG_KEY = "YOUR_RONG_APP_KEY";

    //接口地址
    public static String BASE_URL = System.getProperty("shiyu.base_url", "http://203.0.113.10:8888/api/");

    //管理平台地址
    public static String WEB_BASE_URL = System.getProperty("shiyu.web_base_url", "http://203.0.113.10:9988/8890/index.html#/");

    //图片地址
    public static String IMAGE_URL = System.getProperty("shiyu.image_url", "http://203.0.113.10:9000/image/");

    //群组头像
    public static String GROUP_PORTRAIT_URL = IMAGE_URL + "20201109-15:05:50-未标题-1-05.png";

    public static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();

    /**
     * Reassigning BASE_URL later does not affect this instance. The default value ends in a slash,
     * which Retrofit requires of a base URL.
     */
    public static final Retrofit sRetrofit = new Retrofit.Builder()
            .baseUrl(BASE_URL).addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            .client(client).build();

    public static final AppInterfaceService appInterfaceService = sRetrofit.create(AppInterfaceService.class);
}
