/*
 * Assembles the Retrofit instance from a Gson and an OkHttpClient, each taken from its own
 * provider when get() runs, by calling ServiceModule's static retrofit method. It sits between the
 * Gson and client factories and every API factory that takes a Retrofit provider.
 */
package calvidex.it.ersalute.modules;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class ServiceModule_RetrofitFactory implements Factory<Retrofit> {
  private final Provider<Gson> gsonProvider;

  private final Provider<OkHttpClient> clientProvider;

  public ServiceModule_RetrofitFactory(Provider<Gson> gsonProvider,
      Provider<OkHttpClient> clientProvider) {
    this.gsonProvider = gsonProvider;
    this.clientProvider = clientProvider;
  }

  @Override
  public Retrofit get() {
    // Gson is fetched before the client; both are requested anew on each call.
    return retrofit(gsonProvider.get(), clientProvider.get());
  }

  public static ServiceModule_RetrofitFactory create(Provider<Gson> gsonProvider,
      Provider<OkHttpClient> clientProvider) {
    return new ServiceModule_RetrofitFactory(gsonProvider, clientProvider);
  }

  /**
   * The argument order is Gson then client, matching ServiceModule.retrofit; a null result throws
   * NullPointerException.
   */
  public static Retrofit retrofit(Gson gSon, OkHttpClient client) {
    return Preconditions.checkNotNull(ServiceModule.retrofit(gSon, client), "Cannot return null from a non-@Nullable @Provides method");
  }
}
