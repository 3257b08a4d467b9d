/*
 * Picks the binding class for a layout id: getDataBinder compares the id with the app's two
 * layouts and builds the matching binding on the given root view. Each other lookup in this mapper
 * returns null or 0.
 */
package com.locknlockmall;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.locknlockmall.databinding.ActivityMainBinding;
import com.locknlockmall.databinding.ActivitySplashBinding;

/**
 * The app's binding mapper, written by hand as the Android build generates it: maps each layout to its
 * binding class.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        if (layoutId == R.layout.activity_main) {
            return new ActivityMainBinding(component, view);
        }
        if (layoutId == R.layout.activity_splash) {
            return new ActivitySplashBinding(component, view);
        }
        // Any layout id other than these two gives null, not an exception.
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // Layouts with several root views are not mapped, so this overload gives null for every
        // id.
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        return 0;
    }

    @Override
    public String convertBrIdToString(int localId) {
        return null;
    }
}
