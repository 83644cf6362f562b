/*
 * Checks that the launched activity has the Notifications plugin registered, draws edge to edge
 * with decorFitsSystemWindows off, and turns system-bar insets into padding on the content view.
 */
package com.pelmevo.ios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;

public class MainActivityTest extends AppHost {

    @Test
    public void startHoldsNotificationsAndPadsContentBySystemBars() {
        assertNotNull(bridge.getPlugin("Notifications"));
        assertFalse(activity.getWindow().decorFitsSystemWindows());

        View content = activity.findViewById(android.R.id.content);
        // Four distinct sides, 1, 24, 3 and 48, so a swapped or dropped side shows up as a wrong
        // padding in the asserts below.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 24, 3, 48))
                .build();
        ViewCompat.dispatchApplyWindowInsets(content, insets);
        assertEquals(1, content.getPaddingLeft());
        assertEquals(24, content.getPaddingTop());
        assertEquals(3, content.getPaddingRight());
        assertEquals(48, content.getPaddingBottom());
    }
}
