/*
 * Builds the networking stack for dependency injection. A logging interceptor feeds one shared
 * OkHttpClient, and a Gson with custom adapters feeds the converter. Retrofit joins the client,
 * the converter and a base URL read from resources, then creates each API interface. Dagger
 * resolves this chain through provider parameters.
 */
package calvidex.it.ersalute.modules

import calvidex.it.ersalute.BuildConfig
import calvidex.it.ersalute.ErApplication
import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.fse.response.DocumentFSEResponse
import calvidex.it.ersalute.network.api.DocumentsFSEApi
import calvidex.it.ersalute.network.api.OrganizationApi
import calvidex.it.ersalute.network.api.ReservationsApi
import calvidex.it.ersalute.network.api.UsersApi
import calvidex.it.ersalute.network.api.UsersFSEApi
import calvidex.it.ersalute.network.customSerialization.DocumentDeserializer
import calvidex.it.ersalute.network.customSerialization.FHIRDeserializer
import calvidex.it.ersalute.network.customSerialization.FHIRSerializer
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import dagger.Module
import dagger.Provides
import dagger.Reusable
import kotlin.jvm.JvmStatic
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.hl7.fhir.instance.model.Resource
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit
import javax.inject.Singleton

@Module
object ServiceModule {

    /**
     * Read once, when the object is first initialized, so ErApplication.instance must already be
     * set before anything injects from this module.
     */
    private val BASE_URL = ErApplication.instance.applicationContext.getString(R.string.base_url)
    /**
     * Timeouts are in seconds: 600 gives a ten-minute connect limit, and 300 gives five minutes
     * for each read and each write.
     */
    private var CONNECTION_TIMEOUT = 600L
    private var READ_TIMEOUT = 300L
    private var WRITE_TIMEOUT = 300L

    @Provides
    @Reusable
    @JvmStatic
    fun loggingInterceptor(): HttpLoggingInterceptor {
        val interceptor = HttpLoggingInterceptor()
        // Debug builds log full request and response headers and bodies; release builds log
        // nothing.
        interceptor.level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
        return interceptor
    }

    /**
     * One client per component, so every API shares the same connection pool and timeouts.
     */
    @Singleton
    @Provides
    @JvmStatic
    fun client(loggingInterceptor: HttpLoggingInterceptor): OkHttpClient =
        OkHttpClient.Builder()
            .addInterceptor(loggingInterceptor)
            .connectTimeout(CONNECTION_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
            .build()

    @Provides
    @Reusable
    @JvmStatic
    fun gSon(): Gson {
        // serializeNulls writes null fields as explicit JSON nulls instead of dropping them, and
        // maps with complex keys are written as arrays of key-value pairs.
        return GsonBuilder()
            .registerTypeAdapter(Resource::class.java, FHIRDeserializer())
            .registerTypeAdapter(Resource::class.java, FHIRSerializer())
            .registerTypeAdapter(DocumentFSEResponse.Payload.Result::class.java, DocumentDeserializer())
            .enableComplexMapKeySerialization()
            .serializeNulls()
            .setPrettyPrinting()
            .create()
    }

    @Provides
    @Reusable
    @JvmStatic
    fun retrofit(gson: Gson, client: OkHttpClient): Retrofit = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()

    @Provides
    @Reusable
    @JvmStatic
    fun userService(retrofit: Retrofit): UsersApi = retrofit.create(UsersApi::class.java)

    @Provides
    @Reusable
    @JvmStatic
    fun userFSEService(retrofit: Retrofit): UsersFSEApi = retrofit.create(UsersFSEApi::class.java)

    @Provides
    @Reusable
    @JvmStatic
    fun documentsFSEService(retrofit: Retrofit): DocumentsFSEApi = retrofit.create(DocumentsFSEApi::class.java)

    @Provides
    @Reusable
    @JvmStatic
    fun organizationService(retrofit: Retrofit): OrganizationApi = retrofit.create(OrganizationApi::class.java)

    @Provides
    @Reusable
    @JvmStatic
    fun reservationService(retrofit: Retrofit): ReservationsApi = retrofit.create(ReservationsApi::class.java)

}
