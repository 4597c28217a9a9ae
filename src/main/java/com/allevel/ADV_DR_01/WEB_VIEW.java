/*
 * Activity that loads the URL in its "data" extra into a WebView set as its content, or ends the
 * whole process when the extra is missing.
 */
package com.allevel.ADV_DR_01;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WEB_VIEW extends Activity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent intent = getIntent();
    String data;
    data = intent.getStringExtra("data");
    if (data == null) {
      // System.exit ends the entire app process, not only this activity.
      System.exit(0);
    } else {
      WebView viewWeb = new WebView(this);
      // A plain WebViewClient keeps clicked links loading inside this WebView.
      viewWeb.setWebViewClient(new WebViewClient());
      viewWeb.getSettings().setBuiltInZoomControls(true);
      viewWeb.loadUrl(data);
      setContentView(viewWeb);
    }
  }

}
