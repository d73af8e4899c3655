/*
 * Hosts a native activity and gives the native side access to Android services: a check for Vulkan
 * support, a sign-in popup, Google Play Billing, a browser sign-in redirect, in-app updates,
 * encrypted key-value storage, an exit dialog and save-file cleanup. Most operations are
 * asynchronous. A call resets an int state field, a library callback or background thread later
 * writes a result code into it, and a getter lets the caller poll that code. Billing keeps its
 * shared state in fields: the lazily created client, the sku map, the fetched details, the last
 * purchase and the restored purchases. So ResetItems and the item requests must run before prices
 * or a billing flow can find details.
 */
package jp.co.valriria.subscription.Disgaearefine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Space;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.common.SignInButton;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each billing, login, popup and update result is kept as a plain field and read back through a
 * getter, so callers poll for results rather than receive callbacks.
 */
class RebootableActivity extends NativeActivity {
    /**
     * Implemented in the VKC native library, so it can only be called after onCreate has loaded
     * that library.
     */
    public native boolean VulkanSupportCheck();

    /**
     * Returns the activity most recently stored by onCreate, or null if onCreate has not run yet
     * in this process.
     */
    public static Activity GetInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Vulkanの必要なfeatureをサポートしているかのサンプル . 独自に定義を作っても良い
        JniFunctions.s_isVulkanSupport = false;
        // The library is loaded and probed only on API 24 and later; on older devices
        // s_isVulkanSupport stays false and the native method is never called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            System.loadLibrary("VKC");
            JniFunctions.s_isVulkanSupport = VulkanSupportCheck();
        }
        // Set after super.onCreate, so GetInstance returns this instance once creation has passed
        // that point.
        instance = this;
    }

    /**
     * Launches BootActivity in a new task before killing the process. The new activity is started
     * in a fresh process, and all native and static state, including instance, starts over.
     */
    public void Reboot() {
        Intent i = new Intent(this, BootActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * True from OpenIntent until the next onResume, which is how a caller can tell that an
     * external app or browser is in front.
     */
    public boolean IsBusyExternal() {
        return isBusyExternal;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The sign-in redirect reaches the running instance here; onResume reads it from getIntent.
        setIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning from any external screen ends the busy period, whatever the outcome.
        isBusyExternal = false;

        Intent intent = getIntent();
        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                Map<String, String> data = new HashMap<>();
                String query = uri.getQuery();
                if (query != null) {
                    // Splits the query on "&" and then "=" without URL-decoding. A pair with no
                    // "=" is dropped, a repeated key keeps its last value, and "a=b=c" stores a ->
                    // b because only the first two pieces are used.
                    for (String str : query.split("&")) {
                        String[] s = str.split("=");
                        if (s.length >= 2) {
                            data.put(s[0], s[1]);
                        }
                    }
                }

                // Login states set here are: 1 when a code came back, and 3 when an error came
                // back. For state 3, loginErrorMessage holds "message", or else "error", or else
                // "".
                if (data.containsKey("login_code")) {
                    loginCode = data.get("login_code");
                    loginState = 1;
                } else {
                    if (data.containsKey("message")) {
                        loginErrorMessage = data.get("message");
                    } else if (data.containsKey("error")) {
                        loginErrorMessage = data.get("error");
                        String description = data.get("error_description");
                        Log.d("LoginError", loginErrorMessage + ": " + description);
                    } else {
                        loginErrorMessage = "";
                    }
                    loginState = 3;
                }
                // Clearing the data keeps the same redirect from being read twice. A later
                // onResume with this intent finds no URI and sets state 4, replacing 1 or 3, so
                // the caller must read the result before the activity resumes again.
                intent.setData(null);
            } else {
                // State 4 means the activity resumed with no redirect data.
                loginState = 4;
            }
        } else {
            // State 2 means there was no intent at all.
            loginState = 2;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        System.out.println("onWindowFocusChangedよばれた");
        super.onWindowFocusChanged(hasFocus);
        // All notifications are cleared whenever the window loses focus, not only when the app
        // goes to the background.
        if (!hasFocus) {
            NotificationUtil.DeleteAllNotifications(this);
        }
    }

    /**
     * Builds the full-screen popup on the UI thread. The null checks make repeated calls do
     * nothing while a popup exists. The column is 40% of the decor width with 30% margins on each
     * side, so a 1000-pixel-wide window gives a 400-pixel column starting at x=300.
     */
    public void MakeSigninButton() {
        Activity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("MakeSignin", "Start");
                if (linearLayout == null && signinPopup == null) {
                    Log.d("MakeSignin", "null check");
                    linearLayout = new LinearLayout(activity);
                    linearLayout.setGravity(Gravity.CENTER);
                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                    // Sizes come from the decor view at call time. If the window has not been laid
                    // out yet, these are 0 and every derived size becomes 0.
                    int screenWidth = activity.getWindow().getDecorView().getWidth();
                    int screenHeight = activity.getWindow().getDecorView().getHeight();
                    Log.d("MakeSignin", "make linear(" + screenWidth + "," + screenHeight + ")");
                    LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams((int) (screenWidth * 0.4), screenHeight);
                    lllp.setMarginStart((int) (screenWidth * 0.3));
                    lllp.setMarginEnd((int) (screenWidth * 0.3));
                    linearLayout.setLayoutParams(lllp);

                    signinButton = new SignInButton(activity);
                    signinButton.setSize(SignInButton.SIZE_STANDARD);
                    Log.d("MakeSignin", "make google signin");
                    signinButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Button states are 1 for appleButton, 2 for signinButton and 3 for
                            // close. Both sign-in buttons are disabled at once, so a second tap
                            // cannot overwrite the state before PopButtonState reads it.
                            signinButtonState = 2;
                            Log.d("MakeSignin", "press google signin");
                            SetSigninButtonEnabled(false);
                        }
                    });

                    appleButton = new ImageButton(activity);
                    appleButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    final Resources resources = getResources();
                    Bitmap appleBitmap = BitmapFactory.decodeResource(resources, R.drawable.appleid_button);
                    // Scales the bitmap so its width fills the column and keeps its aspect ratio.
                    // With a 1000-pixel window and a 200x40 bitmap, hscale is 2 and the button
                    // becomes 400x80.
                    double hscale = (screenWidth * 0.4) / appleBitmap.getWidth();

                    Log.d("MakeSignin", "make apple signin");
                    appleButton.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.appleid_button, null));
                    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams((int) (screenWidth * 0.4), (int) (appleBitmap.getHeight() * hscale));
                    appleButton.setLayoutParams(lp);

                    // Gives signinButton a size 2.5% larger than appleButton. Continuing the
                    // example, 400x80 becomes 410x82 after truncation to int.
                    lp = new ViewGroup.LayoutParams((int) (lp.width * 1.025),
                            (int) (lp.height * 1.025));
                    signinButton.setLayoutParams(lp);

                    appleButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            signinButtonState = 1;
                            Log.d("MakeSignin", "press apple signin");
                            SetSigninButtonEnabled(false);
                        }
                    });

                    // Darkens the background tint while pressed and clears it on release.
                    // Returning false leaves the event unconsumed, so the click listener still
                    // fires.
                    appleButton.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, @NonNull MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    v.setBackgroundTintList(ColorStateList.valueOf(Color.argb(64, 0, 0, 0)));
                                    v.setBackgroundTintMode(PorterDuff.Mode.SRC_OVER);
                                    break;
                                case MotionEvent.ACTION_UP:
                                    v.setBackgroundTintList(ColorStateList.valueOf(Color.argb(0, 0, 0, 0)));
                                    v.setBackgroundTintMode(PorterDuff.Mode.SRC_OVER);
                                    break;
                            }
                            return false;
                        }
                    });

                    closeButton = new Button(activity);
                    Bitmap closeBitmap = BitmapFactory.decodeResource(resources, R.drawable.close_button);
                    // The close button is 15% of the window width and keeps the bitmap's aspect
                    // ratio. A 1000-pixel window and a 100x50 bitmap give cscale 1.5 and a 150x75
                    // button.
                    double cscale = (screenWidth * 0.15) / closeBitmap.getWidth();

                    closeButton.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.close_button, null));
                    ViewGroup.LayoutParams clp = new ViewGroup.LayoutParams((int) (screenWidth * 0.15), (int) (closeBitmap.getHeight() * cscale));
                    closeButton.setLayoutParams(clp);
                    closeButton.setText("閉じる");
                    closeButton.setTextColor(Color.WHITE);

                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            signinButtonState = 3;
                            Log.d("MakeSignin", "press close");
                            SetSigninButtonEnabled(false);
                        }
                    });

                    closeButton.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, @NonNull MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    // The close button uses a darker pressed tint (alpha 128) than
                                    // appleButton (alpha 64).
                                    v.setBackgroundTintList(ColorStateList.valueOf(Color.argb(128, 0, 0, 0)));
                                    v.setBackgroundTintMode(PorterDuff.Mode.SRC_OVER);
                                    break;
                                case MotionEvent.ACTION_UP:
                                    v.setBackgroundTintList(ColorStateList.valueOf(Color.argb(0, 0, 0, 0)));
                                    v.setBackgroundTintMode(PorterDuff.Mode.SRC_OVER);
                                    break;
                            }
                            return false;
                        }
                    });

                    Space space1 = new Space(activity);
                    // Both spacers share this one 60-pixel-high params object and separate the
                    // three buttons vertically.
                    ViewGroup.LayoutParams slp = new ViewGroup.LayoutParams(0, 60);
                    space1.setLayoutParams(slp);
                    Log.d("MakeSignin", "make space");

                    Space space2 = new Space(activity);
                    space2.setLayoutParams(slp);
                    Log.d("MakeSignin", "make space2");

                    linearLayout.addView(appleButton);
                    linearLayout.addView(space1);
                    linearLayout.addView(signinButton);
                    linearLayout.addView(space2);
                    linearLayout.addView(closeButton);
                    Log.d("MakeSignin", "add views");

                    // The popup covers the whole decor view. Outside touches are disabled, so only
                    // the three buttons react until the popup is removed.
                    signinPopup = new PopupWindow();
                    signinPopup.setOutsideTouchable(false);
                    Log.d("MakeSignin", getWindow().getDecorView().getWidth() + "," + getWindow().getDecorView().getHeight());
                    signinPopup.setContentView(linearLayout);
                    signinPopup.setWidth(getWindow().getDecorView().getWidth());
                    signinPopup.setHeight(getWindow().getDecorView().getHeight());

                    // Nulling signinPopup on dismiss lets a later MakeSigninButton build a new
                    // popup, provided linearLayout has also been cleared.
                    signinPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            signinPopup = null;
                        }
                    });

                    signinPopup.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);

                    // Applied after showAtLocation so that the popup's own window keeps the
                    // navigation and status bars hidden while it is shown.
                    signinPopup.getContentView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                    Log.d("MakeSignin", "add linear");
                }
            }
        });
    }

    /**
     * Runs only when a popup exists. It drops the layout and button references before dismissing,
     * and the dismiss listener then clears signinPopup, which resets both fields MakeSigninButton
     * checks.
     */
    public void DeleteSigninButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (linearLayout != null && signinPopup != null) {
                    linearLayout.removeAllViews();
                    ((ViewGroup) getWindow().getDecorView()).removeView(linearLayout);
                    linearLayout = null;
                    signinButton = null;
                    appleButton = null;
                    signinPopup.dismiss();
                }
            }
        });
    }

    /**
     * Read-and-clear: a close press returns 3 once, then 0 on every call until another button is
     * pressed.
     */
    public int PopButtonState() {
        int state = signinButtonState;
        signinButtonState = 0;
        return state;
    }

    /**
     * Does nothing before MakeSigninButton has created both buttons or after DeleteSigninButton
     * has cleared them.
     */
    public void SetSigninButtonEnabled(boolean b) {
        if (signinButton != null && appleButton != null) {
            signinButton.setEnabled(b);
            appleButton.setEnabled(b);
        }
    }

    //----- BillingManager --------
    int GetConnectState() {
        // Connection states are 0 while connecting, 1 when setup succeeded, 2 when setup failed
        // and 3 after the service disconnected.
        return connectState;
    }

    int GetBillingState() {
        // Billing states are 0 before launch, 1 when the purchase flow was shown, 2 when launching
        // failed and 3 when no details existed for the sku.
        return billingState;
    }

    /**
     * Creates the client once and reuses it afterwards; every billing entry point calls this
     * first. The purchase listener sets purchaseState to 1 and keeps the last purchase in the
     * list. A cancel sets 2. Any other result sets 3, including OK with a null list. OK with an
     * empty list leaves purchaseState unchanged.
     */
    public void InitializeBilling() {
        if (billingClient != null)
            return;

        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                    for (Purchase purchase : purchases) {
                        lastPurchase = purchase;
                        purchaseState = 1;
                    }
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                    purchaseState = 2;
                } else {
                    purchaseState = 3;
                }
            }
        };

        billingClient = BillingClient.newBuilder(this).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
    }

    public void StartConnection() {
        InitializeBilling();
        // Reset to 0 before the asynchronous setup, so polling sees "pending" until one of the
        // callbacks below runs.
        connectState = 0;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    connectState = 1;
                } else {
                    connectState = 2;
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                connectState = 3;
            }
        });
    }

    /**
     * Queries the skus one at a time on a background thread, polling every 100 ms until each
     * callback has run. Only the first detail returned per sku is kept. skus must first be set up
     * by ResetItems and the Add methods.
     */
    private void RequestItems() {
        ExecutorService pool = Executors.newSingleThreadExecutor();
        pool.submit(() -> {
            InitializeBilling();

            final int[] successNumber = {0};
            // A fresh list replaces the previous details, so prices and billing flows only see
            // skus from the latest request.
            skuDetailsList = new ArrayList<>();
            requestItemState = 0;
            for (Map.Entry<String, String> e : skus.entrySet()) {
                List<String> skuArray = new ArrayList<>();
                skuArray.add(e.getKey());
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuArray).setType(e.getValue());
                final boolean[] isFinish = {false};
                billingClient.querySkuDetailsAsync(params.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(
                                BillingResult billingResult,
                                List<SkuDetails> skuDetailsList) {
                            // Process the result.
                            if (billingResult.getResponseCode() ==
                                    BillingClient.BillingResponseCode.OK &&
                                    !skuDetailsList.isEmpty()) {
                                RebootableActivity.this.skuDetailsList.add(skuDetailsList.get(0));
                                successNumber[0] ++;
                                System.out.println("購入情報取得成功！");
                            } else {
                                System.out.println("購入情報取得失敗");
                            }
                            isFinish[0] = true;
                        }
                    });
                while (!isFinish[0]) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            }

            if (successNumber[0] == skus.size()) {
                requestItemState = 1;
            } else {
                requestItemState = 2;
            }

            // The final state is 1 when at least one sku returned details and 2 when none did. For
            // example, two skus with one failure end at 1, and an empty sku map ends at 2.
            if(successNumber[0] <= 0) {
                requestItemState = 2;
            }else{
                requestItemState = 1;
            }
        });
        // shutdown lets the submitted task run to completion and then ends the thread; the method
        // returns before the task finishes.
        pool.shutdown();
    }

    public void ResetItems() {
        // skus starts as null, so this must be called before any Add method or item request.
        skus = new HashMap<>();
    }

    public void AddRequestSubscriptionItem(String sku) {
        // The map key is the sku, so adding the same sku again replaces its type with the later
        // one.
        skus.put(sku, BillingClient.SkuType.SUBS);
    }

    public void AddRequestInAppItem(String sku) {
        skus.put(sku, BillingClient.SkuType.INAPP);
    }

    public int GetRequestItemState() {
        return requestItemState;
    }

    /**
     * Linear search by sku over the details fetched by the latest item request. It returns null
     * when the sku was not fetched.
     */
    private SkuDetails GetSkuDetails(String sku) {
        for (SkuDetails skuDetails : skuDetailsList) {
            if (skuDetails.getSku().equals(sku)) {
                return skuDetails;
            }
        }
        return null;
    }

    public String GetPrice(String sku) {
        SkuDetails skuDetails = GetSkuDetails(sku);
        // Returns "" for a sku without details; otherwise the price string comes from the billing
        // library.
        if (skuDetails == null)
            return "";
        return skuDetails.getPrice();
    }

    /**
     * Asynchronous: IsFinishCheckChangeGrade turns true when the callback has run. Only an account
     * with exactly one subscription counts, and that purchase's last sku is used. Owning normalSku
     * while asking for simpleSku is a downgrade; the reverse is an upgrade. Any other case leaves
     * both flags false. The billing client must already exist.
     */
    public void CheckChangeGrade(String sku, String normalSku, String simpleSku) {
        isUpgrade = false;
        isDowngrade = false;
        isFinishCheckChangeGrade = false;
        currentSubscriptionPurchase = null;
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, List<Purchase> list) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null && list.size() == 1) {
                    currentSubscriptionPurchase = list.get(0);
                }

                String currentSubscription = "";
                if (currentSubscriptionPurchase != null) {
                    // When a purchase lists several skus, the last one is taken as the current
                    // subscription.
                    for (String currentSku : currentSubscriptionPurchase.getSkus()) {
                        currentSubscription = currentSku;
                    }

                    if (currentSubscription.equals(normalSku) && sku.equals(simpleSku)) {
                        isDowngrade = true;
                    } else if (currentSubscription.equals(simpleSku) && sku.equals(normalSku)) {
                        isUpgrade = true;
                    }
                }
                isFinishCheckChangeGrade = true;
            }
        });
    }

    public boolean IsFinishCheckChangeGrade() {
        return isFinishCheckChangeGrade;
    }

    public boolean IsChangeGrade() {
        return isUpgrade || isDowngrade;
    }

    public void ResetReceipts() {
        lastPurchase = null;
    }

    /**
     * Clears the billing state, purchase state and last purchase before starting. The replacement
     * settings come from the latest CheckChangeGrade, so a stale check from another sku still
     * affects this launch.
     */
    public void LaunchBilling(String sku, String uuid) {
        billingState = 0;
        purchaseState = 0;
        ResetReceipts();
        SkuDetails skuDetails = GetSkuDetails(sku);
        if (skuDetails == null) {
            billingState = 3;
            return;
        }

        BillingFlowParams.Builder params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails);

        if (isUpgrade || isDowngrade) {
            // An upgrade replaces the old subscription at once at full price; a downgrade takes
            // effect at the next renewal.
            int prorationMode = BillingFlowParams.ProrationMode.IMMEDIATE_AND_CHARGE_FULL_PRICE;
            if (isDowngrade) {
                prorationMode = BillingFlowParams.ProrationMode.DEFERRED;
            }
            params.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder().setOldSkuPurchaseToken(currentSubscriptionPurchase.getPurchaseToken()).setReplaceSkusProrationMode(prorationMode).build());
        }

        // The uuid is converted by HexToBase64 and split: the first 64 characters become the
        // account id and the rest the profile id. An 88-character result gives 64 and 24
        // characters.
        if (!uuid.isEmpty()) {
            String base64 = HexToBase64Util.HexToBase64(uuid);
            params.setObfuscatedAccountId(base64.substring(0, 64));
            params.setObfuscatedProfileId(base64.substring(64));
        }

        // OK only means the purchase screen opened. The purchase outcome arrives later through the
        // purchase listener, which sets purchaseState.
        if (LaunchBillingParam(params.build()).getResponseCode() == BillingClient.BillingResponseCode.OK) {
            billingState = 1;
        } else {
            billingState = 2;
        }
    }

    /**
     * Creates the client if needed so launchBillingFlow always has one.
     */
    private BillingResult LaunchBillingParam(BillingFlowParams order) {
        InitializeBilling();
        return billingClient.launchBillingFlow(this, order);
    }

    /**
     * Sets state 1 for a purchased or pending item that is unacknowledged, or that is acknowledged
     * with exactly one sku. It sets 5 for an acknowledged purchase with several skus, and 6 for
     * any other purchase state.
     */
    private void handlePurchase(Purchase purchase) {
        purchaseState = 0;
        InitializeBilling();

        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED ||
                purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            if (!purchase.isAcknowledged()) {
                purchaseState = 1;
            } else if (purchase.getSkus().size() == 1) {
                purchaseState = 1;
            } else {
                purchaseState = 5;
                //アイテム数異常
            }
        } else {
            purchaseState = 6;
            //課金状態異常
        }
    }

    /**
     * Holds the code from whichever purchase operation last wrote it: the purchase listener,
     * handlePurchase or QueryPurchasesAll.
     */
    public int GetPurchaseState() {
        return purchaseState;
    }

    /**
     * Encodes the purchase's original JSON as URL-safe Base64 without padding; for example "{}"
     * becomes "e30". lastPurchase must be set, which happens when the purchase listener reports
     * state 1.
     */
    public String GetPurchaseBase64Json() {
        String jsonStr = lastPurchase.getOriginalJson();
        byte[] encoded = Base64.getUrlEncoder().withoutPadding().encode(jsonStr.getBytes(StandardCharsets.UTF_8));
        return new String(encoded, StandardCharsets.UTF_8);
    }

    public String GetPurchaseSignature() {
        return lastPurchase.getSignature();
    }

    /**
     * Returns the first restored purchase that lists the sku. Subscriptions are added before
     * in-app purchases, so a subscription match comes first.
     */
    private Purchase GetRestoredPurchase(String sku) {
        for (Purchase p : restoredPurchases) {
            for (String t : p.getSkus()) {
                if (t.equals(sku)) {
                    return p;
                }
            }
        }
        return null;
    }

    /**
     * Same encoding as GetPurchaseBase64Json, but it returns "" when no restored purchase has the
     * sku.
     */
    public String GetRestoredPurchaseBase64Json(String sku) {
        Purchase restoredPurchase = GetRestoredPurchase(sku);
        if (restoredPurchase == null)
            return "";

        String jsonStr = restoredPurchase.getOriginalJson();
        byte[] encoded = Base64.getUrlEncoder().withoutPadding().encode(jsonStr.getBytes(StandardCharsets.UTF_8));
        return new String(encoded, StandardCharsets.UTF_8);
    }

    public String GetRestoredPurchaseSignature(String sku) {
        Purchase restoredPurchase = GetRestoredPurchase(sku);
        if (restoredPurchase == null)
            return "";
        return restoredPurchase.getSignature();
    }

    public void ResetRestoredReceipts() {
        restoredPurchases.clear();
    }

    /**
     * Runs on a background thread. It clears earlier results, then queries subscriptions and
     * in-app purchases one after the other, polling every 100 ms for each callback. The "not
     * exists" flags are set only when a query succeeds with an empty list.
     */
    public void QueryPurchasesAll() {
        ExecutorService pool = Executors.newSingleThreadExecutor();
        pool.submit(() -> {
            final boolean[] notExistsSubscription = {false};
            final boolean[] notExistsInApp = {false};
            final boolean[] isFinish = {false};

            purchaseState = 0;
            ResetRestoredReceipts();

            InitializeBilling();
            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, List<Purchase> list) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                        if (list.size() >= 1) {
                            for (Purchase p : list) {
                                restoredPurchases.add(p);
                            }
                        } else {
                            notExistsSubscription[0] = true;
                        }
                    }
                    isFinish[0] = true;
                }
            });
            while (!isFinish[0]) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }

            // Resetting the flag makes the next loop wait for the in-app callback and not return
            // at once.
            isFinish[0] = false;
            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, List<Purchase> list) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                        if (list.size() >= 1) {
                            for (Purchase p : list) {
                                restoredPurchases.add(p);
                            }
                        } else {
                            notExistsInApp[0] = true;
                        }
                    }
                    isFinish[0] = true;
                }
            });
            while (!isFinish[0]) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }

            // State 8 means both queries succeeded with nothing owned. State 10 means nothing was
            // restored but at least one query did not succeed; for example, no subscriptions plus
            // a failed in-app query gives 10. State 1 means purchases were found.
            if (notExistsSubscription[0] && notExistsInApp[0]) {
                purchaseState = 8;
            } else {
                if (restoredPurchases.isEmpty()) {
                    purchaseState = 10;
                } else {
                    purchaseState = 1;
                    for (Purchase p : restoredPurchases) {
                        for (String sku : p.getSkus()) {
                            System.out.println("restoredSku: " + sku);
                        }
                        System.out.println("restoredOrderId: " + p.getOrderId());
                    }
                }
            }
        });
        pool.shutdown();
    }

    //----- LoginHelper ---------
    public String GetLoginCode() {
        return loginCode;
    }

    public int GetLoginState() {
        return loginState;
    }

    public String GetLoginErrorMessage() {
        return loginErrorMessage;
    }

    /**
     * Resets the login result before opening the URL. The redirect back comes in through
     * onNewIntent and is parsed in onResume.
     */
    public void OpenSigninIntent(String signinUrl) {
        loginState = 0;
        loginCode = "";
        OpenIntent(signinUrl);
    }

    public void OpenIntent(String url) {
        // Marks the app busy until the next onResume. The view intent is started with request code
        // 0.
        isBusyExternal = true;
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivityForResult(intent, 0);
    }

    //----- Others ---------
    public String GetPackageName() {
        return getPackageName();
    }

    public String GetAppVersionName() {
        try {
            // Returns "" if the package lookup fails.
            return this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public String GetAppVersionCode() {
        String ret = "";
        try {
            // Concatenating the int turns the code into a string, so 12 becomes "12". If the
            // lookup fails, the result stays "".
            ret += this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return ret;
    }

    /**
     * Update states are 0 while checking, 1 when the immediate update flow started, 2 when no
     * update is available or immediate updates are not allowed, 3 when launching the flow failed
     * and 4 when the info request failed. The flow is started with request code 300.
     */
    public void CheckUpdate() {
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        checkUpdateState = 0;

        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                try {
                    appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, 300);
                    checkUpdateState = 1;
                } catch (IntentSender.SendIntentException e) {
                    checkUpdateState = 3;
                }
            } else {
                checkUpdateState = 2;
            }
        });
        appUpdateInfoTask.addOnFailureListener(e -> checkUpdateState = 4);
    }

    int GetCheckUpdateState() {
        return checkUpdateState;
    }

    void SaveEncryptedValue(String keyStr, String valueStr) {
        try {
            // The master key alias is created on first use and reused afterwards. All three
            // encrypted-value methods open the same "secret_shared_prefs" file with the same
            // schemes, so their values are shared.
            String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            SharedPreferences sharedPreferences = EncryptedSharedPreferences.create(
                    "secret_shared_prefs",
                    masterKeyAlias,
                    this,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(keyStr, valueStr);
            // apply writes in the background, and errors are only printed, so a caller cannot tell
            // whether the save succeeded.
            editor.apply();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    String GetEncryptedValue(String keyStr) {
        try {
            String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            SharedPreferences sharedPreferences = EncryptedSharedPreferences.create(
                    "secret_shared_prefs",
                    masterKeyAlias,
                    this,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
            // Returns "" both for a missing key and for any crypto or I/O error, so those cases
            // look alike to callers.
            return sharedPreferences.getString(keyStr, "");
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    void DeleteEncryptedValue(String keyStr) {
        try {
            String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            SharedPreferences sharedPreferences = EncryptedSharedPreferences.create(
                    "secret_shared_prefs",
                    masterKeyAlias,
                    this,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove(keyStr);
            // commit writes synchronously, unlike SaveEncryptedValue's apply.
            editor.commit();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void SaveLoginToken(String loginToken){
        // All three token methods use the same "login_token" key in the encrypted store.
        SaveEncryptedValue("login_token", loginToken);
    }

    String GetLoginToken(){
        return GetEncryptedValue("login_token");
    }

    void DeleteLoginToken(){
        DeleteEncryptedValue("login_token");
    }

    void OpenExitDialog(String title, String message){
        // The dialog is built on the calling thread but shown on the UI thread. It sets no buttons
        // and is not cancelable, so back and outside taps do not close it.
        AlertDialog.Builder builder= new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setTitle(title)
                .setCancelable(false);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                builder.create().show();
                // Reset to false each time the dialog is shown.
                isDismissExitDialog = false;
            }
        });
    }

    boolean IsDismissExitDialog(){
        return isDismissExitDialog;
    }

    void DeleteSaveFiles(){
        // Deletes each direct child of the app's files directory whose path contains ".save.". For
        // example, "slot1.save.dat" is deleted but "save.dat" is not. A failed delete is logged
        // and the loop goes on.
        File dir = this.getFilesDir();
        for (File file : dir.listFiles()) {
            System.out.println("ファイル: " + file);
            if(file.getPath().indexOf(".save.") != -1){
                if (!file.delete()) {
                    System.out.println("セーブ削除失敗！！");
                }
            }
        }
    }

    /**
     * Uses the same ".save." test as DeleteSaveFiles. It returns true when no file matches,
     * including when the directory is empty.
     */
    boolean IsDefaultSaveFiles(){
        File dir = this.getFilesDir();
        for (File file : dir.listFiles()) {
            if(file.getPath().indexOf(".save.") != -1){
                return false;
            }
        }
        return true;
    }

    private final String TAG = "RebootableActivity";
    /**
     * Static, so it is shared across the process, and Reboot resets it by killing the process.
     */
    private static Activity instance;
    boolean isBusyExternal = false;
    private String loginCode = "";
    /**
     * Login states: 0 after OpenSigninIntent, 1 code received, 2 no intent, 3 error, 4 resumed
     * without redirect data.
     */
    private int loginState;
    private String loginErrorMessage = "";
    private LinearLayout linearLayout = null;
    private SignInButton signinButton = null;
    private PopupWindow signinPopup = null;
    /**
     * Written by the popup's click listeners on the UI thread and cleared by PopButtonState.
     */
    private int signinButtonState = 0;
    private int connectState;
    private int billingState;
    private int purchaseState;
    /**
     * Maps each sku to its billing type (subscription or in-app) and is read by the item request.
     */
    private HashMap<String, String> skus;
    /**
     * Set by the purchase listener and cleared by LaunchBilling; the purchase JSON and signature
     * getters read it.
     */
    Purchase lastPurchase;
    List<Purchase> restoredPurchases = new ArrayList<>();
    private int requestItemState;
    /**
     * Null until an item request runs, then replaced with a new list on each request.
     */
    List<SkuDetails> skuDetailsList = null;
    boolean isFinishCheckChangeGrade = false;
    boolean isUpgrade = false;
    boolean isDowngrade = false;
    private ImageButton appleButton = null;
    private Button closeButton = null;
    private BillingClient billingClient = null;
    int checkUpdateState = 0;
    /**
     * Set by CheckChangeGrade only when exactly one subscription exists. Its token is passed as
     * the old purchase when LaunchBilling replaces a subscription.
     */
    Purchase currentSubscriptionPurchase = null;
    AppUpdateManager appUpdateManager;
    boolean isDismissExitDialog = false;
}
