/*
 * Checks that the launcher's first two list entries open the audio screen and the web page screen,
 * and that Up from each starts the launcher again and finishes the screen.
 */
package com.GalleRo.KillshotEminemSong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private static Intent clickEntry(int position) {
        // A new launcher per call; its list is the first child of the content view, and the
        // clicked entry's started intent is returned.
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, position, position);
        return shadowOf(launcher).getNextStartedActivity();
    }

    private static void assertUpReturnsToLauncher(Activity screen) {
        ShadowActivity shadow = shadowOf(screen);
        // clickMenuItem returns true only if the screen handled the home item.
        assertTrue(shadow.clickMenuItem(android.R.id.home));
        Intent up = shadow.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void audioEntryOpensTheAudioScreenAndUpReturns() {
        Intent intent = clickEntry(0);
        assertEquals(Audio436494.class.getName(), intent.getComponent().getClassName());
        // The host binds the screen's services, as the device would.
        Application app = RuntimeEnvironment.getApplication();
        // The audio screen binds the player and cache services; each binding is stubbed with the
        // binder of a service set up separately, so the screen can connect.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.setupService(AudioService.class).onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), Robolectric.setupService(AudioCacheService.class).onBind(null));
        assertUpReturnsToLauncher(Robolectric.buildActivity(Audio436494.class, intent).setup().get());
    }

    @Test
    public void webEntryOpensTheWebPageScreenAndUpReturns() {
        Intent intent = clickEntry(1);
        assertEquals(Html106482.class.getName(), intent.getComponent().getClassName());
        assertUpReturnsToLauncher(Robolectric.buildActivity(Html106482.class, intent).setup().get());
    }
}
