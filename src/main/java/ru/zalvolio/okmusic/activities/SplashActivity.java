/*
 * Chooses the first screen: PlayerActivity when ApiWrapper reports authentication, LoginActivity
 * otherwise. It then finishes, so it leaves the back stack. It extends AppCompatActivity, so it
 * injects itself and supplies its own RoboContext scoped map.
 */
package ru.zalvolio.okmusic.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.google.inject.Inject;
import com.google.inject.Key;

import java.util.HashMap;
import java.util.Map;

import roboguice.RoboGuice;
import roboguice.util.RoboContext;

import ru.zalvolio.okmusic.api.ApiWrapper;

public class SplashActivity extends AppCompatActivity implements RoboContext {

    @Inject
    private ApiWrapper apiWrapper;

    private final Map<Key<?>, Object> scopedObjects = new HashMap<Key<?>, Object>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Injection runs before apiWrapper is used below.
        RoboGuice.getInjector(this).injectMembersWithoutViews(this);

        super.onCreate(savedInstanceState);

        if (apiWrapper.isAuthenticated()) {
            startActivity(new Intent(this, PlayerActivity.class));
        } else {
            startActivity(new Intent(this, LoginActivity.class));
        }
        finish();
    }

    @Override
    public Map<Key<?>, Object> getScopedObjectMap() {
        return scopedObjects;
    }
}
