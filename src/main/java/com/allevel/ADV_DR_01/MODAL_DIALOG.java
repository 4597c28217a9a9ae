/*
 * Activity that turns its "data" extra into dataMode, shows one of three AlertDialogs, then lays a
 * translucent screen with a single image button under it. The dialog listeners, such as
 * Book2ReturnListener, get this activity so they can set its result and finish it. Tapping the
 * image button ends it with RESULT_OK and an empty intent.
 */
package com.allevel.ADV_DR_01;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.allevel.ADV_DR_HG_G0.R;

public class MODAL_DIALOG extends Activity implements View.OnClickListener {

  /**
   * ここには選択肢番号を入れる
   */
  private int imageIndex = 0;
  /**
   * No entry of buttons is assigned in this class, so onClick's first loop never matches a clicked
   * view.
   */
  private Button[] buttons = new Button[8];
  private ImageButton[] imageButtons = new ImageButton[8];

  /**
   * 0 asks whether to resume from a suspended save; 1 and 2 ask which save data to overwrite, 2
   * offering notebook data 1 and 2.
   */
  private int dataMode;
  
  LinearLayout mainLayout;

  public void buildLayout() {
    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    Display disp = wm.getDefaultDisplay();
    // 画面の幅
    int w = disp.getWidth();
    // ビューの作成
    mainLayout = new LinearLayout(this);
    // Alpha 96 of 255 makes the dark blue backdrop about 38% opaque.
    mainLayout.setBackgroundColor(Color.argb(96, 0, 0, 32));
    mainLayout.setOrientation(LinearLayout.VERTICAL);

    // 選択肢
    imageButtons[0] = new ImageButton(this);
    // imageIndex is 0 and never reassigned in this class, so the button shows commercial000; any
    // other value would leave it without an image.
    switch (imageIndex) {
      case 0:
        imageButtons[0].setImageResource(R.drawable.commercial000);
        break;
    }
    imageButtons[0].setBackgroundColor(Color.argb(96, 0, 0, 32));
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
        disp.getWidth(), LinearLayout.LayoutParams.FILL_PARENT, 17);
    imageButtons[0].setLayoutParams(layoutParams);

    imageButtons[0].setScaleType(ImageView.ScaleType.FIT_CENTER);
    imageButtons[0].setOnClickListener(this);
    mainLayout.addView(imageButtons[0]);
    setContentView(mainLayout);
  }

  @Override
  public void onClick(View v) {
    Log.e("", "SS_AT:onClick");
    // i encodes the clicked view: 0 to 7 for buttons, 8 to 15 for imageButtons (index plus 8), and
    // 16 when neither matches.
    int i = 0;
    for (i = 0; i < 8; i++) {
      if (v == buttons[i]) {
        break;
      }
    }
    // The second search runs only when the first loop ran out, leaving i at 8.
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
      // Only imageButtons[0] is created, so a tap on it gives i = 8 and lands here.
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
    String data = intent.getStringExtra("data");
    // A missing extra and any unrecognised value both fall back to mode 0; contentEquals needs an
    // exact, case-sensitive match.
    if (data == null) {
      dataMode = 0;
    } else {
      if (data.contentEquals("select2")) {
        dataMode = 2;
      } else if (data.contentEquals("select")) {
        dataMode = 1;
      } else {
        dataMode = 0;
      }
    }
    switch (dataMode) {
      case 0: {
        new AlertDialog.Builder(this)
            .setTitle("中断セーブデータがあります。\n前回終了時の状態で起動しますか？")
            .setPositiveButton("はい", new OkClickListener(this))
            .setNegativeButton("いいえ", new FalseClickListener(this))
            .setOnCancelListener(new TrueCancelListener(this)).
            setCancelable(true).show();
        break;
      }

      case 1: {
        new AlertDialog.Builder(this)
            .setTitle("引継ぎ可能なセーブデータがあります。\nどのデータを上書き移行しますか？")
            .setPositiveButton("オートセーブ", new AutoClickListener(this))
            .setNeutralButton("手帳データ", new BooksClickListener(this))
            .setNegativeButton("キャンセル", new CanselClickListener(this))
            .setOnCancelListener(new FalseDismissListener(this)).
            setCancelable(true).show();
        break;
      }
      // Here the neutral button is Book2ReturnListener, which finishes with "return" set to
      // "book2".
      case 2: {
        new AlertDialog.Builder(this)
            .setTitle("引継ぎ可能なセーブデータがあります。\nどのデータを上書き移行しますか？")
            .setPositiveButton("手帳データ1", new Book1ClickListener(this))
            .setNeutralButton("手帳データ2", new Book2ReturnListener(this))
            .setNegativeButton("キャンセル", new CancelClickListener(this))
            .setOnCancelListener(new FalseCancelListener(this)).
            setCancelable(true).show();
        break;
      }

    }
    // The layout is set after show(); the dialog's window stays above this content view.
    buildLayout();
  }

}
