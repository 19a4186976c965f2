/*
 * Drives Main_A under Robolectric. setUp resets the static mode to 0 (the list screen) and writes
 * a.MAIL to external storage; start then builds the activity through to resumed. The tests cover
 * the list built from storage plus fixed entries, the help screen and its copied texts, back
 * rescanning storage, exit freeing balloon bitmaps, resume rebuilding the screen for the current
 * mode, the tag-based click handler, and cleanupView. Because mode, lybit and Zipname are static,
 * their state carries across screens and must be reset before each test.
 */
package net.midatix.cadlus_v;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

//********************************************************************************
// Main_A の各操作（リスト、ヘルプ、戻る、終了、再開、連絡先、cleanupView）
//
@RunWith(RobolectricTestRunner.class)
public class Main_ATest {
	private File root;

	@Before
	public void setUp() throws Exception {
		// Without this reset, the previous test's mode would decide which screen the activity
		// restores.
		Main_A.mode = 0;
		root = Environment.getExternalStorageDirectory();
		MailFiles.mail(new File(root, "a.MAIL"), "A.", MailFiles.bmp(40, 30, 0x3060C0),
				MailFiles.record(0, 0, 0, 0, 0, 0, "", new int[5], 0, ""));
	}

	private ActivityController<Main_A> start() {
		return Robolectric.buildActivity(Main_A.class).setup();
	}

	private static List<String> names(Main_A a) {
		ListView lv = MailFiles.list(a);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < lv.getCount(); i++) out.add(((ListItem) lv.getItemAtPosition(i)).text);
		return out;
	}

	/**
	 * The help texts are SJIS raw resources, so comparisons must decode them with the same
	 * charset.
	 */
	private static String raw(int id) throws Exception {
		InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(id);
		return new String(in.readAllBytes(), "SJIS");
	}

	@Test
	public void listsMailFilesFromStorageThenFixedEntries() throws Exception {
		// b.mail sits in a subdirectory with a lowercase extension and c.txt has another
		// extension. Only the two MAIL files are listed, so the scan descends into directories,
		// ignores the extension's case and skips other files.
		MailFiles.mail(new File(root, "sub/b.mail"), "B.", MailFiles.bmp(4, 4, 0), new byte[0]);
		new File(root, "c.txt").createNewFile();
		Main_A a = start().get();
		List<String> names = names(a);
		// Six entries means two from storage, two samples, help and exit. The storage order is not
		// fixed, so the first two are compared as a set.
		assertEquals(6, names.size());
		assertEquals(new HashSet<String>(Arrays.asList("a.MAIL", "b.mail")), new HashSet<String>(names.subList(0, 2)));
		assertEquals(Arrays.asList("sample1.MAIL", "sample2.MAIL", "ヘルプ", "終了"), names.subList(2, 6));

		// 行はアイコンとファイル名、ヘルプはアイコンなし
		ListView lv = MailFiles.list(a);
		// Row 0 has the icon at child 0 and the white text at child 1. The help row has no icon,
		// so its text is child 0.
		ViewGroup row = (ViewGroup) lv.getAdapter().getView(0, null, lv);
		assertTrue(row.getChildAt(0) instanceof ImageView);
		assertEquals(Color.WHITE, ((TextView) row.getChildAt(1)).getCurrentTextColor());
		row = (ViewGroup) lv.getAdapter().getView(4, null, lv);
		assertEquals("ヘルプ", ((TextView) row.getChildAt(0)).getText().toString());
	}

	@Test
	public void helpShowsBothTextsAndCopiesThemOnce() throws Exception {
		Main_A a = start().get();
		MailFiles.tap(a, "ヘルプ");
		// Mode 1 is help: child 0 is a LinearLayout, child 1 is HelpV wrapping the texts, and
		// child 2 is the button tagged "back".
		assertEquals(1, Main_A.mode);
		assertTrue(MailFiles.shown(a, 0) instanceof LinearLayout);
		ViewGroup texts = (ViewGroup) ((HelpV) MailFiles.shown(a, 1)).getChildAt(0);
		assertTrue(texts.getChildAt(0) instanceof ImageView);
		assertEquals(" 　ヘ ル プ", ((TextView) texts.getChildAt(1)).getText().toString());
		assertEquals("　操作説明", ((TextView) texts.getChildAt(2)).getText().toString());
		assertEquals(raw(R.raw.help_1), ((TextView) texts.getChildAt(3)).getText().toString());
		assertEquals("　注意事項", ((TextView) texts.getChildAt(4)).getText().toString());
		assertEquals(raw(R.raw.help_2), ((TextView) texts.getChildAt(5)).getText().toString());
		assertTrue(((TextView) texts.getChildAt(7)).getText().toString().contains("info@support.example"));
		assertEquals("back", MailFiles.shown(a, 2).getTag());

		// 2回目以降はファイル側のコピーを読む
		File copy = new File(a.getFilesDir(), "help_1.txt");
		assertEquals(raw(R.raw.help_1), new String(java.nio.file.Files.readAllBytes(copy.toPath()), "SJIS"));
		try (FileOutputStream out = new FileOutputStream(copy)) { out.write("変更済み".getBytes("SJIS")); }
		MailFiles.shown(a, 2).performClick();
		MailFiles.tap(a, "ヘルプ");
		texts = (ViewGroup) ((HelpV) MailFiles.shown(a, 1)).getChildAt(0);
		assertEquals("変更済み", ((TextView) texts.getChildAt(3)).getText().toString());
	}

	@Test
	public void backRescansStorageFromFileAndHelp() throws Exception {
		Main_A a = start().get();
		MailFiles.tap(a, "a.MAIL");
		// Opening a file puts Main_V at child 0 and the back button at child 1.
		assertTrue(MailFiles.shown(a, 0) instanceof Main_V);
		MailFiles.mail(new File(root, "new.MAIL"), "N.", MailFiles.bmp(4, 4, 0), new byte[0]);
		// Back returns to mode 0 and rescans storage, so a file added while viewing shows up.
		MailFiles.shown(a, 1).performClick();
		assertEquals(0, Main_A.mode);
		assertTrue(names(a).contains("new.MAIL"));

		MailFiles.tap(a, "ヘルプ");
		MailFiles.shown(a, 2).performClick();
		assertEquals(0, Main_A.mode);
		// Six again: a.MAIL, new.MAIL, two samples, help and exit, which shows that back from help
		// rescans without duplicating entries.
		assertEquals(6, names(a).size());
	}

	@Test
	public void exitFreesBalloonsAndFinishes() {
		Main_A a = start().get();
		// lybit[1] is loaded at startup. Exit recycles the bitmaps and nulls every slot from index
		// 1 before finishing.
		Bitmap first = Main_A.lybit[1];
		assertNotNull(first);
		MailFiles.tap(a, "終了");
		assertTrue(first.isRecycled());
		for (int i = 1; i < Main_A.lybit.length; i++) assertNull(Main_A.lybit[i]);
		assertTrue(a.isFinishing());
	}

	@Test
	public void resumeShowsWhatTheModeSays() {
		ActivityController<Main_A> c = start();
		Main_A a = c.get();
		// In mode 0, resume rebuilds the list at child 2.
		c.pause().resume();
		assertTrue(MailFiles.shown(a, 2) instanceof ListView);

		MailFiles.tap(a, "ヘルプ");
		c.pause().resume();
		assertTrue(MailFiles.shown(a, 0) instanceof LinearLayout);
		assertTrue(MailFiles.shown(a, 1) instanceof HelpV);

		MailFiles.shown(a, 2).performClick();
		MailFiles.tap(a, "a.MAIL");
		View first = MailFiles.shown(a, 0);
		assertEquals(2, Main_A.mode);
		// In mode 2, resume builds a new Main_V rather than reusing the old one, and Zipname still
		// names the open file.
		c.pause().resume();
		View again = MailFiles.shown(a, 0);
		assertTrue(again instanceof Main_V);
		assertNotSame(first, again);
		assertEquals("a.MAIL", Main_A.Zipname);
	}

	@Test
	public void contactHandlerStartsSiteAndMailOrShowsFailure() {
		Main_A a = start().get();
		// onClick dispatches on the view's tag. "web" starts ACTION_VIEW on the site, and "Email"
		// starts ACTION_SENDTO with a subject and body. Any other tag, including none, shows an
		// alert dialog and starts nothing.
		View v = new View(a);
		v.setTag("web");
		a.onClick(v);
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.vendor.example/", web.getDataString());

		v.setTag("Email");
		a.onClick(v);
		Intent mail = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:info@vendor.example", mail.getDataString());
		assertEquals("タイトル", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("ボディのテキスト", mail.getStringExtra(Intent.EXTRA_TEXT));

		a.onClick(new View(a));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void cleanupViewDropsImagesAndBackgrounds() {
		Main_A a = start().get();
		// cleanupView walks the tree recursively. It clears the image of every ImageView,
		// including the ImageButton subclass, and the background of every view, containers
		// included.
		Bitmap bmp = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		FrameLayout top = new FrameLayout(a);
		LinearLayout inner = new LinearLayout(a);
		ImageView iv = new ImageView(a);
		ImageButton ib = new ImageButton(a);
		iv.setImageBitmap(bmp);
		ib.setImageBitmap(bmp);
		for (View v : new View[] {top, inner, iv, ib}) v.setBackground(new ColorDrawable(Color.RED));
		inner.addView(iv);
		inner.addView(ib);
		top.addView(inner);
		Main_A.cleanupView(top);
		assertNull(iv.getDrawable());
		assertNull(ib.getDrawable());
		for (View v : new View[] {top, inner, iv, ib}) assertNull(v.getBackground());
	}
}
