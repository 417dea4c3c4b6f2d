/*
 * Creates a DocumentsFSERepository around a DocumentsFSEApi fetched from the provider when get()
 * runs. newInstance calls the constructor directly, so it can be used without a provider.
 */
package calvidex.it.ersalute.repository;

import calvidex.it.ersalute.network.api.DocumentsFSEApi;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DocumentsFSERepository_Factory implements Factory<DocumentsFSERepository> {
  private final Provider<DocumentsFSEApi> apiProvider;

  public DocumentsFSERepository_Factory(Provider<DocumentsFSEApi> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public DocumentsFSERepository get() {
    // Each call builds a fresh repository; no instance is cached here.
    return newInstance(apiProvider.get());
  }

  public static DocumentsFSERepository_Factory create(Provider<DocumentsFSEApi> apiProvider) {
    return new DocumentsFSERepository_Factory(apiProvider);
  }

  /**
   * No null check is needed, since a constructor never returns null.
   */
  public static DocumentsFSERepository newInstance(DocumentsFSEApi api) {
    return new DocumentsFSERepository(api);
  }
}
