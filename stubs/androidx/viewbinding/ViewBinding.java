/*
 * Stand-in for androidx.viewbinding (the registry serves no androidx.databinding:viewbinding): the
 * one member that the generated bindings in com.zenretor.webview.databinding implement.
 */
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewBinding {
    @NonNull
    View getRoot();
}
