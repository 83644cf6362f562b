package com.pelmevo.ios;

import android.os.Bundle;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Register Capacitor plugins BEFORE super.onCreate()
        registerPlugin(NotificationsPlugin.class);

        // The bridge is built inside super.onCreate and picks up only plugins registered by then,
        // so Notifications must be registered first or JS cannot reach it.
        super.onCreate(savedInstanceState);

        // Draw behind the system bars and pad the content view by the system bar insets
        // so WebView content does not start behind the status bar / navigation bars.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        View contentView = findViewById(android.R.id.content);
        if (contentView != null) {
            ViewCompat.setOnApplyWindowInsetsListener(contentView, (v, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());

                v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
                // Returned unconsumed so child views, including the WebView, still receive the
                // insets.
                return insets;
            });
            // Forces an inset pass in case insets were dispatched before the listener was
            // attached.
            ViewCompat.requestApplyInsets(contentView);
        }
    }
}
