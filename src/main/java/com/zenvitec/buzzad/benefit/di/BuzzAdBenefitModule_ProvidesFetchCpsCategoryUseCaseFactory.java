/*
 * Wires FetchCpsCategoryUseCase into Dagger: get() pulls a BuzzAdBenefitBaseComponent from the
 * stored provider and passes it to the static method. That method calls the module singleton and
 * rejects a null result.
 */
package com.zenvitec.buzzad.benefit.di;

import com.zenvitec.buzzad.benefit.core.ad.domain.usecase.FetchCpsCategoryUseCase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class BuzzAdBenefitModule_ProvidesFetchCpsCategoryUseCaseFactory implements Factory<FetchCpsCategoryUseCase> {
  private final Provider<BuzzAdBenefitBaseComponent> componentProvider;

  public BuzzAdBenefitModule_ProvidesFetchCpsCategoryUseCaseFactory(
      Provider<BuzzAdBenefitBaseComponent> componentProvider) {
    this.componentProvider = componentProvider;
  }

  /**
   * This static path and the public constructor both just store the provider, which is not invoked
   * until get() runs.
   */
  public static BuzzAdBenefitModule_ProvidesFetchCpsCategoryUseCaseFactory create(
      Provider<BuzzAdBenefitBaseComponent> componentProvider) {
    return new BuzzAdBenefitModule_ProvidesFetchCpsCategoryUseCaseFactory(componentProvider);
  }

  public static FetchCpsCategoryUseCase providesFetchCpsCategoryUseCase(
      BuzzAdBenefitBaseComponent component) {
    // checkNotNull throws a NullPointerException carrying this message if the module returns null.
    return Preconditions.checkNotNull(BuzzAdBenefitModule.INSTANCE.providesFetchCpsCategoryUseCase(component), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public FetchCpsCategoryUseCase get() {
    return providesFetchCpsCategoryUseCase(componentProvider.get());
  }
}
