/*
 * Checks where the main list's store entry sends the user for each store build, and what happens
 * when nothing can open the link. The store is chosen through the static IntentUtils.store, which
 * tests switch between "play", "amazon" and "samsung". Because that field outlives the test
 * instance, playBuild puts it back to "play" after every test.
 */
package com.GalleRo.KillshotEminemSong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.widget.ListView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {
    /**
     * Created anew for each test, since JUnit makes a fresh instance per test method.
     */
    MainActivity m = Robolectric.setupActivity(MainActivity.class);

    @After
    public void playBuild() {
        IntentUtils.store = "play";
    }

    /**
     * Clicks position 2 of the main list, the store entry, and returns the data of the activity it
     * started, or null when none started.
     */
    String clickStoreLink() {
        ((ListView) ((android.view.ViewGroup) m.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 2, 2);
        Intent i = shadowOf(m).getNextStartedActivity();
        return i == null ? null : i.getDataString();
    }

    @Test
    public void launcherOpensPlayStoreElseWebPage() {
        // The default build is the Play one.
        assertFalse(IntentUtils.isAmazonBuild() || IntentUtils.isSamsungBuild());
        assertEquals("market://details?id=com.GalleRo.KillshotEminemSong", clickStoreLink());
        // After WebPageTest.browser(m, "http") the link falls back to the Play web page.
        WebPageTest.browser(m, "http");
        assertEquals("http://play.google.com/store/apps/details?id=com.GalleRo.KillshotEminemSong", clickStoreLink());
        // With component b/b.B removed nothing opens the link: no activity starts and the failure
        // toast shows.
        shadowOf(m.getPackageManager()).removeActivity(new android.content.ComponentName("b", "b.B"));
        assertNull(clickStoreLink());
        assertEquals(m.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void amazonAndSamsungAddressesFromSublink() {
        IntentUtils.store = "amazon";
        assertEquals("amzn://apps/android?p=com.GalleRo.KillshotEminemSong", clickStoreLink());
        IntentUtils.store = "samsung";
        assertEquals("https://galaxystore.samsung.com/detail/com.GalleRo.KillshotEminemSong", clickStoreLink());

        // A sublink that names no app gives no Amazon id: its toast shows and nothing opens.
        IntentUtils.store = "amazon";
        Resources r = m.getResources();
        // Returning itself as application context means code that reaches resources through
        // getApplicationContext still gets the overridden getString.
        Context developerLink = new ContextWrapper(m) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public Resources getResources() {
                return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        // Only the sublink is replaced, by a developer page that names no app;
                        // every other id reads as normal.
                        return id == R.string.Market273021_sublink ? "developer?id=GalleRo" : r.getString(id);
                    }
                };
            }
        };
        new Market273021().runIntent(developerLink);
        assertNull(shadowOf(m).getNextStartedActivity());
        assertEquals(m.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }
}
