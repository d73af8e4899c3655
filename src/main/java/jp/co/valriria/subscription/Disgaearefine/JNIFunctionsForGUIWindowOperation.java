/*
 * Builds and shows one popup dialog at a time over an Activity: a WebView that shows either a URL
 * or an HTML string, above a row of one or two image-backed buttons. Each Show method sets the
 * static showing flag on the calling thread, then builds and shows the window on the UI thread
 * through runOnUiThread. Button clicks and WebView load events only write static flags, which
 * callers poll through IsResponded, IsAgreed and IsSuccessLoad. Callers end the dialog with
 * Dismiss, which clears the answer flags and hides the window. SetActiveYesButton enables or greys
 * out the yes button kept by Show2ButtonWindow.
 */
package jp.co.valriria.subscription.Disgaearefine;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

public class JNIFunctionsForGUIWindowOperation
{
	/**
	 * Set by ViewClient and reset only by the two URL-based Show methods; the HTML variants
	 * neither reset them nor install ViewClient, so during an HTML dialog these flags still hold
	 * the last URL load's outcome.
	 */
	static boolean	isLoaded, isLoadError;
	/**
	 * Holds the dialog most recently built; each Show run replaces it on the UI thread, and
	 * Dismiss reads it.
	 */
	static PopupWindow	messagePopupWindow;
	/**
	 * Set to true only by a yes click in a two-button dialog and to false by a no click; a
	 * one-button click leaves it unchanged. Dismiss resets it.
	 */
	static boolean agreed;
	/**
	 * Set to true by any button click and reset only by Dismiss, so one click stays visible to
	 * polling until Dismiss.
	 */
	static boolean responded;
	/**
	 * Set on the calling thread before any UI work, so a second Show call made before the first
	 * dialog appears returns early; cleared only on the UI thread inside Dismiss.
	 */
	static boolean showing;
	/**
	 * Only Show2ButtonWindow assigns this and nothing clears it, so it keeps pointing at the yes
	 * button of the last such dialog.
	 */
	static ButtonWithScaleAnimation waitYesButton;
	
	/**
	 * Returns at once while the UI thread builds the dialog, which loads URL and has a single
	 * button that only sets responded; the window itself appears one more message-queue turn
	 * later, because showing is posted.
	 */
	public static void Show1ButtonWindow(final Activity activity, final String URL, final String buttonText )
	{
		// すでに開いている場合は何もしない
		if(showing)return;
		// Reset before leaving the calling thread, so a poll of IsSuccessLoad made just after this
		// call cannot see the previous page's result.
		isLoaded = false;
		isLoadError = false;
		showing = true;
		
		activity.runOnUiThread( new Runnable(){
			public void run(){
				// 画像に対するアスペクト比
				Bitmap windowImage = BitmapFactory.decodeResource(activity.getResources(), R.drawable.dialog_window );
				// The bitmap is decoded only to get its width-to-height ratio; e.g. a 1000x500
				// image gives 2.0, which the fitting step below uses.
				double windowImageRate = (double)windowImage.getWidth() / (double)windowImage.getHeight();
				Bitmap buttonImage = BitmapFactory.decodeResource(activity.getResources(), R.drawable.yes_button );
				double buttonImageRate = (double)buttonImage.getWidth() / (double)buttonImage.getHeight();
				
				// ポップアップウィンドウに対する各パーツのアスペクト比は合わせる
				final int totalWidth = (int)((double)activity.getWindow().getDecorView().getWidth()*0.75);
				// Sizes come from the decor view's laid-out size; if it has not been laid out yet,
				// it reports 0 and every size below becomes 0.
				final int totalHeight = (int)((double)activity.getWindow().getDecorView().getHeight()*0.85);
				// The WebView gets the top 80% of the dialog height and the button row the
				// remaining 20%.
				int webViewHeight = (int)((double)totalHeight*0.8);
				int webViewWidth = totalWidth;
				// Fits the dialog image's ratio into the WebView box; e.g. a 1920x1080 decor view
				// gives 1440x918, a box of 1440x734 (ratio 1.96); an image ratio of 1.5 narrows
				// the width to 1101, while 2.5 shrinks the height to 576.
				if( windowImageRate < (double)webViewWidth/(double)webViewHeight ){
					// 上下をピッタリにした時、左右をあまらせる
					webViewWidth = (int)( (double)webViewHeight * windowImageRate );
				}else{
					// 左右を合わせた時、上下をあまらせる
					webViewHeight = (int)( (double)webViewWidth / windowImageRate );
				}
				// Each button cell is half the dialog width and the full row height; with the
				// numbers above, that is 720x183.
				int buttonLayoutHeight = (int)((double)totalHeight*0.2);
				double buttonLayoutWidth = (double)totalWidth * 0.5;
				// ボタンの本体
				int buttonWidth = (int)(buttonLayoutWidth*0.9);
				// The button starts at 90% of its cell's width and the full row height, then is
				// fitted to the yes_button ratio; e.g. a 648x183 box (3.54) with an image ratio of
				// 3.0 becomes 549x183.
				int buttonHeight = (int)((double)buttonLayoutHeight*1.0);
				if( buttonImageRate < (double)buttonWidth/(double)buttonHeight ){
					// 上下をピッタリにした時、左右をあまらせる
					buttonWidth = (int)( (double)buttonHeight * buttonImageRate );
				}else{
					// 左右を合わせた時、上下をあまらせる
					buttonHeight = (int)( (double)buttonWidth / buttonImageRate );
				}
				
				// The dialog frame image becomes the WebView's own background, so the page draws
				// over the frame and the frame scales with the WebView's fitted size.
				Drawable backgroundImageDrawable = activity.getResources().getDrawable(R.drawable.dialog_window);
				WebView messageWebView = new WebView(activity);
				messageWebView.setBackground(backgroundImageDrawable);
				messageWebView.loadUrl( URL );
				messageWebView.getSettings().setJavaScriptEnabled(true);
				// ViewClient writes isLoaded and isLoadError, which IsSuccessLoad reads.
				messageWebView.setWebViewClient( new ViewClient() );
				
				Drawable yesButtonImageDrawable = activity.getResources().getDrawable(R.drawable.yes_button);
				ButtonWithScaleAnimation yesButton = new ButtonWithScaleAnimation(activity);
				yesButton.setText( buttonText );
				yesButton.setBackground(yesButtonImageDrawable);
				yesButton.setOnClickListener( new View.OnClickListener(){
					// Only responded is set; agreed keeps its value, which is false after a
					// Dismiss.
					public void onClick(View view){responded = true;}
				} );
				yesButton.setGravity(Gravity.CENTER);
				
				LinearLayout yesButtonLayout = new LinearLayout(activity);
				yesButtonLayout.setBackgroundColor(0);
				yesButtonLayout.setGravity(Gravity.CENTER);
				// The button gets its fitted size inside a cell whose gravity centers it.
				yesButtonLayout.addView( yesButton, buttonWidth, buttonHeight );
				// Uniform autosize scales the label to the button bounds given just above, so long
				// texts shrink instead of being cut.
				yesButton.setAutoSizeTextTypeWithDefaults( TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM );
				
				LinearLayout buttonLayout = new LinearLayout(activity);
				buttonLayout.setBackgroundColor(0);
				buttonLayout.setGravity(Gravity.CENTER);
				buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
				// The row is the full dialog width and centers this single half-width cell, so the
				// lone button sits in the middle.
				buttonLayout.addView( yesButtonLayout, (int)buttonLayoutWidth, buttonLayoutHeight );
				
				LinearLayout mainLayout = new LinearLayout(activity);
				mainLayout.setBackgroundColor(0);
				mainLayout.setOrientation(LinearLayout.VERTICAL);
				mainLayout.setGravity(Gravity.CENTER);
				// Stacks the WebView over the button row; when the WebView was narrowed by the
				// fit, the layout's center gravity centers it.
				mainLayout.addView( messageWebView, webViewWidth, webViewHeight );
				mainLayout.addView( buttonLayout, totalWidth, buttonLayoutHeight );
				
				messagePopupWindow = new PopupWindow(activity);
				messagePopupWindow.setWidth( totalWidth );
				messagePopupWindow.setHeight( totalHeight );
				// With clipping off, the window may extend past the screen edges instead of being
				// pushed back inside them.
				messagePopupWindow.setClippingEnabled(false);
				messagePopupWindow.setContentView(mainLayout);
				// A transparent window background, so areas outside the frame image and buttons
				// show the activity beneath.
				messagePopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				{
					// Debug output to standard out only.
					System.out.println("totalWidth: " + totalWidth );
					System.out.println("totalHeight: " + totalHeight );
				}
				messagePopupWindow.setAnimationStyle( R.style.popup_window );
				final View decorView = activity.getWindow().getDecorView();
				{
					System.out.println("scaleX: " + decorView.getScaleX() + ", scaleY: " + decorView.getScaleY() );
					System.out.println("width: " + decorView.getWidth() + ", height: " + decorView.getHeight() );
				}
				// Showing is posted to the decor view's queue, so it runs after this runnable
				// returns.
				decorView.post(() -> {
					messagePopupWindow.showAtLocation(decorView, Gravity.CENTER, 0, 0 );
					messagePopupWindow.update();
				});
				// Runs before the posted show, on a window that is not yet showing.
				messagePopupWindow.update();
			}
		} );
	}
	
	/**
	 * Two-button dialog for a URL: yes sets responded and agreed, no sets responded and clears
	 * agreed; isPurchase only swaps the yes image. Unlike Show1ButtonWindow, it shows the window
	 * directly inside the UI-thread run.
	 */
	public static void Show2ButtonWindow(final Activity activity, final String URL, final String yesButtonText, final String noButtonText, final boolean isPurchase )
	{
		if(showing)return;
		showing = true;
		isLoaded = false;
		isLoadError = false;
		
		activity.runOnUiThread( new Runnable(){
			public void run(){
				// 画像に対するアスペクト比の取得
				Bitmap windowImage = BitmapFactory.decodeResource(activity.getResources(), R.drawable.dialog_window );
				double windowImageRate = (double)windowImage.getWidth() / (double)windowImage.getHeight();
				Bitmap buttonImage = BitmapFactory.decodeResource(activity.getResources(), R.drawable.yes_button );
				// Both buttons are sized from the yes_button ratio, even when the yes button uses
				// buy_button and for the no image.
				double buttonImageRate = (double)buttonImage.getWidth() / (double)buttonImage.getHeight();
				
				// ウィンドウサイズ
				final int totalWidth = (int)((double)activity.getWindow().getDecorView().getWidth()*0.75);
				final int totalHeight = (int)((double)activity.getWindow().getDecorView().getHeight()*0.85);
				int webViewHeight = (int)((double)totalHeight*0.8);
				int webViewWidth = totalWidth;
				if( windowImageRate < (double)webViewWidth/(double)webViewHeight ){
					// 上下をピッタリにした時、左右をあまらせる
					webViewWidth = (int)( (double)webViewHeight * windowImageRate );
				}else{
					// 左右を合わせた時、上下をあまらせる
					webViewHeight = (int)( (double)webViewWidth / windowImageRate );
				}
				int buttonLayoutHeight = (int)((double)totalHeight*0.2);
				double buttonLayoutWidth = (double)totalWidth * 0.5;
				
				// ボタンの本体
				int buttonWidth = (int)(buttonLayoutWidth*0.9);
				int buttonHeight = (int)((double)buttonLayoutHeight*1.0);
				if( buttonImageRate < (double)buttonWidth/(double)buttonHeight ){
					// 上下をピッタリにした時、左右をあまらせる
					buttonWidth = (int)( (double)buttonHeight * buttonImageRate );
				}else{
					// 左右を合わせた時、上下をあまらせる
					buttonHeight = (int)( (double)buttonWidth / buttonImageRate );
				}
				
				// ウェブビュー
				Drawable backgroundImageDrawable = activity.getResources().getDrawable(R.drawable.dialog_window);
				WebView messageWebView = new WebView(activity);
				messageWebView.setBackground(backgroundImageDrawable);
				messageWebView.loadUrl( URL );
				messageWebView.getSettings().setJavaScriptEnabled(true);
				messageWebView.setWebViewClient( new ViewClient() );
				
				// The buy_button image is drawn in the size fitted to yes_button.
				Drawable yesButtonImageDrawable = isPurchase ? activity.getResources().getDrawable(R.drawable.buy_button) : activity.getResources().getDrawable(R.drawable.yes_button);
				Drawable noButtonImageDrawable = activity.getResources().getDrawable(R.drawable.no_button);
				
				// YES ボタン
				ButtonWithScaleAnimation yesButton = new ButtonWithScaleAnimation(activity);
				yesButton.setText( yesButtonText );
				yesButton.setBackground(yesButtonImageDrawable);
				yesButton.setOnClickListener( new View.OnClickListener(){
					public void onClick(View view){responded = true; agreed = true;}
				} );
				yesButton.setGravity(Gravity.CENTER);
				// Kept so SetActiveYesButton can enable or disable this button later; no other
				// Show method sets it.
				waitYesButton = yesButton;
				LinearLayout yesButtonLayout = new LinearLayout(activity);
				yesButtonLayout.setBackgroundColor(0);
				yesButtonLayout.setGravity(Gravity.CENTER);
				yesButtonLayout.addView( yesButton, buttonWidth, buttonHeight );
				yesButton.setAutoSizeTextTypeWithDefaults( TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM );
				
				// NO ボタン
				ButtonWithScaleAnimation noButton = new ButtonWithScaleAnimation(activity);
				noButton.setText( noButtonText );
				noButton.setBackground(noButtonImageDrawable);
				noButton.setOnClickListener( new View.OnClickListener(){
					public void onClick(View view){responded = true; agreed = false;}
				} );
				noButton.setGravity(Gravity.CENTER);
				
				LinearLayout noButtonLayout = new LinearLayout(activity);
				noButtonLayout.setBackgroundColor(0);
				noButtonLayout.setGravity(Gravity.CENTER);
				noButtonLayout.addView( noButton, buttonWidth, buttonHeight );
				noButton.setAutoSizeTextTypeWithDefaults( TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM );
				
				// ボタンレイアウト
				LinearLayout buttonLayout = new LinearLayout(activity);
				buttonLayout.setBackgroundColor(0);
				buttonLayout.setGravity(Gravity.CENTER);
				buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
				buttonLayout.addView( yesButtonLayout, (int)buttonLayoutWidth, buttonLayoutHeight );
				// The two half-width cells together fill the row: yes on the left, no on the
				// right.
				buttonLayout.addView( noButtonLayout, (int)buttonLayoutWidth, buttonLayoutHeight );
				
				// メインレイアウト
				LinearLayout mainLayout = new LinearLayout(activity);
				mainLayout.setBackgroundColor(0);
				mainLayout.setOrientation(LinearLayout.VERTICAL);
				mainLayout.setGravity(Gravity.CENTER);
				mainLayout.addView( messageWebView, webViewWidth, webViewHeight );
				mainLayout.addView( buttonLayout, totalWidth, buttonLayoutHeight );
				
				// ウィンドウ
				messagePopupWindow = new PopupWindow(activity);
				messagePopupWindow.setWidth( totalWidth );
				messagePopupWindow.setHeight( totalHeight );
				messagePopupWindow.setClippingEnabled(false);
				messagePopupWindow.setContentView(mainLayout);
				messagePopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				messagePopupWindow.setAnimationStyle( R.style.popup_window );
				
				// Shown at once from this run rather than posted.
				messagePopupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0 );
				messagePopupWindow.update();
			}
		} );
	}
	
	/**
	 * One-button dialog whose content is htmlText rather than a URL; no ViewClient is set and the
	 * load flags are left untouched, so IsSuccessLoad says nothing about this content.
	 */
	public static void Show1ButtonWindowHtml(final Activity activity, final String htmlText, final String buttonText )
	{
		if(showing)return;
		showing = true;
		
		activity.runOnUiThread( new Runnable(){
			public void run(){
				// 画像に対するアスペクト比
				Bitmap windowImage = BitmapFactory.decodeResource(activity.getResources(), R.drawable.dialog_window );
				double windowImageRate = (double)windowImage.getWidth() / (double)windowImage.getHeight();
				Bitmap yesButtonImage = BitmapFactory.decodeResource(activity.getResources(), R.drawable.yes_button );
				double yesButtonImageRate = (double)yesButtonImage.getWidth() / (double)yesButtonImage.getHeight();
				
				// ウィンドウサイズ
				final int totalWidth = (int)((double)activity.getWindow().getDecorView().getWidth()*0.75);
				final int totalHeight = (int)((double)activity.getWindow().getDecorView().getHeight()*0.85);
				int webViewHeight = (int)((double)totalHeight*0.8);
				int webViewWidth = totalWidth;
				if( windowImageRate < (double)webViewWidth/(double)webViewHeight ){
					// 上下をピッタリにした時、左右をあまらせる
					webViewWidth = (int)( (double)webViewHeight * windowImageRate );
				}else{
					// 左右を合わせた時、上下をあまらせる
					webViewHeight = (int)( (double)webViewWidth / windowImageRate );
				}
				int buttonLayoutHeight = (int)((double)totalHeight*0.2);
				double buttonLayoutWidth = (double)totalWidth * 0.5;
				
				// ボタンの本体
				int buttonWidth = (int)(buttonLayoutWidth*0.9);
				int buttonHeight = (int)((double)buttonLayoutHeight*1.0);
				if( yesButtonImageRate < (double)buttonWidth/(double)buttonHeight ){
					// 上下をピッタリにした時、左右をあまらせる
					buttonWidth = (int)( (double)buttonHeight * yesButtonImageRate );
				}else{
					// 左右を合わせた時、上下をあまらせる
					buttonHeight = (int)( (double)buttonWidth / yesButtonImageRate );
				}
				
				// ウェブビュー
				Drawable backgroundImageDrawable = activity.getResources().getDrawable(R.drawable.dialog_window);
				WebView messageWebView = new WebView(activity);
				messageWebView.setBackground(backgroundImageDrawable);
				// A zero (transparent) color for the page itself, so the frame image set just
				// above shows through the HTML.
				messageWebView.setBackgroundColor(0);
				// Default font size, in CSS pixels, for text the HTML does not size itself; the
				// wide-viewport settings below then scale it with the page.
				messageWebView.getSettings().setDefaultFontSize(40);
				// The HTML string is passed as base64, so '#' and '%' stay as they are. Its charset is
				// given in the MIME type.
				messageWebView.loadData(Base64.encodeToString(htmlText.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), "text/html; charset=utf-8", "base64");
				// With overview mode and a wide viewport, the page is laid out at its viewport
				// width and zoomed out to fit the WebView's width.
				messageWebView.getSettings().setLoadWithOverviewMode(true);
				messageWebView.getSettings().setUseWideViewPort(true);
				messageWebView.getSettings().setJavaScriptEnabled(true);
				
				// Yes ボタン
				Drawable yesButtonImageDrawable = activity.getResources().getDrawable(R.drawable.yes_button);
				ButtonWithScaleAnimation yesButton = new ButtonWithScaleAnimation(activity);
				yesButton.setText( buttonText );
				yesButton.setBackground(yesButtonImageDrawable);
				yesButton.setOnClickListener( new View.OnClickListener(){
					// Prints a marker, then sets only responded; agreed is untouched.
					public void onClick(View view){ {System.out.println("************** responded **************");} responded = true; }
				} );
				yesButton.setGravity(Gravity.CENTER);
				
				LinearLayout yesButtonLayout = new LinearLayout(activity);
				yesButtonLayout.setBackgroundColor(0);
				yesButtonLayout.setGravity(Gravity.CENTER);
				yesButtonLayout.addView( yesButton, buttonWidth, buttonHeight );
				yesButton.setAutoSizeTextTypeWithDefaults( TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM );
				
				// ボタンレイアウト
				LinearLayout buttonLayout = new LinearLayout(activity);
				buttonLayout.setBackgroundColor(0);
				buttonLayout.setGravity(Gravity.CENTER);
				buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
				buttonLayout.addView( yesButtonLayout, (int)buttonLayoutWidth, buttonLayoutHeight );
				
				// メインレイアウト
				LinearLayout mainLayout = new LinearLayout(activity);
				mainLayout.setBackgroundColor(0);
				mainLayout.setOrientation(LinearLayout.VERTICAL);
				mainLayout.setGravity(Gravity.CENTER);
				mainLayout.addView( messageWebView, webViewWidth, webViewHeight );
				mainLayout.addView( buttonLayout, totalWidth, buttonLayoutHeight );
				
				messagePopupWindow = new PopupWindow(activity);
				messagePopupWindow.setWidth( totalWidth );
				messagePopupWindow.setHeight( totalHeight );
				messagePopupWindow.setClippingEnabled(false);
				messagePopupWindow.setContentView(mainLayout);
				messagePopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				messagePopupWindow.setAnimationStyle( R.style.popup_window );
				
				messagePopupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0 );
				messagePopupWindow.update();
				// Debug print of the popup object.
				System.out.println(messagePopupWindow);
			}
		} );
	}
	
	/**
	 * Like Show2ButtonWindow but with HTML content and no load tracking; it does not set
	 * waitYesButton, so SetActiveYesButton still acts on a button from an earlier
	 * Show2ButtonWindow, if there was one.
	 */
	public static void Show2ButtonWindowHtml(final Activity activity, final String htmlText, final String yesButtonText, final String noButtonText, final boolean isPurchase )
	{
		if(showing)return;
		showing = true;
		
		activity.runOnUiThread( new Runnable(){
			public void run(){
				// 画像に対するアスペクト比
				Bitmap windowImage = BitmapFactory.decodeResource(activity.getResources(), R.drawable.dialog_window );
				double windowImageRate = (double)windowImage.getWidth() / (double)windowImage.getHeight();
				Bitmap yesButtonImage = BitmapFactory.decodeResource(activity.getResources(), R.drawable.yes_button );
				double yesButtonImageRate = (double)yesButtonImage.getWidth() / (double)yesButtonImage.getHeight();
				
				// ウィンドウサイズ
				final int totalWidth = (int)((double)activity.getWindow().getDecorView().getWidth()*0.75);
				final int totalHeight = (int)((double)activity.getWindow().getDecorView().getHeight()*0.85);
				int webViewHeight = (int)((double)totalHeight*0.8);
				int webViewWidth = totalWidth;
				if( windowImageRate < (double)webViewWidth/(double)webViewHeight ){
					// 上下をピッタリにした時、左右をあまらせる
					webViewWidth = (int)( (double)webViewHeight * windowImageRate );
				}else{
					// 左右を合わせた時、上下をあまらせる
					webViewHeight = (int)( (double)webViewWidth / windowImageRate );
				}
				int buttonLayoutHeight = (int)((double)totalHeight*0.2);
				double buttonLayoutWidth = (double)totalWidth * 0.5;
				
				// ボタンの本体
				int buttonWidth = (int)(buttonLayoutWidth*0.9);
				int buttonHeight = (int)((double)buttonLayoutHeight*1.0);
				if( yesButtonImageRate < (double)buttonWidth/(double)buttonHeight ){
					// 上下をピッタリにした時、左右をあまらせる
					buttonWidth = (int)( (double)buttonHeight * yesButtonImageRate );
				}else{
					// 左右を合わせた時、上下をあまらせる
					buttonHeight = (int)( (double)buttonWidth / yesButtonImageRate );
				}
				
				// ウェブビュー
				Drawable backgroundImageDrawable = activity.getResources().getDrawable(R.drawable.dialog_window);
				WebView messageWebView = new WebView(activity);
				messageWebView.setBackground(backgroundImageDrawable);
				messageWebView.setBackgroundColor(0);
				messageWebView.getSettings().setDefaultFontSize(40);
				messageWebView.loadData(Base64.encodeToString(htmlText.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), "text/html; charset=utf-8", "base64");
				messageWebView.getSettings().setLoadWithOverviewMode(true);
				messageWebView.getSettings().setUseWideViewPort(true);
				messageWebView.getSettings().setJavaScriptEnabled(true);
				
				Drawable yesButtonImageDrawable = isPurchase ? activity.getResources().getDrawable(R.drawable.buy_button) : activity.getResources().getDrawable(R.drawable.yes_button);
				Drawable noButtonImageDrawable = activity.getResources().getDrawable(R.drawable.no_button);
				
				// YES ボタン
				ButtonWithScaleAnimation yesButton = new ButtonWithScaleAnimation(activity);
				yesButton.setText( yesButtonText );
				yesButton.setBackground(yesButtonImageDrawable);
				yesButton.setOnClickListener( new View.OnClickListener(){
					// Marks the dialog as answered and accepted.
					public void onClick(View view){ {System.out.println("************** YES CLICKED **************");} responded = true; agreed = true; }
				} );
				yesButton.setGravity(Gravity.CENTER);
				
				LinearLayout yesButtonLayout = new LinearLayout(activity);
				yesButtonLayout.setBackgroundColor(0);
				yesButtonLayout.setGravity(Gravity.CENTER);
				yesButtonLayout.addView( yesButton, buttonWidth, buttonHeight );
				yesButton.setAutoSizeTextTypeWithDefaults( TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM );
				
				// NO ボタン
				ButtonWithScaleAnimation noButton = new ButtonWithScaleAnimation(activity);
				noButton.setText( noButtonText );
				noButton.setBackground(noButtonImageDrawable);
				noButton.setOnClickListener( new View.OnClickListener(){
					// Marks the dialog as answered and declined.
					public void onClick(View view){ {System.out.println("************** NO CLICKED **************");} responded = true; agreed = false; }
				} );
				noButton.setGravity(Gravity.CENTER);
				
				LinearLayout noButtonLayout = new LinearLayout(activity);
				noButtonLayout.setBackgroundColor(0);
				noButtonLayout.setGravity(Gravity.CENTER);
				noButtonLayout.addView( noButton, buttonWidth, buttonHeight );
				noButton.setAutoSizeTextTypeWithDefaults( TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM );
				
				// ボタンレイアウト
				LinearLayout buttonLayout = new LinearLayout(activity);
				buttonLayout.setBackgroundColor(0);
				buttonLayout.setGravity(Gravity.CENTER);
				buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
				buttonLayout.addView( yesButtonLayout, (int)buttonLayoutWidth, buttonLayoutHeight );
				buttonLayout.addView( noButtonLayout, (int)buttonLayoutWidth, buttonLayoutHeight );
				
				// メインレイアウト
				LinearLayout mainLayout = new LinearLayout(activity);
				mainLayout.setBackgroundColor(0);
				mainLayout.setOrientation(LinearLayout.VERTICAL);
				mainLayout.setGravity(Gravity.CENTER);
				mainLayout.addView( messageWebView, webViewWidth, webViewHeight );
				mainLayout.addView( buttonLayout, totalWidth, buttonLayoutHeight );
				
				messagePopupWindow = new PopupWindow(activity);
				messagePopupWindow.setWidth( totalWidth );
				messagePopupWindow.setHeight( totalHeight );
				messagePopupWindow.setClippingEnabled(false);
				messagePopupWindow.setContentView(mainLayout);
				messagePopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				messagePopupWindow.setAnimationStyle( R.style.popup_window );
				
				messagePopupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0 );
				messagePopupWindow.update();
				System.out.println(messagePopupWindow);
			}
		} );
	}
	
	/**
	 * True only while a dialog is showing and its yes button was clicked; Dismiss clears agreed at
	 * once, so this turns false as soon as Dismiss is called.
	 */
	public static boolean IsAgreed()
	{
		if( agreed && showing )return true;
		return false;
	}
	
	/**
	 * True only after a button click while a dialog is showing; Dismiss resets it.
	 */
	public static boolean IsResponded()
	{
		if( responded && showing )return true;
		return false;
	}
	
	/**
	 * onPageFinished also fires after a failed load, so success needs the finish flag set and no
	 * main-frame error.
	 */
	public static boolean IsSuccessLoad(){
		if( isLoaded && !isLoadError )return true;
		return false;
	}
	
	/**
	 * Stays true from the start of a Show call until the UI thread has run Dismiss's dismissal.
	 */
	public static boolean IsShowing()
	{
		return showing;
	}
	
	/**
	 * Clears the answer flags on the calling thread right away, but clears showing only later, on
	 * the UI thread, so IsShowing can stay true briefly after this returns. If the popup is not
	 * currently showing, nothing is posted and showing stays set.
	 */
	public static void Dismiss(final Activity activity )
	{
		if(!showing)return;
		agreed = false;
		responded = false;
		if( messagePopupWindow.isShowing() ){
			activity.runOnUiThread( new Runnable() {
				public void run() {
					messagePopupWindow.dismiss();
					showing = false;
				}
			} );
		}
	}
	
	/**
	 * Enables or greys out the yes button kept in waitYesButton; it does nothing if no
	 * Show2ButtonWindow dialog has been built yet.
	 */
	public static void SetActiveYesButton( final Activity activity, final boolean isActive )
	{
		if(waitYesButton==null)return; 
		activity.runOnUiThread( new Runnable() {
			public void run() {
				if(isActive){
					//	ボタンを有効にする
					waitYesButton.setEnabled(true);
					// A fully transparent tint drawn over the image with SRC_OVER leaves the
					// button image unchanged.
					waitYesButton.setBackgroundTintList(ColorStateList.valueOf(Color.argb(0, 0, 0, 0 )));
					waitYesButton.setBackgroundTintMode( PorterDuff.Mode.SRC_OVER );
					waitYesButton.setTextColor(Color.WHITE);
					Log.d("SetActiveYesButton", "有効にした");
				}else{
					//	ボタンを無効にする
					waitYesButton.setEnabled(false);
					// Half-alpha black drawn over the image darkens the button to show it is
					// disabled.
					waitYesButton.setBackgroundTintList(ColorStateList.valueOf(Color.argb(128, 0, 0, 0)));
					waitYesButton.setBackgroundTintMode( PorterDuff.Mode.SRC_OVER );
					waitYesButton.setTextColor(Color.GRAY);
					Log.d("SetActiveYesButton", "無効にした");
				}			
			}
		} );
	}
	
	/**
	 * Records a load's outcome in the outer class's static flags for IsSuccessLoad.
	 */
	public static final class ViewClient extends WebViewClient {
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error )
		{
			// Only main-frame failures count; failed images, scripts or other subresources leave
			// isLoadError false.
			if( request.isForMainFrame() ){
				isLoadError = true;
			}
		}
		
		@Override
		public void onPageFinished( WebView view, String url ){
			// Set on every finish, including after an error, which is why IsSuccessLoad also
			// checks isLoadError.
			isLoaded = true;
		}
	}
}
