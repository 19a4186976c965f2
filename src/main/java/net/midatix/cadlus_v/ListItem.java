/*
 * Holds one entry of a selection list: an icon bitmap, display text, and the string ad, which
 * getAd returns.
 */
package net.midatix.cadlus_v;

import android.graphics.Bitmap;

//********************************************************************************
//選択リスト1要素
//
public class ListItem {
 public Bitmap icon;
 public String text;
 public String ad;

public ListItem( Bitmap nicon, String ntext,String nad ) {
  icon = nicon;
  text = ntext;
  ad = nad;
 }
 public String getAd() {
	 return ad;
 }
}
