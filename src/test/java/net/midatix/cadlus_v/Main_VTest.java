/*
 * Tests Main_V, the surface view that shows an opened MAIL file: the picture from the BMP entry,
 * layers from the LAY records, a drawing thread, drag and pinch. setUp writes dir/f.MAIL with four
 * records and starts the activity; open taps a list row and returns the view at child 0. Private
 * fields are read by reflection, and holder is swapped for a fake SurfaceHolder that draws into a
 * Bitmap so the drawing can be checked pixel by pixel.
 */
package net.midatix.cadlus_v;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

//********************************************************************************
// Main_V：MAILファイルの表示、描画、移動と拡大
//
@RunWith(RobolectricTestRunner.class)
public class Main_VTest {
	private static final int PIC = 0xFF3060C0;
	private static final int RED = 0xFFFF0000;
	private Main_A a;

	@Before
	public void setUp() throws Exception {
		Main_A.mode = 0;
		File root = Environment.getExternalStorageDirectory();
		// Record 1's colour 0x0000FF becomes 0xFFFF0000 through the red/blue swap, which is the
		// RED the draw test counts. Record 3 packs 200 M's into a 100-wide layer, enough to fill
		// every text line.
		MailFiles.mail(new File(root, "dir/f.MAIL"), "F.", MailFiles.bmp(200, 120, PIC),
				MailFiles.record(1, 0, 0, 0, 0, 0, "", new int[5], 0, "X"),
				MailFiles.record(1, 0, 0, 200, 100, 1, "", new int[] {24, 0, 0, 0, 0}, 0x0000FF, "WWW\r\nW"),
				MailFiles.record(0, 5, 6, 80, 40, 3, "", new int[] {16, 0, 0, 0, 0}, 0, "Z"),
				MailFiles.record(1, 0, 100, 100, 20, 2, "", new int[] {16, 0, 0, 0, 0}, 0, "M".repeat(200)));
		a = Robolectric.buildActivity(Main_A.class).setup().get();
	}

	private Main_V open(String name) {
		MailFiles.tap(a, name);
		return (Main_V) MailFiles.shown(a, 0);
	}

	private static Object get(Main_V v, String name) throws Exception {
		Field f = Main_V.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(v);
	}

	/**
	 * Builds an event from x,y pairs, giving each pointer an id equal to its index. Pointer-down
	 * and pointer-up events carry the acting pointer index shifted into the action.
	 */
	private static MotionEvent touch(int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			p[i] = new MotionEvent.PointerProperties();
			p[i].id = i;
			c[i] = new MotionEvent.PointerCoords();
			c[i].x = xy[i * 2];
			c[i].y = xy[i * 2 + 1];
		}
		return MotionEvent.obtain(0, 0, action, n, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void opensMailFileFromStorage() throws Exception {
		Main_V v = open("f.MAIL");
		assertEquals(2, Main_A.mode);
		assertEquals("back", MailFiles.shown(a, 1).getTag());
		// picw and pich come from the BMP entry's 200×120 size.
		assertEquals(200, get(v, "picw"));
		assertEquals(120, get(v, "pich"));
		LYDATA[] ly = (LYDATA[]) get(v, "LY_DT");
		assertEquals(1, ly[1].GetFlg());
		assertEquals(200, ly[1].GetWidth());
		assertEquals(1, ly[1].Getimg_No());
		// The "\r\n" in record 1's text splits it into the lines WWW and W.
		assertEquals("WWW", ly[1].Stget(0));
		assertEquals("W", ly[1].Stget(1));
		assertEquals("..end", ly[1].Stget(2));
		assertEquals(0, ly[2].GetFlg());
		assertEquals(5, ly[2].GetLeft());
	}

	@Test
	public void opensBuiltInSampleCopiedOnce() throws Exception {
		// sample1 comes from a raw resource and is copied into the files directory on first open;
		// its picture is 320×240.
		Main_V v = open("sample1.MAIL");
		assertEquals(320, get(v, "picw"));
		assertEquals(240, get(v, "pich"));
		File copy = new File(a.getFilesDir(), "sample1.MAIL");
		byte[] raw = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.sample1).readAllBytes();
		assertArrayEquals(raw, Files.readAllBytes(copy.toPath()));

		// 2回目はコピー済みのファイルを開く
		MailFiles.mail(copy, "S.", MailFiles.bmp(30, 20, 0));
		MailFiles.shown(a, 1).performClick();
		v = open("sample1.MAIL");
		assertEquals(30, get(v, "picw"));
		MailFiles.shown(a, 1).performClick();
		assertEquals(400, get(open("sample2.MAIL"), "picw"));
	}

	// 画面のBitmapに描くSurfaceHolder。locked[0]はロック中のCanvasの数
	private static SurfaceHolder device(Main_V v, final Bitmap screen, final int[] locked) throws Exception {
		// locked[0] rises on each lock and falls on each post, so a nonzero value after drawing
		// means a canvas was left locked.
		SurfaceHolder device = new SurfaceHolder() {
			public Canvas lockCanvas() { locked[0]++; return new Canvas(screen); }
			public Canvas lockCanvas(Rect r) { return lockCanvas(); }
			public void unlockCanvasAndPost(Canvas c) { locked[0]--; }
			public void addCallback(Callback c) {}
			public void removeCallback(Callback c) {}
			public boolean isCreating() { return false; }
			public void setType(int t) {}
			public void setFixedSize(int w, int h) {}
			public void setSizeFromLayout() {}
			public void setFormat(int f) {}
			public void setKeepScreenOn(boolean b) {}
			public Rect getSurfaceFrame() { return new Rect(0, 0, screen.getWidth(), screen.getHeight()); }
			public Surface getSurface() { return null; }
		};
		Field f = Main_V.class.getDeclaredField("holder");
		f.setAccessible(true);
		f.set(v, device);
		return device;
	}

	/**
	 * Idling the main looper runs the dialog that the drawing thread posted before its message is
	 * read.
	 */
	private static String dialogMessage() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void drawsPictureBalloonAndText() throws Exception {
		Main_V v = open("f.MAIL");
		final Bitmap screen = Bitmap.createBitmap(Main_A.dispw, Main_A.disph, Bitmap.Config.ARGB_8888);
		SurfaceHolder device = device(v, screen, new int[1]);
		// The 200×120 picture is centred on the display, so its corner is half its size left and
		// up of the centre.
		int left = Main_A.dispw / 2 - 100, top = Main_A.disph / 2 - 60;
		v.surfaceCreated(device);
		// Waits up to 100 × 50 ms for the picture pixel to appear, then a little longer so the
		// text can be drawn too.
		for (int i = 0; i < 100 && screen.getPixel(left + 150, top + 110) != PIC; i++) Thread.sleep(50);
		Thread.sleep(200);
		// 15行を埋めるテキストでも描画を続ける
		assertTrue(((Thread) get(v, "thread")).isAlive());
		v.surfaceDestroyed(device);

		assertEquals(PIC, screen.getPixel(left + 150, top + 110));
		// The pixel just left of the picture is the black background.
		assertEquals(0xFF000000, screen.getPixel(left - 1, top + 110));
		// Balloon 1 is drawn at layer position 0,0 over the picture, so the screen matches
		// lybit[1] pixel for pixel there.
		assertEquals(Main_A.lybit[1].getPixel(180, 50), screen.getPixel(left + 180, top + 50));
		int red = 0;
		for (int x = left + 10; x < left + 120; x++)
			for (int y = top + 20; y < top + 80; y++) if (screen.getPixel(x, y) == RED) red++;
		assertTrue("text pixels: " + red, red > 20);
	}

	@Test
	public void drawFailureIsShownOnUiThreadAndReleasesCanvas() throws Exception {
		// 幅0のレイヤにはテキスト行がない
		MailFiles.mail(new File(Environment.getExternalStorageDirectory(), "w0.MAIL"), "W.", MailFiles.bmp(50, 50, PIC),
				MailFiles.record(0, 0, 0, 0, 0, 0, "", new int[5], 0, ""),
				MailFiles.record(1, 0, 0, 0, 20, 1, "", new int[] {16, 0, 0, 0, 0}, 0, "A"));
		// The activity is rebuilt so that its list includes w0.MAIL.
		a = Robolectric.buildActivity(Main_A.class).setup().get();
		Main_V v = open("w0.MAIL");
		int[] locked = {0};
		SurfaceHolder device = device(v, Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888), locked);
		v.surfaceCreated(device);
		Thread t = (Thread) get(v, "thread");
		// Drawing the zero-width layer fails. The thread ends, every locked canvas has been
		// posted, and "エラー" is shown.
		t.join(5000);
		assertFalse(t.isAlive());
		assertEquals(0, locked[0]);
		assertEquals("エラー", dialogMessage());
		v.surfaceDestroyed(device);
	}

	@Test
	public void dragMovesAndStopsAtCentreAndPinchZooms() throws Exception {
		Main_V v = open("f.MAIL");
		// While the finger is down, mmove holds the start minus the current position (100−130,
		// 100−110). On release it is folded into mow and moh.
		v.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		v.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 130, 110));
		assertEquals(-30, Main_V.mmove.x);
		assertEquals(-10, Main_V.mmove.y);
		v.onTouchEvent(touch(MotionEvent.ACTION_UP, 130, 110));
		assertEquals(-70, get(v, "mow"));
		assertEquals(-50, get(v, "moh"));

		// 左端が画面中央を越えると中央で止まる
		v.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		// The 500 px drag is clamped: mmove.x stops at -70, which brings mow to exactly 0.
		v.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 600, 100));
		assertEquals(-70, Main_V.mmove.x);
		v.onTouchEvent(touch(MotionEvent.ACTION_UP, 600, 100));
		assertEquals(0, get(v, "mow"));

		// 2本指の間隔を2倍に
		v.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 200));
		v.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 200, 200));
		v.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 200, 250, 200));
		assertEquals(1.0, (Double) get(v, "bai"), 0);
		v.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 200, 250, 200));
		v.onTouchEvent(touch(MotionEvent.ACTION_UP, 50, 200));
		assertEquals(2.0, (Double) get(v, "bai"), 0);
	}

	@Test
	public void brokenFileShowsErrorAndKeepsPicture() throws Exception {
		// f.MAIL is opened first so that a 200-wide picture is on screen; failed opens leave it in
		// place.
		open("f.MAIL");
		try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "bad.MAIL"))) {
			out.write("not a zip".getBytes());
		}
		MailFiles.shown(a, 1).performClick();
		Main_V v = open("bad.MAIL");
		assertEquals("エラー", dialogMessage());
		assertEquals(200, get(v, "picw"));

		// LAYのないzip
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "nolay.MAIL")))) {
			z.putNextEntry(new ZipEntry("N.BMP"));
			z.write(MailFiles.bmp(10, 10, 0));
		}
		MailFiles.shown(a, 1).performClick();
		v = open("nolay.MAIL");
		assertEquals("エラー", dialogMessage());
		assertEquals(200, get(v, "picw"));

		// 表示中の画像がない時（サーフェイス破棄のあと）
		Field image = Main_V.class.getDeclaredField("image");
		image.setAccessible(true);
		image.set(null, null);
		MailFiles.shown(a, 1).performClick();
		v = open("bad.MAIL");
		assertEquals("エラー", dialogMessage());
		assertEquals(0, get(v, "picw"));
		MailFiles.shown(a, 1).performClick();
		assertEquals(0, Main_A.mode);
	}
}
