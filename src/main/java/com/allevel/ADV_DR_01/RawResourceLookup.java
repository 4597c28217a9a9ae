/*
 * Maps a file name such as "adv_dr_01.sqr" or "se3" to an Android resource ID through one long
 * chain of case-insensitive prefix tests, returning 0 when no key matches. Keys include .sqr/.ssc
 * names, short names like "bgm005" and "se3", and .png, .dat and .zip names; most resolve to R.raw
 * and a few to R.drawable. Several names resolve to the same resource, so the mapping is not
 * one-to-one.
 */
package com.allevel.ADV_DR_01;

import com.allevel.ADV_DR_HG_G0.R;

/**
 * リソース ID 取得処理を実装するクラス。
 */
public class RawResourceLookup {

  /**
   * Each test compares the first _data.length() characters of _data with the same span of a key,
   * ignoring case. regionMatches returns false when _data is longer than the key, so a longer name
   * never matches a shorter key. A shorter name matches any key it is a prefix of, and the first
   * such key in the chain wins: "se" resolves to R.raw.se001 through "se0", and "t" to
   * R.raw.title. A null _data throws NullPointerException at the first test.
   */
  @SuppressWarnings("PMD")
  public static int resourceIdFor(String _data) {
    // 0 is the null resource ID on Android and is returned when nothing matches.
    int result = 0;
    // Case is ignored, so "ADV_DR_01.SQR" resolves exactly like "adv_dr_01.sqr".
    if (_data.regionMatches(true, 0, "adv_dr_01.sqr", 0, _data.length())) {
       result = R.raw.adv_dr_01;
    } else if (_data.regionMatches(true, 0, "adv_dr_01.ssc", 0, _data.length())) {
       // The .sqr and .ssc names of each script share one raw resource, here R.raw.adv_dr_01.
       result = R.raw.adv_dr_01;
    } else if (_data.regionMatches(true, 0, "adv_dr_00_A.sqr", 0, _data.length())) {
       result = R.raw.adv_dr_00_a;
    } else if (_data.regionMatches(true, 0, "adv_dr_00_A.ssc", 0, _data.length())) {
       result = R.raw.adv_dr_00_a;
    } else if (_data.regionMatches(true, 0, "adv_dr_00_B.sqr", 0, _data.length())) {
       result = R.raw.adv_dr_00_b;
    } else if (_data.regionMatches(true, 0, "adv_dr_00_B.ssc", 0, _data.length())) {
       result = R.raw.adv_dr_00_b;
    } else if (_data.regionMatches(true, 0, "adv_dr_08_B.sqr", 0, _data.length())) {
       result = R.raw.adv_dr_08_b;
    } else if (_data.regionMatches(true, 0, "adv_dr_08_B.ssc", 0, _data.length())) {
       result = R.raw.adv_dr_08_b;
    } else if (_data.regionMatches(true, 0, "adv_menu_01.sqr", 0, _data.length())) {
       result = R.raw.adv_menu_01;
    } else if (_data.regionMatches(true, 0, "adv_menu_01.ssc", 0, _data.length())) {
       result = R.raw.adv_menu_01;
    } else if (_data.regionMatches(true, 0, "title", 0, _data.length())) {
       result = R.raw.title;
    } else if (_data.regionMatches(true, 0, "title2", 0, _data.length())) {
       // "title2" skips the "title" test above because its six characters exceed that
       // five-character key, so it reaches this branch.
       result = R.raw.title2;
    } else if (_data.regionMatches(true, 0, "theme4", 0, _data.length())) {
       result = R.raw.theme4;    
    } else if (_data.regionMatches(true, 0, "bgm005", 0, _data.length())) {
       result = R.raw.bgm005;    
    } else if (_data.regionMatches(true, 0, "bgm006", 0, _data.length())) {
       result = R.raw.bgm006;    
    } else if (_data.regionMatches(true, 0, "bgm007", 0, _data.length())) {
       result = R.raw.bgm007;    
    } else if (_data.regionMatches(true, 0, "ditect0", 0, _data.length())) {
       result = R.raw.ditect0;    
    } else if (_data.regionMatches(true, 0, "abdact0", 0, _data.length())) {
       result = R.raw.abdact0;
    } else if (_data.regionMatches(true, 0, "abdact1", 0, _data.length())) {
       result = R.raw.abdact1;    
    } else if (_data.regionMatches(true, 0, "note", 0, _data.length())) {
      result = R.raw.note;
    } else if (_data.regionMatches(true, 0, "hiai", 0, _data.length())) {
       result = R.raw.hiai;
    } else if (_data.regionMatches(true, 0, "park", 0, _data.length())) {
       result = R.raw.park;
    } else if (_data.regionMatches(true, 0, "se0", 0, _data.length())) {
       // Sound effect names count from 0 while the resources count from 1: "se0" gives se001 and
       // "se9" gives se010.
       result = R.raw.se001;
    } else if (_data.regionMatches(true, 0, "se1", 0, _data.length())) {
       result = R.raw.se002;
    } else if (_data.regionMatches(true, 0, "se2", 0, _data.length())) {
       result = R.raw.se003;
    } else if (_data.regionMatches(true, 0, "se3", 0, _data.length())) {
       result = R.raw.se004;
    } else if (_data.regionMatches(true, 0, "se4", 0, _data.length())) {
       result = R.raw.se005;
    } else if (_data.regionMatches(true, 0, "se5", 0, _data.length())) {
       result = R.raw.se006;
    } else if (_data.regionMatches(true, 0, "se6", 0, _data.length())) {
       result = R.raw.se007;
    } else if (_data.regionMatches(true, 0, "se7", 0, _data.length())) {
       result = R.raw.se008;
    } else if (_data.regionMatches(true, 0, "se8", 0, _data.length())) {
       result = R.raw.se009;
    } else if (_data.regionMatches(true, 0, "se9", 0, _data.length())) {
       result = R.raw.se010;
    } else if (_data.regionMatches(true, 0, "se10", 0, _data.length())) {
       // "se10" is longer than "se1", so the "se1" test fails and this one matches; "se1" itself
       // stops one branch earlier with se002.
       result = R.raw.se011;
    } else if (_data.regionMatches(true, 0, "se11", 0, _data.length())) {
       result = R.raw.se011;
    } else if (_data.regionMatches(true, 0, "se32", 0, _data.length())) {
       // The offset ends at "se10": "se10", "se11", "se32" and "se33" all give se011, and "se34"
       // and "se35" below share se032.
       result = R.raw.se011;
    } else if (_data.regionMatches(true, 0, "se33", 0, _data.length())) {
       result = R.raw.se011;
    } else if (_data.regionMatches(true, 0, "se34", 0, _data.length())) {
       result = R.raw.se032;
    } else if (_data.regionMatches(true, 0, "se35", 0, _data.length())) {
       result = R.raw.se032;
    } else if (_data.regionMatches(true, 0, "dummy.png", 0, _data.length())) {
       result = R.drawable.dummy;
    /* ADV 用  */
    } else if (_data.regionMatches(true, 0, "up.png", 0, _data.length())) {
       result = R.drawable.up;
    } else if (_data.regionMatches(true, 0, "down.png", 0, _data.length())) {
       result = R.drawable.down;
    } else if (_data.regionMatches(true, 0, "base_l.png", 0, _data.length())) {
      result = R.drawable.base_l;
    } else if (_data.regionMatches(true, 0, "base_p.png", 0, _data.length())) {
      result = R.drawable.base_p;
    } else if (_data.regionMatches(true, 0, "system.png", 0, _data.length())) {
      result = R.drawable.system;
    } else if (_data.regionMatches(true, 0, "title_logo.png", 0, _data.length())) {
      result = R.drawable.title_logo;
    } else if (_data.regionMatches(true, 0, "np_d_MSK.png", 0, _data.length())) {
      // These .png names resolve to R.raw, not R.drawable, so a raw resource ID comes back for
      // them.
      result = R.raw.np_d_msk;
    } else if (_data.regionMatches(true, 0, "np_d_cla.png", 0, _data.length())) {
      result = R.raw.np_d_cla;
    } else if (_data.regionMatches(true, 0, "np_d_eth.png", 0, _data.length())) {
      result = R.raw.np_d_eth;
    } else if (_data.regionMatches(true, 0, "np_d_ire.png", 0, _data.length())) {
      result = R.raw.np_d_ire;
    } else if (_data.regionMatches(true, 0, "np_d_kat.png", 0, _data.length())) {
      result = R.raw.np_d_kat;
    } else if (_data.regionMatches(true, 0, "np_d_tos.png", 0, _data.length())) {
      result = R.raw.np_d_tos;
    } else if (_data.regionMatches(true, 0, "np_d_alf.png", 0, _data.length())) {
      result = R.raw.np_d_alf;
    } else if (_data.regionMatches(true, 0, "fade0.dat", 0, _data.length())) {
      // Each fade set has a plain name and a _t name, each with its own raw resource.
      result = R.raw.fade0;
    } else if (_data.regionMatches(true, 0, "fade_t0.dat", 0, _data.length())) {
      result = R.raw.fade_t0;
    } else if (_data.regionMatches(true, 0, "fade1.dat", 0, _data.length())) {
      result = R.raw.fade1;
    } else if (_data.regionMatches(true, 0, "fade_t1.dat", 0, _data.length())) {
      result = R.raw.fade_t1;
    } else if (_data.regionMatches(true, 0, "fade2.dat", 0, _data.length())) {
      result = R.raw.fade2;
    } else if (_data.regionMatches(true, 0, "fade_t2.dat", 0, _data.length())) {
      result = R.raw.fade_t2;
    } else if (_data.regionMatches(true, 0, "fade3.dat", 0, _data.length())) {
      result = R.raw.fade3;
    } else if (_data.regionMatches(true, 0, "fade_t3.dat", 0, _data.length())) {
      result = R.raw.fade_t3;
     } else if (_data.regionMatches(true, 0, "image.zip", 0, _data.length())) {
      result = R.raw.image;
      /* CLIP */
    } else if (_data.regionMatches(true, 0, "c_image.zip", 0, _data.length())) {
      result = R.raw.c_image;
      /* SOUND */
    } else if (_data.regionMatches(true, 0, "voice.zip", 0, _data.length())) {
      // Voice pack names do not follow the resource names: "voice.zip" gives pack4, and
      // "voice_1.zip" to "voice_8.zip" give pack8, pack9, then packa to packf in order.
      result = R.raw.pack4;
      /* ベース */
    } else if (_data.regionMatches(true, 0, "voice_1.zip", 0, _data.length())) {
      result = R.raw.pack8;
    } else if (_data.regionMatches(true, 0, "voice_2.zip", 0, _data.length())) {
      result = R.raw.pack9;
    } else if (_data.regionMatches(true, 0, "voice_3.zip", 0, _data.length())) {
      result = R.raw.packa;
    } else if (_data.regionMatches(true, 0, "voice_4.zip", 0, _data.length())) {
      result = R.raw.packb;
    } else if (_data.regionMatches(true, 0, "voice_5.zip", 0, _data.length())) {
      result = R.raw.packc;
    } else if (_data.regionMatches(true, 0, "voice_6.zip", 0, _data.length())) {
      result = R.raw.packd;
    } else if (_data.regionMatches(true, 0, "voice_7.zip", 0, _data.length())) {
      result = R.raw.packe;
    } else if (_data.regionMatches(true, 0, "voice_8.zip", 0, _data.length())) {
      result = R.raw.packf;
    } else if (_data.regionMatches(true, 0, "voice_1_0b.zip", 0, _data.length())) {
      result = R.raw.pack8_0b;
    } else if (_data.regionMatches(true, 0, "voice_2_0b.zip", 0, _data.length())) {
      result = R.raw.pack9_0b;
    } else if (_data.regionMatches(true, 0, "voice_3_0b.zip", 0, _data.length())) {
      // Only the _0b names for 1, 2, 4, 5 and 9 have their own resources; the _0b names for 3, 6,
      // 7 and 8 give the same packs as plain voice_3 and voice_6 to voice_8.
      result = R.raw.packa;
    } else if (_data.regionMatches(true, 0, "voice_4_0b.zip", 0, _data.length())) {
      result = R.raw.packb_0b;
    } else if (_data.regionMatches(true, 0, "voice_5_0b.zip", 0, _data.length())) {
      result = R.raw.packc_0b;
    } else if (_data.regionMatches(true, 0, "voice_6_0b.zip", 0, _data.length())) {
      result = R.raw.packd;
    } else if (_data.regionMatches(true, 0, "voice_7_0b.zip", 0, _data.length())) {
      result = R.raw.packe;
    } else if (_data.regionMatches(true, 0, "voice_8_0b.zip", 0, _data.length())) {
      result = R.raw.packf;
    } else if (_data.regionMatches(true, 0, "voice_9_0b.zip", 0, _data.length())) {
      result = R.raw.pack10_0b;
    } else if (_data.regionMatches(true, 0, "icon", 0, _data.length())) {
      // "ic" reaches this branch because it prefixes no earlier key, while "i" alone already
      // stopped at "image.zip" and got R.raw.image.
      result = R.drawable.icon;
    }
    return result;
  }

}
