/*
 * Starts the demo activity against a local AdServer and checks that the offer wall reads its
 * config: four apps, Tile Quest first, and a game-list post whose unknowkey begins with 'call'.
 * Sdk.reset runs before each test, and the server lives for the whole class.
 */
package com.fenrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import adserver.AdServer;

import org.joor.Reflect;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import support.Sdk;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    static AdServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new AdServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void reset() {
        Sdk.reset();
    }

    @Test
    public void mainActivityStartsAndLoadsTheOfferWallConfig() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        final com.fenrotec.ad.AdManager wall = com.fenrotec.ad.AdManager.getInstance();
        // The test waits for the load by polling the wall's private loaded flag through
        // reflection.
        Sdk.waitFor(() -> Reflect.on(wall).<Boolean>get("loaded"));
        assertEquals(4, wall.adList.size());
        assertEquals("Tile Quest", wall.adList.get(0).appName);
        assertTrue(server.posts("/iwa/game_list").get(0).getString("unknowkey").startsWith("call"));
    }
}
