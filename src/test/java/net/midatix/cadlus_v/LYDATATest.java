/*
 * Exercises LYDATA's record parsing, colour conversion, line wrapping and text offsets. Native
 * graphics mode is on so that Paint.measureText gives real font widths, which the wrap checks
 * compare against. Records come from MailFiles.record, and other layers come from the ten-argument
 * constructor through layer, which varies only the width and image number.
 */
package net.midatix.cadlus_v;

import static org.junit.Assert.*;

import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

//********************************************************************************
// LYDATA：レコードの読み込み、色、テキストの折り返し、文字位置
//
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LYDATATest {

	/**
	 * The colour 0x123456 is fixed so that the colour test can check known bytes.
	 */
	private static LYDATA layer(int width, int img) {
		return new LYDATA(1, 0, 0, width, 50, img, "", 16, 0x123456, "");
	}

	@Test
	public void byte2LYDTReadsEveryField() throws Exception {
		LYDATA ly = new LYDATA();
		// The file name field is 20 SJIS bytes. "図面" takes 4 of them, which leaves the 16 spaces
		// the next assertion expects. The text field stays space-padded in GetTxt, but Stget(0)
		// returns just "あいう".
		ly.byte2LYDT(MailFiles.record(1, -5, 300, 200, 100, 26, "図面", new int[] {16, 1, 0, 1, -2}, 0x123456, "あいう"));
		assertEquals(1, ly.GetFlg());
		assertEquals(-5, ly.GetLeft());
		assertEquals(300, ly.GetTop());
		assertEquals(200, ly.GetWidth());
		assertEquals(100, ly.GetHeight());
		assertEquals(26, ly.Getimg_No());
		assertEquals("図面" + "                ", ly.GetFnm());
		assertArrayEquals(new int[] {16, 1, 0, 1, -2}, new int[] {ly.GetR(0), ly.GetR(1), ly.GetR(2), ly.GetR(3), ly.GetR(4)});
		assertEquals(0x123456, ly.GetFcolD(), 0);
		assertTrue(ly.GetTxt().startsWith("あいう "));
		assertEquals("あいう", ly.Stget(0));
		assertEquals("..end", ly.Stget(1));
	}

	@Test
	public void fcolISwapsRedAndBlueWithFullAlpha() {
		// The colour bytes 12,34,56 come back as 0xFF563412: red and blue are swapped and alpha is
		// forced to FF.
		assertEquals(0xFF563412, layer(200, 1).GetFcolI());
	}

	@Test
	public void setTxtWrapsByWidthEndsAtSpaceAndBreaksAtCrLf() {
		// 幅100 → 84px で折り返す
		LYDATA ly = layer(100, 1);
		String txt = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		ly.SetTxt(txt + " rest");
		Paint paint = new Paint();
		paint.setTextSize(16);
		StringBuilder all = new StringBuilder();
		int i = 0;
		// The loop reads lines until the "..end" marker. Each line minus its last character must
		// measure under 84 px, and every line except the last must reach 84 px, so a break happens
		// only when one more character would overflow.
		for (; !ly.Stget(i).equals("..end"); i++) {
			String line = ly.Stget(i);
			all.append(line);
			assertTrue(paint.measureText(line.substring(0, line.length() - 1)) < 84);
			if (all.length() < txt.length()) assertTrue(paint.measureText(line) >= 84);
		}
		assertTrue(i > 1);
		// The joined lines equal txt alone, so wrapping stops at the first space and " rest" is
		// dropped.
		assertEquals(txt, all.toString());
		// The remaining slots up to index 14 still read "..end", so the line table holds 15
		// entries.
		for (; i < 15; i++) assertEquals("..end", ly.Stget(i));

		ly.SetTxt("AB\r\nCD EF");
		assertEquals("AB", ly.Stget(0));
		assertEquals("CD", ly.Stget(1));
		assertEquals("..end", ly.Stget(2));
		// 末尾の改行で終わる
		ly.SetTxt("AB\r\n");
		assertEquals("AB", ly.Stget(0));
		assertEquals("..end", ly.Stget(1));

		// A width of 0 yields no line slots at all, so Stget(0) is null rather than "..end".
		ly = layer(0, 1);
		ly.SetTxt("AB");
		assertNull(ly.Stget(0));
	}

	@Test
	public void textOffsetsPerBalloon() {
		// The offsets depend on the image number: image 7 gives top 5 and left 15, image 2 gives
		// top 0, and image 3 gives left 14.
		assertEquals(5, layer(200, 7).StTop());
		assertEquals(0, layer(200, 2).StTop());
		assertEquals(15, layer(200, 7).StLeft());
		assertEquals(14, layer(200, 3).StLeft());
	}
}
