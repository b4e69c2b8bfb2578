/*
 * Checks that the application object builds its shared services before any activity runs, and that
 * the splash screen starts the init screen and finishes itself.
 */
package com.ixtevo.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appComesUpAndSplashStartsInit() {
        assertNotNull(App.bookStore);
        assertNotNull(App.downloadManager);
        assertNotNull(App.httpClient);
        assertTrue(App.downloadManager.getFolder().getPath().endsWith("downloads"));

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash starts the next screen during setup, so the intent is already recorded here.
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        assertEquals(InitActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
