/*
 * Koin module registering one shared OkHttpClient and a Retrofit built on that client, with Gson
 * conversion of response bodies.
 */
package solmerix.target.augmetic.warrior.di

import okhttp3.OkHttpClient
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

val appModule = module {
    single<OkHttpClient> {
        provideOkHttpClient()
    }
    single<Retrofit> {
        provideRetrofit(httpClient = get())
    }
}

private fun provideOkHttpClient(): OkHttpClient {
    // Connect, read and write each time out after 15 seconds.
    return OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()
}

private fun provideRetrofit(httpClient: OkHttpClient): Retrofit {
    // The base URL can be overridden through the warrior.backend.url system property, and Retrofit
    // rejects a base URL that does not end in a slash.
    return Retrofit.Builder()
        .baseUrl(System.getProperty("warrior.backend.url", "https://backend.example/videos/"))
        .client(httpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
}
