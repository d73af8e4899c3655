/*
 * Exercises the billing calls the engine makes on RebootableActivity against a store that the
 * @Before step fills with two subscriptions and one in-app product before a fresh launch. Item
 * requests and restores finish later, so tests poll the state getters with await. Purchases are
 * checked by decoding the returned Base64 JSON. The state codes asserted are 1 for success, 2 for
 * a failed request or cancelled purchase, 3 for an unknown product and 8 for a restore with
 * nothing owned.
 */
package jp.co.valriria.subscription.Disgaearefine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.IntSupplier;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private static final String NORMAL = "premium";
    private static final String SIMPLE = "premium_simple";
    private static final String GEMS = "gems100";
    /** 64 bytes in hex: their Base64 is 86 characters, split 64 + 22 into the obfuscated ids. */
    private static final String UUID_HEX = "0123456789abcdef".repeat(8);

    private RebootableActivity game;

    @Before
    public void openStore() throws Exception {
        // Resets the store's static state, so every test starts from the same three products.
        BillingClient.resetStore();
        BillingClient.addProduct(NORMAL, BillingClient.SkuType.SUBS, "¥980");
        BillingClient.addProduct(SIMPLE, BillingClient.SkuType.SUBS, "¥480");
        BillingClient.addProduct(GEMS, BillingClient.SkuType.INAPP, "¥120");
        game = AppStart.launch().get();
    }

    /**
     * Polls every 50 ms, at most 100 times (about 5 s), while the state still equals notValue,
     * then returns the last value read. On timeout it returns notValue, and the caller's assert
     * fails.
     */
    private static int await(IntSupplier state, int notValue) throws InterruptedException {
        for (int i = 0; i < 100 && state.getAsInt() == notValue; i++) {
            Thread.sleep(50);
        }
        return state.getAsInt();
    }

    /** Asks for both subscriptions and the given in-app items; the engine calls the private RequestItems through JNI. */
    private void requestItems(String... inApp) throws Exception {
        game.ResetItems();
        game.AddRequestSubscriptionItem(NORMAL);
        game.AddRequestSubscriptionItem(SIMPLE);
        for (String sku : inApp) {
            game.AddRequestInAppItem(sku);
        }
        assertEquals(1, invokeRequestItems());
    }

    private int invokeRequestItems() throws Exception {
        // RequestItems is private, so reflection calls it the way the engine does. Its result
        // arrives later, hence the poll away from state 0.
        Method requestItems = RebootableActivity.class.getDeclaredMethod("RequestItems");
        requestItems.setAccessible(true);
        requestItems.invoke(game);
        return await(game::GetRequestItemState, 0);
    }

    private static JSONObject decode(String base64Json) throws Exception {
        // Uses the URL-safe decoder, since the purchase JSON comes back in the URL-safe Base64
        // alphabet.
        return new JSONObject(new String(Base64.getUrlDecoder().decode(base64Json), StandardCharsets.UTF_8));
    }

    /**
     * A purchase needs the item query and the grade check to have finished before LaunchBilling.
     * The empty second argument attaches no account ids.
     */
    private void buy(String sku) throws Exception {
        requestItems();
        game.CheckChangeGrade(sku, NORMAL, SIMPLE);
        assertTrue(game.IsFinishCheckChangeGrade());
        game.LaunchBilling(sku, "");
        assertEquals(1, game.GetPurchaseState());
    }

    @Test
    public void connectionIsSetUp() {
        game.StartConnection();
        assertEquals(1, game.GetConnectState());
    }

    @Test
    public void pricesOfTheRequestedItems() throws Exception {
        // "unknown" is not in the store, so its price comes back empty while the known items still
        // get theirs.
        requestItems(GEMS, "unknown");
        assertEquals("¥120", game.GetPrice(GEMS));
        assertEquals("¥980", game.GetPrice(NORMAL));
        assertEquals("", game.GetPrice("unknown"));
    }

    @Test
    public void aRequestWithNoKnownItemFails() throws Exception {
        game.ResetItems();
        game.AddRequestInAppItem("unknown");
        assertEquals(2, invokeRequestItems());
    }

    @Test
    public void purchaseWithTheObfuscatedIds() throws Exception {
        BillingClient.approvePayments(true);
        game.StartConnection();
        requestItems(GEMS);
        game.CheckChangeGrade(NORMAL, NORMAL, SIMPLE);
        assertTrue(game.IsFinishCheckChangeGrade());
        assertFalse(game.IsChangeGrade());

        game.LaunchBilling(NORMAL, UUID_HEX);
        assertEquals(1, game.GetBillingState());
        assertEquals(1, game.GetPurchaseState());
        // Billing state 1 only says the launch was accepted. Purchase state 1 and a non-empty
        // signature show the flow completed.
        JSONObject json = decode(game.GetPurchaseBase64Json());
        String ids = HexToBase64Util.HexToBase64(UUID_HEX);
        assertEquals(NORMAL, json.getString("productId"));
        assertEquals(ids.substring(0, 64), json.getString("obfuscatedAccountId"));
        assertEquals(ids.substring(64), json.getString("obfuscatedProfileId"));
        assertFalse(game.GetPurchaseSignature().isEmpty());

        game.LaunchBilling(GEMS, "");
        json = decode(game.GetPurchaseBase64Json());
        assertEquals(GEMS, json.getString("productId"));
        // With an empty id argument the JSON has no account id field at all, rather than an empty
        // one.
        assertFalse(json.has("obfuscatedAccountId"));

        game.LaunchBilling("unknown", "");
        // Launching a product that the query never returned gives billing state 3.
        assertEquals(3, game.GetBillingState());
    }

    @Test
    public void anUnpaidFlowIsCancelled() throws Exception {
        game.StartConnection();
        requestItems();
        game.LaunchBilling(NORMAL, "");
        assertEquals(1, game.GetBillingState());
        // approvePayments is not called here, so the flow launches (billing state 1) but the
        // purchase ends as 2.
        assertEquals(2, game.GetPurchaseState());
    }

    @Test
    public void upgradeAndDowngradeAreToldApart() throws Exception {
        BillingClient.approvePayments(true);
        game.StartConnection();
        buy(SIMPLE);
        // With SIMPLE owned, checking NORMAL reports an upgrade. After NORMAL is bought, checking
        // SIMPLE reports a downgrade, and the current subscription is NORMAL.
        game.CheckChangeGrade(NORMAL, NORMAL, SIMPLE);
        assertTrue(game.isUpgrade && !game.isDowngrade);
        game.LaunchBilling(NORMAL, "");

        game.CheckChangeGrade(SIMPLE, NORMAL, SIMPLE);
        assertTrue(game.isDowngrade && !game.isUpgrade);
        assertEquals(NORMAL, game.currentSubscriptionPurchase.getSkus().get(0));
    }

    @Test
    public void restoreGivesTheOwnedPurchases() throws Exception {
        BillingClient.approvePayments(true);
        game.StartConnection();
        buy(NORMAL);
        String bought = game.GetPurchaseBase64Json();
        String signature = game.GetPurchaseSignature();

        // The new activity instance holds no purchase of its own, so the restored JSON and
        // signature must come from the store query.
        game = AppStart.launch().get();
        game.QueryPurchasesAll();
        assertEquals(1, await(game::GetPurchaseState, 0));
        assertEquals(bought, game.GetRestoredPurchaseBase64Json(NORMAL));
        assertEquals(signature, game.GetRestoredPurchaseSignature(NORMAL));
        // Products that are not owned restore as empty strings.
        assertEquals("", game.GetRestoredPurchaseBase64Json(GEMS));
        assertEquals("", game.GetRestoredPurchaseSignature(GEMS));
    }

    @Test
    public void restoreWithNothingOwnedGivesEight() throws Exception {
        game.QueryPurchasesAll();
        // The fresh store owns nothing, and the restore then settles on 8 rather than 1.
        assertEquals(8, await(game::GetPurchaseState, 0));
    }
}
