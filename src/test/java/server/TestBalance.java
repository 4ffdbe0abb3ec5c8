package server;

import org.json.JSONException;

import java.lang.reflect.Field;

/**
 * Test side only: puts money on a user's balance in the running stand-in server, so that a test
 * can follow the paid path. Balances start at 0 and the app has no way to raise them.
 */
public final class TestBalance {

    private TestBalance() {
    }

    public static void set(StubServer server, int userId, long amount) throws ReflectiveOperationException, JSONException {
        Field api = StubServer.class.getDeclaredField("api");
        api.setAccessible(true);
        Field db = Api.class.getDeclaredField("db");
        db.setAccessible(true);
        Store store = (Store) db.get(api.get(server));
        store.users.get(userId).put("balance", amount);
    }
}
