/*
 * Activity that shows one image button on a translucent vertical layout and closes with RESULT_OK
 * and an empty intent when that button is tapped. onCreate reads the "plate" extra into plateIndex
 * before calling buildLayout, which reads it, so that order matters.
 */
package com.allevel.ADV_DR_01;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.allevel.ADV_DR_HG_G0.R;

public class SS_AT extends Activity implements View.OnClickListener {

  /**
   * ここには選択肢番号を入れる
   */
  private int plateIndex;
  /**
   * No entry of buttons is assigned in this class, so clicks resolve only through imageButtons[0].
   */
  private Button[] buttons = new Button[8];
  private ImageButton[] imageButtons = new ImageButton[8];

  private int keyState;
  
  LinearLayout mainLayout;

  public void buildLayout() {
    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    Display disp = wm.getDefaultDisplay();
    // 画面の幅
    int w = disp.getWidth();
    // ビューの作成
    mainLayout = new LinearLayout(this);
    // Alpha 64 of 255 (about 25%) for the layout, lighter than the button's 96.
    mainLayout.setBackgroundColor(Color.argb(64, 0, 0, 32));
    mainLayout.setOrientation(LinearLayout.VERTICAL);

    // 選択肢
    imageButtons[0] = new ImageButton(this);
    // Plates 0 to 3 all show commercial000; a value outside that range would leave the button
    // without an image, but onCreate only assigns 0 to 3.
    switch (plateIndex) {
      case 0: case 1: case 2: case 3:
        imageButtons[0].setImageResource(R.drawable.commercial000);
        break;
    }
    imageButtons[0].setBackgroundColor(Color.argb(96, 0, 0, 32));
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
        disp.getWidth(), LinearLayout.LayoutParams.FILL_PARENT, 17);
    Log.e("","disp.getWidth():" + disp.getWidth());
    imageButtons[0].setLayoutParams(layoutParams);

    imageButtons[0].setScaleType(ImageView.ScaleType.FIT_CENTER);
    imageButtons[0].setOnClickListener(this);
    mainLayout.addView(imageButtons[0]);
    setContentView(mainLayout);
  }

  @Override
  public void onClick(View v) {
    Log.e("", "SS_AT:onClick");
    // i maps the view to 0 to 7 for buttons, 8 to 15 for imageButtons and 16 for no match; only 1
    // or 8 finishes the activity.
    int i = 0;
    for (i = 0; i < 8; i++) {
      if (v == buttons[i]) {
        break;
      }
    }
    if (i == 8) {
      for (i = 8; i < 16; i++) {
        if (v == imageButtons[i - 8]) {
          break;
        }
      }
    }

    switch (i) {
      case 0:
        break;
      case 1:
      case 8:
        Intent result = new Intent();
        setResult(RESULT_OK, result);
        finish();
        break;
      case 2:
        break;
      case 3:
        break;
      case 4:
        break;
      case 5:
        break;
      case 6:
        break;
      case 7:
        break;
      case 16:
        break;
      default:
        break;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent intent = getIntent();

    String data;
    data = intent.getStringExtra("plate");
    // A missing extra gives plate 0; a string other than "0" to "3" matches no branch, so
    // plateIndex keeps its field default of 0.
    if (data == null) {
      plateIndex = 0;
    } else {
      Log.e("",data);
      if (data.contentEquals("0")) {
        plateIndex = 0;
      } else if (data.contentEquals("1")) {
        plateIndex = 1;
      } else if (data.contentEquals("2")) {
        plateIndex = 2;
      } else if (data.contentEquals("3")) {
        plateIndex = 3;
      }
    }
    
    buildLayout();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    Log.e("", "SS_AT:onRestart");
    
  }

  @Override
  public boolean onKeyDown(final int _keyCode, final KeyEvent _event) {
    Log.e("","keyCode" + _keyCode);
    switch (_keyCode) {
      case KeyEvent.KEYCODE_CALL:
      case KeyEvent.KEYCODE_MENU:
      case KeyEvent.KEYCODE_CAMERA:
      case KeyEvent.KEYCODE_ENVELOPE:
      case KeyEvent.KEYCODE_EXPLORER:
      case KeyEvent.KEYCODE_HOME:
      case KeyEvent.KEYCODE_SEARCH:
        keyState = -1;
        break;
    }
    // Every key, listed or not, is passed to super.onKeyDown and its result returned, so default
    // key handling still runs.
    return super.onKeyDown(_keyCode, _event);
  }
}
