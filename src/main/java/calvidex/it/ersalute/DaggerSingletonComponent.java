/*
 * Builds and holds the app's object graph: Gson, a logging interceptor, the OkHttp client and
 * Retrofit, the API interfaces built from that Retrofit, a repository over each API, and an
 * authenticator fed the application context. initialize wires every provider once, in dependency
 * order. Each provider is memoized, so its object is built on the first get and reused for the
 * life of this component. View model accessors are not memoized: each call makes a new view model
 * over the shared repositories and the Application taken from the ContextModule.
 */
package calvidex.it.ersalute;

import calvidex.it.ersalute.modules.ContextModule;
import calvidex.it.ersalute.modules.ContextModule_AppContextFactory;
import calvidex.it.ersalute.modules.ContextModule_ApplicationFactory;
import calvidex.it.ersalute.modules.ServiceModule;
import calvidex.it.ersalute.modules.ServiceModule_ClientFactory;
import calvidex.it.ersalute.modules.ServiceModule_DocumentsFSEServiceFactory;
import calvidex.it.ersalute.modules.ServiceModule_GSonFactory;
import calvidex.it.ersalute.modules.ServiceModule_LoggingInterceptorFactory;
import calvidex.it.ersalute.modules.ServiceModule_OrganizationServiceFactory;
import calvidex.it.ersalute.modules.ServiceModule_ReservationServiceFactory;
import calvidex.it.ersalute.modules.ServiceModule_RetrofitFactory;
import calvidex.it.ersalute.modules.ServiceModule_UserFSEServiceFactory;
import calvidex.it.ersalute.modules.ServiceModule_UserServiceFactory;
import calvidex.it.ersalute.network.api.DocumentsFSEApi;
import calvidex.it.ersalute.network.api.OrganizationApi;
import calvidex.it.ersalute.network.api.ReservationsApi;
import calvidex.it.ersalute.network.api.UsersApi;
import calvidex.it.ersalute.network.api.UsersFSEApi;
import calvidex.it.ersalute.repository.DocumentsFSERepository;
import calvidex.it.ersalute.repository.DocumentsFSERepository_Factory;
import calvidex.it.ersalute.repository.OrganizationsRepository;
import calvidex.it.ersalute.repository.OrganizationsRepository_Factory;
import calvidex.it.ersalute.repository.ReservationsRepository;
import calvidex.it.ersalute.repository.ReservationsRepository_Factory;
import calvidex.it.ersalute.repository.UsersFSERepository;
import calvidex.it.ersalute.repository.UsersFSERepository_Factory;
import calvidex.it.ersalute.repository.UsersRepository;
import calvidex.it.ersalute.repository.UsersRepository_Factory;
import calvidex.it.ersalute.service.CustomAuthenticator;
import calvidex.it.ersalute.service.CustomAuthenticator_Factory;
import calvidex.it.ersalute.ui.UIViewModel;
import calvidex.it.ersalute.ui.UserViewModel;
import calvidex.it.ersalute.ui.fse.documents.DocumentsViewModel;
import calvidex.it.ersalute.ui.monitoring.DetectionViewModel;
import calvidex.it.ersalute.ui.monitoring.MedicalHistoryDataViewModel;
import calvidex.it.ersalute.ui.monitoring.SerologicalTestViewModel;
import calvidex.it.ersalute.ui.reservations.cancelReservation.CancelReservationViewModel;
import calvidex.it.ersalute.ui.reservations.modifyReservation.ModifyReservationViewModel;
import calvidex.it.ersalute.ui.reservations.newReservation.NewReservationViewModel;
import calvidex.it.ersalute.ui.reservations.yourReservations.YourReservationViewModel;

import android.content.Context;

import com.google.gson.Gson;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import dagger.internal.SingleCheck;

import javax.inject.Provider;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;

public final class DaggerSingletonComponent implements SingletonComponent {
  /**
   * Kept so appContext() and every view model accessor read the Context or Application straight
   * from the module on each call, outside the provider graph.
   */
  private final ContextModule contextModule;

  /**
   * Not memoized, so every get asks the module again; in the shown code only the authenticator
   * provider consumes it.
   */
  private Provider<Context> appContextProvider;

  /**
   * DoubleCheck locks on the first get so concurrent callers share one client; every repository
   * provider and the authenticator provider use the same wrapping.
   */
  private Provider<OkHttpClient> clientProvider;

  /**
   * The client factory receives this same provider, so loggingInterceptor() normally returns the
   * instance the client was given.
   */
  private Provider<HttpLoggingInterceptor> loggingInterceptorProvider;

  /**
   * SingleCheck memoizes without locking: concurrent first gets may each build a Retrofit before
   * one stored instance wins; Gson, the interceptor and every API provider are wrapped this way.
   */
  private Provider<Retrofit> retrofitProvider;

  private Provider<UsersApi> userServiceProvider;

  private Provider<UsersRepository> usersRepositoryProvider;

  private Provider<UsersFSEApi> userFSEServiceProvider;

  private Provider<UsersFSERepository> usersFSERepositoryProvider;

  private Provider<DocumentsFSEApi> documentsFSEServiceProvider;

  private Provider<OrganizationApi> organizationServiceProvider;

  private Provider<OrganizationsRepository> organizationsRepositoryProvider;

  private Provider<ReservationsApi> reservationServiceProvider;

  private Provider<ReservationsRepository> reservationsRepositoryProvider;

  private Provider<DocumentsFSERepository> documentsFSERepositoryProvider;

  private Provider<Gson> gSonProvider;

  /**
   * Depends only on appContextProvider, so initialize must assign that field before wiring this
   * one.
   */
  private Provider<CustomAuthenticator> customAuthenticatorProvider;

  /**
   * Private, so instances come only from Builder.build(), which has already required a non-null
   * module.
   */
  private DaggerSingletonComponent(ContextModule contextModuleParam) {
    this.contextModule = contextModuleParam;
    initialize(contextModuleParam);

  }

  /**
   * Each built component keeps its own memoized instances, so two components share no client,
   * Retrofit or repository.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Each create call captures the provider objects handed to it, so a field must be assigned
   * before any factory that depends on it, or that factory would hold null. Nothing but the
   * wrappers and factories exists after this runs; every product is built on its first get.
   */
  @SuppressWarnings("unchecked")
  private void initialize(final ContextModule contextModuleParam) {
    this.gSonProvider = SingleCheck.provider(ServiceModule_GSonFactory.create());
    // The interceptor provider is assigned inside the argument list, so it is set before the
    // client factory captures it and is also available to loggingInterceptor().
    this.clientProvider = DoubleCheck.provider(ServiceModule_ClientFactory.create(loggingInterceptorProvider = SingleCheck.provider(ServiceModule_LoggingInterceptorFactory.create())));
    // Retrofit's factory gets the memoized Gson and client providers rather than raw factories, so
    // repeated gets of those yield one instance each.
    this.retrofitProvider = SingleCheck.provider(ServiceModule_RetrofitFactory.create(gSonProvider, clientProvider));
    // Each API provider reads the single retrofitProvider, and each repository provider then reads
    // its own API provider.
    this.userServiceProvider = SingleCheck.provider(ServiceModule_UserServiceFactory.create(retrofitProvider));
    this.usersRepositoryProvider = DoubleCheck.provider(UsersRepository_Factory.create(userServiceProvider));
    this.userFSEServiceProvider = SingleCheck.provider(ServiceModule_UserFSEServiceFactory.create(retrofitProvider));
    this.usersFSERepositoryProvider = DoubleCheck.provider(UsersFSERepository_Factory.create(userFSEServiceProvider));
    this.documentsFSEServiceProvider = SingleCheck.provider(ServiceModule_DocumentsFSEServiceFactory.create(retrofitProvider));
    this.organizationServiceProvider = SingleCheck.provider(ServiceModule_OrganizationServiceFactory.create(retrofitProvider));
    this.organizationsRepositoryProvider = DoubleCheck.provider(OrganizationsRepository_Factory.create(organizationServiceProvider));
    this.reservationServiceProvider = SingleCheck.provider(ServiceModule_ReservationServiceFactory.create(retrofitProvider));
    this.reservationsRepositoryProvider = DoubleCheck.provider(ReservationsRepository_Factory.create(reservationServiceProvider));
    this.documentsFSERepositoryProvider = DoubleCheck.provider(DocumentsFSERepository_Factory.create(documentsFSEServiceProvider));
    this.appContextProvider = ContextModule_AppContextFactory.create(contextModuleParam);
    this.customAuthenticatorProvider = DoubleCheck.provider(CustomAuthenticator_Factory.create(appContextProvider));
  }

  /**
   * Reads the context directly from the module instead of going through appContextProvider.
   */
  @Override
  public Context appContext() {
    return ContextModule_AppContextFactory.appContext(contextModule);
  }

  /**
   * Example: two calls give two distinct UserViewModel objects that hold the same UsersRepository
   * and UsersFSERepository instances.
   */
  @Override
  public UserViewModel loginViewModel() {
    return new UserViewModel(usersRepositoryProvider.get(), usersFSERepositoryProvider.get(), ContextModule_ApplicationFactory.application(contextModule));
  }

  @Override
  public UsersRepository usersRepository() {
    return usersRepositoryProvider.get();
  }

  @Override
  public UsersApi userService() {
    return userServiceProvider.get();
  }

  @Override
  public UsersFSEApi userFSEService() {
    return userFSEServiceProvider.get();
  }

  @Override
  public DocumentsFSEApi documentsFSEService() {
    return documentsFSEServiceProvider.get();
  }

  @Override
  public OrganizationsRepository organizationRepository() {
    return organizationsRepositoryProvider.get();
  }

  @Override
  public OrganizationApi organizationService() {
    return organizationServiceProvider.get();
  }

  @Override
  public ReservationsApi reservationApi() {
    return reservationServiceProvider.get();
  }

  @Override
  public ReservationsRepository reservationRepository() {
    return reservationsRepositoryProvider.get();
  }

  /**
   * All four reservation view models get the reservations, organizations and users repositories,
   * but this one takes users before organizations, while the new, cancel and modify view models
   * take organizations before users.
   */
  @Override
  public YourReservationViewModel yourReservationViewModel() {
    return new YourReservationViewModel(reservationsRepositoryProvider.get(), usersRepositoryProvider.get(), organizationsRepositoryProvider.get(), ContextModule_ApplicationFactory.application(contextModule));
  }

  @Override
  public NewReservationViewModel newReservationViewModel() {
    return new NewReservationViewModel(reservationsRepositoryProvider.get(), organizationsRepositoryProvider.get(), usersRepositoryProvider.get(), ContextModule_ApplicationFactory.application(contextModule));
  }

  @Override
  public CancelReservationViewModel cancelReservationViewModel() {
    return new CancelReservationViewModel(reservationsRepositoryProvider.get(), organizationsRepositoryProvider.get(), usersRepositoryProvider.get(), ContextModule_ApplicationFactory.application(contextModule));
  }

  @Override
  public ModifyReservationViewModel modifyReservationViewModel() {
    return new ModifyReservationViewModel(reservationsRepositoryProvider.get(), organizationsRepositoryProvider.get(), usersRepositoryProvider.get(), ContextModule_ApplicationFactory.application(contextModule));
  }

  @Override
  public DocumentsViewModel documentsFSEViewModel() {
    // Receives only the documents repository and the Application, and like the others is a fresh
    // object each call.
    return new DocumentsViewModel(documentsFSERepositoryProvider.get(), ContextModule_ApplicationFactory.application(contextModule));
  }

  @Override
  public DetectionViewModel detectionViewModel() {
    // Takes only the Application, so building it touches no network or repository provider.
    return new DetectionViewModel(ContextModule_ApplicationFactory.application(contextModule));
  }

  @Override
  public MedicalHistoryDataViewModel medicalHistoryDataViewModel() {
    return new MedicalHistoryDataViewModel(ContextModule_ApplicationFactory.application(contextModule));
  }

  @Override
  public SerologicalTestViewModel serologicalTestViewModel() {
    return new SerologicalTestViewModel(ContextModule_ApplicationFactory.application(contextModule));
  }

  @Override
  public UIViewModel uiViewModel() {
    // The only view model given all five repositories; building it triggers the first get of any
    // repository not yet created.
    return new UIViewModel(organizationsRepositoryProvider.get(), reservationsRepositoryProvider.get(), usersRepositoryProvider.get(), documentsFSERepositoryProvider.get(), usersFSERepositoryProvider.get(), ContextModule_ApplicationFactory.application(contextModule));
  }

  @Override
  public Retrofit retrofit() {
    return retrofitProvider.get();
  }

  @Override
  public HttpLoggingInterceptor loggingInterceptor() {
    return loggingInterceptorProvider.get();
  }

  @Override
  public OkHttpClient client() {
    return clientProvider.get();
  }

  @Override
  public Gson gSon() {
    return gSonProvider.get();
  }

  @Override
  public CustomAuthenticator customAuthenticator() {
    // The authenticator's DoubleCheck wrapping makes every call return the one instance.
    return customAuthenticatorProvider.get();
  }

  /**
   * Collects the ContextModule; build() fails if contextModule(...) was never called.
   */
  public static final class Builder {
    private ContextModule contextModule;

    private Builder() {
    }

    /**
     * Rejects null and returns this builder without storing the argument; the ServiceModule
     * factories in initialize take no module instance.
     */
    @Deprecated
    public Builder serviceModule(ServiceModule serviceModule) {
      Preconditions.checkNotNull(serviceModule);
      return this;
    }

    public Builder contextModule(ContextModule contextModule) {
      this.contextModule = Preconditions.checkNotNull(contextModule);
      return this;
    }

    public SingletonComponent build() {
      // Throws IllegalStateException when no ContextModule was supplied, so a component never
      // exists without one.
      Preconditions.checkBuilderRequirement(contextModule, ContextModule.class);
      return new DaggerSingletonComponent(contextModule);
    }
  }
}
