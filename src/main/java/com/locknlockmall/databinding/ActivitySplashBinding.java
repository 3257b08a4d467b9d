/*
 * Binding for the splash layout: it holds only the splash image, found by id. It has no variables
 * or observed fields, so its overrides report false and bind nothing.
 */
package com.locknlockmall.databinding;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.locknlockmall.R;

/**
 * Binding of res/layout/activity_splash.xml, written by hand as the data-binding compiler would make it.
 */
public class ActivitySplashBinding extends ViewDataBinding {

    @NonNull
    public final ImageView splash;

    public ActivitySplashBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // The 0 tells ViewDataBinding that no fields are observed, so onFieldChange never gets a
        // change to handle.
        super(bindingComponent, root, 0);
        this.splash = root.findViewById(R.id.splash);
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        return false;
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
    }
}
