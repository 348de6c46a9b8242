/*
 * Binds ApiWrapper to the object returned by ApiWrapperImpl.getInstance for the application
 * context, so each injection point that asks for ApiWrapper receives that one instance. Because
 * toInstance is used, the instance is obtained once, when Guice calls configure.
 */
package ru.zalvolio.okmusic.di;

import android.app.Application;
import android.content.Context;

import com.google.inject.Binder;

import ru.zalvolio.okmusic.api.ApiWrapper;
import ru.zalvolio.okmusic.api.ApiWrapperImpl;

/**
 * Dependency injection module.
 */
public class DependencyInjectionModule implements com.google.inject.Module {

    private final Context appContext;

    public DependencyInjectionModule(Application application) {
        appContext = application;
    }

    @Override
    public void configure(Binder binder) {
        binder.bind(ApiWrapper.class).toInstance(ApiWrapperImpl.getInstance(appContext));
    }

}
