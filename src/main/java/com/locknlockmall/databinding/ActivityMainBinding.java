/*
 * Binding for the main screen's layout: the constructor looks up the web view, its container and
 * the progress bar by id. The progress value goes through setProgress, which moves the bar at
 * once; executeBindings applies the stored value again when the binding framework runs it.
 */
package com.locknlockmall.databinding;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.locknlockmall.R;

/**
 * Binding of res/layout/activity_main.xml, written by hand as the data-binding compiler would make it:
 * the web view, its layout, and the variable "progress" bound to the progress bar.
 */
public class ActivityMainBinding extends ViewDataBinding {

    @NonNull
    public final WebView webview;

    @NonNull
    public final ViewGroup webviewLayout;

    @NonNull
    private final ProgressBar progressBar;

    private int mProgress;

    public ActivityMainBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // The 0 tells ViewDataBinding that no observable fields are tracked, which fits
        // onFieldChange returning false.
        super(bindingComponent, root, 0);
        // Each id must exist in the inflated layout, since findViewById gives null for a missing
        // id whatever the @NonNull marks say.
        this.webview = root.findViewById(R.id.webview);
        this.webviewLayout = root.findViewById(R.id.webview_layout);
        this.progressBar = root.findViewById(R.id.progress_bar);
    }

    /**
     * The value is kept as well as shown, so a later executeBindings puts the same number back on
     * the bar.
     */
    public void setProgress(int progress) {
        this.mProgress = progress;
        progressBar.setProgress(progress);
    }

    public int getProgress() {
        return mProgress;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // No variable id is accepted here, so "progress" can only be changed through setProgress.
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
        // Puts back the last value given to setProgress, or 0 if it was never called.
        progressBar.setProgress(mProgress);
    }
}
