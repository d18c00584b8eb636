/*
 * Binds the device-list screen's layout to typed fields. inflate builds the view tree from
 * R.layout.activity_device_list and hands the root to bind. bind looks up the scan button, device
 * list, scan progress bar and status text, and either returns a binding holding all four or
 * throws. The fields are final and set only in the private constructor, so a binding exists only
 * when every required view was found.
 */
package com.zenretor.webview.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenretor.webview.R;

public final class ActivityDeviceListBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    public final Button btnScanAgain;
    public final ListView deviceListView;
    public final ProgressBar scanProgress;
    public final TextView statusText;

    private ActivityDeviceListBinding(@NonNull LinearLayout rootView, Button btnScanAgain, ListView deviceListView, ProgressBar scanProgress, TextView statusText) {
        this.rootView = rootView;
        this.btnScanAgain = btnScanAgain;
        this.deviceListView = deviceListView;
        this.scanProgress = scanProgress;
        this.statusText = statusText;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityDeviceListBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityDeviceListBinding inflate(@NonNull LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // Inflates with attachToRoot false even when attaching, so the parent only supplies layout
        // parameters. The view is then added by hand below, which needs a non-null parent whenever
        // attachToParent is true.
        View root = inflater.inflate(R.layout.activity_device_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityDeviceListBinding bind(@NonNull View rootView) {
        // id holds the last looked-up view ID so the error names the missing one
        int id;
        id = R.id.btnScanAgain;
        Button btnScanAgain = ViewBindings.findChildViewById(rootView, id);
        if (btnScanAgain != null) {
            id = R.id.deviceListView;
            ListView deviceListView = ViewBindings.findChildViewById(rootView, id);
            if (deviceListView != null) {
                id = R.id.scanProgress;
                ProgressBar scanProgress = ViewBindings.findChildViewById(rootView, id);
                if (scanProgress != null) {
                    id = R.id.statusText;
                    TextView statusText = ViewBindings.findChildViewById(rootView, id);
                    if (statusText != null) {
                        // The cast assumes the layout root is a LinearLayout; any other root type
                        // throws ClassCastException here.
                        return new ActivityDeviceListBinding((LinearLayout) rootView, btnScanAgain, deviceListView, scanProgress, statusText);
                    }
                }
            }
        }
        // Example: if deviceListView is absent, id still holds R.id.deviceListView, so the message
        // ends with that ID's full resource name of the form package:id/deviceListView.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

}
