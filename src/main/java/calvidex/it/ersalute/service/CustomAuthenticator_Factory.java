/*
 * Builds CustomAuthenticator objects for Dagger's Factory contract. The stored Context provider is
 * asked for a Context on every get() call, and that Context goes through the static newInstance to
 * the constructor.
 */
package calvidex.it.ersalute.service;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CustomAuthenticator_Factory implements Factory<CustomAuthenticator> {
  private final Provider<Context> contextProvider;

  public CustomAuthenticator_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public CustomAuthenticator get() {
    // Nothing is cached, so each call yields a new authenticator.
    return newInstance(contextProvider.get());
  }

  public static CustomAuthenticator_Factory create(Provider<Context> contextProvider) {
    return new CustomAuthenticator_Factory(contextProvider);
  }

  public static CustomAuthenticator newInstance(Context context) {
    return new CustomAuthenticator(context);
  }
}
