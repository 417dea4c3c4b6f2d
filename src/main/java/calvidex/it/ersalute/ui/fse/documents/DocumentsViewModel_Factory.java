/*
 * Supplies DocumentsViewModel objects through Dagger's Factory interface from a provider of the
 * FSE documents repository and a provider of the Application. The providers are only stored at
 * construction. get() asks each one for a value and forwards both to newInstance, which calls the
 * constructor.
 */
package calvidex.it.ersalute.ui.fse.documents;

import calvidex.it.ersalute.repository.DocumentsFSERepository;

import android.app.Application;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DocumentsViewModel_Factory implements Factory<DocumentsViewModel> {
  private final Provider<DocumentsFSERepository> documentsFSERepositoryProvider;

  private final Provider<Application> applicationContextProvider;

  public DocumentsViewModel_Factory(
      Provider<DocumentsFSERepository> documentsFSERepositoryProvider,
      Provider<Application> applicationContextProvider) {
    this.documentsFSERepositoryProvider = documentsFSERepositoryProvider;
    this.applicationContextProvider = applicationContextProvider;
  }

  @Override
  public DocumentsViewModel get() {
    // Every call returns a distinct DocumentsViewModel, built from whatever the two providers
    // return at that moment.
    return newInstance(documentsFSERepositoryProvider.get(), applicationContextProvider.get());
  }

  public static DocumentsViewModel_Factory create(
      Provider<DocumentsFSERepository> documentsFSERepositoryProvider,
      Provider<Application> applicationContextProvider) {
    return new DocumentsViewModel_Factory(documentsFSERepositoryProvider, applicationContextProvider);
  }

  public static DocumentsViewModel newInstance(DocumentsFSERepository documentsFSERepository,
      Application applicationContext) {
    return new DocumentsViewModel(documentsFSERepository, applicationContext);
  }
}
