/*
 * Shows a payment page in a WebView, loaded from the "url" intent extra, and checks each finished
 * page for a result. After every page load the WebViewClient injects JavaScript that passes the
 * whole document HTML to MyJavaScriptInterface.showHTML under the name "HtmlViewer". When that
 * HTML contains "endpayment", a success or failure alert is shown, and confirming it closes the
 * activity.
 */
package com.melrevio.TaxiMohajerBabak;

import android.content.Context;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class PayActivity extends AppCompatActivity {
    private WebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);

        webview = findViewById(R.id.webView1);
        // JavaScript has to be on both for the page itself and for the script injected in
        // onPageFinished.
        webview.getSettings().setJavaScriptEnabled(true);
        // This name has to match the window.HtmlViewer used by the injected script.
        webview.addJavascriptInterface(new MyJavaScriptInterface(this), "HtmlViewer");
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Pass the loaded page's HTML to showHTML so the payment result can be detected
                webview.loadUrl("javascript:window.HtmlViewer.showHTML" +
                        "('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");

            }
        });
        Bundle extra=getIntent().getExtras();
        // Requires an extras bundle that holds a "url" string.
        webview.loadUrl(extra.getString("url"));
    }


    class MyJavaScriptInterface{
        MyJavaScriptInterface(Context ctx) {

        }
        @JavascriptInterface
        public void showHTML(String html) {
            // The passed HTML always begins with "<html>", so a match can never be at index 0, and
            // ">0" works as a contains test. Pages without "endpayment" are ignored.
            if(html.indexOf("endpayment")>0) {
                // "success" anywhere in the page selects the first alert, otherwise the second.
                // Both callbacks finish the activity whatever button value res carries.
                if (html.indexOf("success")>0)
                DataService.showAlert(PayActivity.this,"\u067e\u0631\u062f\u0627\u062e\u062a","\u067e\u0631\u062f\u0627\u062e\u062a \u0628\u0627 \u0645\u0648\u0641\u0642\u064a\u062a \u0627\u0646\u062c\u0627\u0645 \u0648 \u0628\u0647 \u062d\u0633\u0627\u0628 \u0634\u0645\u0627 \u0634\u0627\u0631\u0698 \u0634\u062f","\u062a\u0627\u064a\u064a\u062f","",new DataService.DialogInterface() {
                    @Override
                    public void callBack(int res) {
                        finish();
                    }
                });
                else  DataService.showAlert(PayActivity.this,"\u067e\u0631\u062f\u0627\u062e\u062a","\u062a\u0631\u0627\u06a9\u0646\u0634 \u0628\u0627\u0646\u06a9\u06cc \u0646\u0627\u0645\u0648\u0641\u0642 \u0628\u0648\u062f.","\u062a\u0627\u064a\u064a\u062f","",new DataService.DialogInterface() {
                    @Override
                    public void callBack(int res) {
                        finish();
                    }
                });
            }
        }
    }
}
