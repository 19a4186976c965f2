/*
 * Test helpers that build the binary inputs the app reads and that drive its list screen. record
 * packs one little-endian layer record, bmp makes an uncompressed single-colour 24-bit bitmap, and
 * mail zips them as base+"LAY" and base+"BMP" entries in a file. list, tap and shown reach views
 * by child index inside the activity's content frame, so they depend on the screen layout Main_A
 * builds.
 */
package net.midatix.cadlus_v;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

//********************************************************************************
// テスト用：MAILファイルの作成とリスト操作
//
class MailFiles {

	// LAYの1レコード（350バイト）
	static byte[] record(int flg, int left, int top, int width, int height, int img, String fnm, int[] r, double col, String txt) throws Exception {
		// The record is 350 bytes: six shorts (12 bytes), a 20-byte name, five shorts (10), a
		// double (8) and 300 bytes of text. r must hold exactly five values or the later fields
		// shift.
		ByteBuffer b = ByteBuffer.allocate(350).order(ByteOrder.LITTLE_ENDIAN);
		for (int v : new int[] {flg, left, top, width, height, img}) b.putShort((short) v);
		b.put(pad(fnm, 20));
		for (int v : r) b.putShort((short) v);
		b.putDouble(col);
		b.put(pad(txt, 300));
		return b.array();
	}

	private static byte[] pad(String s, int len) throws Exception {
		byte[] out = new byte[len];
		java.util.Arrays.fill(out, (byte) ' ');
		// A string longer than len SJIS bytes makes arraycopy throw.
		byte[] sj = s.getBytes("SJIS");
		System.arraycopy(sj, 0, out, 0, sj.length);
		return out;
	}

	// 単色の24ビットBMP
	static byte[] bmp(int w, int h, int rgb) {
		// Each row is padded to a multiple of 4 bytes. For example, w=5 gives 15 bytes, rounded up
		// to 16, and w=200 gives 600.
		int row = (w * 3 + 3) / 4 * 4;
		// 54 is the 14-byte file header plus the 40-byte info header.
		ByteBuffer b = ByteBuffer.allocate(54 + row * h).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) 'B').put((byte) 'M').putInt(b.capacity()).putInt(0).putInt(54);
		b.putInt(40).putInt(w).putInt(h).putShort((short) 1).putShort((short) 24).putInt(0).putInt(row * h).putInt(2835).putInt(2835).putInt(0).putInt(0);
		for (int y = 0; y < h; y++) {
			// Pixels are written as blue, green, red, taken from the low three bytes of rgb.
			for (int x = 0; x < w; x++) b.put((byte) rgb).put((byte) (rgb >> 8)).put((byte) (rgb >> 16));
			// The padding bytes are skipped and stay zero from allocate.
			b.position(b.position() + row - w * 3);
		}
		return b.array();
	}

	// base + "LAY" と base + "BMP" を収めたzip
	static File mail(File file, String base, byte[] bmp, byte[]... records) throws Exception {
		// Parent directories are created so that nested paths such as sub/b.mail can be written.
		file.getParentFile().mkdirs();
		ByteArrayOutputStream lay = new ByteArrayOutputStream();
		// The records are concatenated; passing none gives an empty LAY entry.
		for (byte[] r : records) lay.write(r);
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(file))) {
			z.putNextEntry(new ZipEntry(base + "LAY"));
			z.write(lay.toByteArray());
			z.putNextEntry(new ZipEntry(base + "BMP"));
			z.write(bmp);
		}
		return file;
	}

	// 表示中のリスト
	static ListView list(Activity a) {
		return (ListView) shown(a, 2);
	}

	// リストの行をタップ
	static void tap(Activity a, String text) {
		ListView lv = list(a);
		for (int i = 0; i < lv.getCount(); i++) {
			if (((ListItem) lv.getItemAtPosition(i)).text.equals(text)) {
				// The row view is built fresh by the adapter, and the position doubles as the id.
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	// 表示中の画面（FrameLayout）のi番目の子
	static View shown(Activity a, int i) {
		// The first child of the content view is the container that holds each screen's parts.
		return ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(i);
	}
}
