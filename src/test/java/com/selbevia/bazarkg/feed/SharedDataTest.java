/*
 * Checks the lookup maps that the launcher screen loads into the application object, and the login
 * state built from a server token. The first test starts SplashActivity and waits until it starts
 * its next screen, which is taken as the sign that the dictionary is in place, before querying
 * names, category leaves and regions. The second test logs in through the server's login endpoint
 * and passes the token to loginUser. It then checks that logout clears both the in-memory copy and
 * the preference copy.
 */
package com.selbevia.bazarkg.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.selbevia.bazarkg.SplashActivity;
import com.selbevia.bazarkg.common.SharedData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

/** The application's dictionary maps, as the launcher builds them, and its login from a token. */
public class SharedDataTest extends FeedTestBase {

    @Test
    public void theLaunchersDictionaryGivesCategoriesWithTheirParentsAndRegionsWithTheirTowns() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // peekNextStartedActivity looks at the started intent without removing it.
        waitUntil("the dictionary", () -> shadowOf(splash).peekNextStartedActivity() != null);

        assertEquals("Electronics", app.parseProperty("category", 2));
        assertEquals("som", app.parseProperty("currency", 1, "sign"));
        // An unknown region id gives an empty string rather than null or an exception.
        assertEquals("", app.parseProperty("region", 99));

        // Leaves only, each with its top category, its parent and the names down to it.
        Map<String, JSONObject> leaves = app.getMapData("categoryChildren");
        // Category 5 has a child, so it is not a leaf and is absent from the map.
        assertFalse(leaves.containsKey("5"));
        JSONObject laptops = leaves.get("6");
        // Laptops sits three levels deep: its root is 2 and its direct parent 5. Its breadcrumb is
        // stored as the string form of the list.
        assertEquals(2, laptops.getInt("rootParentId"));
        assertEquals(5, laptops.getInt("parentId"));
        assertEquals("[Electronics, Computers, Laptops]", laptops.getString("breadcrumb"));
        // A leaf after a sibling with children keeps its own parent.
        JSONObject accessories = leaves.get("7");
        // Accessories comes after Computers, which has children, yet its parent stays 2 and its
        // breadcrumb has two levels.
        assertEquals(2, accessories.getInt("parentId"));
        assertEquals("[Electronics, Accessories]", accessories.getString("breadcrumb"));

        // A region's towns are nested in its map entry. The second town's id resolves through the
        // town lookup, and districts resolve by their own id.
        JSONArray towns = app.getMapData("region").get("10").getJSONArray("towns");
        assertEquals("Tokmok", towns.getJSONObject(0).getString("name"));
        assertEquals("Kant", app.parseProperty("town", towns.getJSONObject(1).getInt("id")));
        assertEquals("Central district", app.parseProperty("district", 22));
    }

    @Test
    public void aTokenFromTheServersLoginGivesTheUserAndTheShopUntilLogout() throws Exception {
        String token = serverData("POST", "/login_check", "username", "+996550500600", "password", "dealer123").getString("token");
        app.loginUser(token, app.getContentResolver());
        assertTrue(SharedData.isLoggedIn);
        // The user id comes back as a String, and dealer_id in the user object ties this user to
        // shop 1.
        assertEquals("3", app.getUserId_2());
        assertEquals(1, app.getUserObject().getInt("dealer_id"));
        assertEquals(token, app.getStringFromPref("token"));

        app.logout();
        assertFalse(SharedData.isLoggedIn);
        // After logout the user id is an empty string, not null.
        assertEquals("", app.getUserId_2());
        assertNull(SharedData.token);
        assertNull(app.getStringFromPref("token"));
        // A payload that is no JSON gives no user.
        assertNull(app.parseTokenToJson("eyJhbGciOiJIUzI1NiJ9.bm90IGpzb24.c2ln"));
    }
}
