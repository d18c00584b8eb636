/*
 * Binds the main screen's layout to typed fields for the retry button, offline message and its
 * container, progress bar, swipe-to-refresh wrapper and web view. inflate builds
 * R.layout.activity_main and always passes the root to bind. bind checks the six views in a fixed
 * order and returns a binding only when every one is found; the first missing view stops the rest
 * with an exception. getRoot returns the FrameLayout the layout was inflated as.
 */
package com.zenretor.webview.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenretor.webview.R;

public final class ActivityMainBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    public final Button btnRetry;
    public final TextView offlineText;
    public final LinearLayout offlineView;
    public final ProgressBar progressBar;
    public final SwipeRefreshLayout swipeRefresh;
    public final WebView webView;

    private ActivityMainBinding(@NonNull FrameLayout rootView, Button btnRetry, TextView offlineText, LinearLayout offlineView, ProgressBar progressBar, SwipeRefreshLayout swipeRefresh, WebView webView) {
        this.rootView = rootView;
        this.btnRetry = btnRetry;
        this.offlineText = offlineText;
        this.offlineView = offlineView;
        this.progressBar = progressBar;
        this.swipeRefresh = swipeRefresh;
        this.webView = webView;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root is neither attached nor given layout parameters from a parent,
        // so the caller must attach getRoot() itself to show it.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // Passing parent with attachToRoot false lets the inflater build matching layout
        // parameters without adding the view. Adding happens below, so attachToParent true with a
        // null parent fails at addView.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // id holds the last looked-up view ID so the error names the missing one
        int id;
        // Lookup order matters only for which ID the error reports. With both btnRetry and webView
        // absent, the exception names btnRetry, because the chain stops at the first null.
        id = R.id.btnRetry;
        Button btnRetry = ViewBindings.findChildViewById(rootView, id);
        if (btnRetry != null) {
            id = R.id.offlineText;
            TextView offlineText = ViewBindings.findChildViewById(rootView, id);
            if (offlineText != null) {
                id = R.id.offlineView;
                LinearLayout offlineView = ViewBindings.findChildViewById(rootView, id);
                if (offlineView != null) {
                    id = R.id.progressBar;
                    ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
                    if (progressBar != null) {
                        id = R.id.swipeRefresh;
                        SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
                        if (swipeRefresh != null) {
                            id = R.id.webView;
                            WebView webView = ViewBindings.findChildViewById(rootView, id);
                            if (webView != null) {
                                // The root is cast to FrameLayout, so the layout's top element
                                // must be one; getRoot relies on the same type.
                                return new ActivityMainBinding((FrameLayout) rootView, btnRetry, offlineText, offlineView, progressBar, swipeRefresh, webView);
                            }
                        }
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

}
