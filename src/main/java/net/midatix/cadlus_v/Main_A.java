/*
 * Scans external storage for files whose names end in MAIL or mail and shows them in a list,
 * followed by fixed sample, help and exit entries. Choosing a file or sample replaces the screen
 * with a full-screen viewer and a back button, while help stacks a help view over the list. The
 * static fields mode, ad, Zipname, lybit, dispw, disph and mProgressDialog hold state shared
 * across these screens, and onResume uses mode to choose which screen to rebuild. The back button
 * reaches onClick, and returnlist then restores the window flags and rebuilds the list.
 */
package net.midatix.cadlus_v;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Main_A extends Activity implements View.OnClickListener{
	private static final int MP = ViewGroup.LayoutParams.MATCH_PARENT;
	private static final int WC = ViewGroup.LayoutParams.WRAP_CONTENT;
	public static int dispw;
	public static int disph;
	/**
	 * Work queue for the breadth-first scan in File_S: the index m moves forward while newly found
	 * subdirectories are appended at the end.
	 */
	private List<String> dirList = new ArrayList<String>();
	private List<ListItem> nameList = new ArrayList<ListItem>();
	private LinearLayout layout;
	/**
	 * Picks what onResume rebuilds: 0 shows the list, 1 shows the list with help over it, and any
	 * other value reopens the viewer with the stored ad and Zipname.
	 */
	public static int mode=0;
	/**
	 * Path and display name of the last chosen item, kept across resumes because Disp overwrites
	 * them only when it is given a non-null path.
	 */
	public static String ad="NO_DATA";
	public static String Zipname="NO_DATA";
	/**
	 * File_S fills slots 1 through 26, and the EXIT handler releases the same range.
	 */
	public static Bitmap lybit[]=new Bitmap[27];
	public static ProgressDialog mProgressDialog;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before any setContentView, and content is only set later
		// from onResume.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The scan runs on every resume, so files added in the meantime appear, and bitmaps
		// recycled on EXIT are decoded again.
		File_S();
		if(mode==0) viewList();
		else if(mode==1) {
			viewList();
			DispHelp();
		}else Disp(null,null);
	}

	public void File_S(){
		Context context = getBaseContext();
		File rootdir = Environment.getExternalStorageDirectory();
		int m=0;
		dirList.clear();
		nameList.clear();
		dirList.add(rootdir.getPath());
		Resources r = context.getResources();
		Bitmap icon = BitmapFactory.decodeResource(this.getResources(),R.drawable.icon1);
		// Example: with root R holding subdirectory A, and A holding x.mail, R is listed at m=0
		// and R/A is appended. At m=1, A is listed and x.mail becomes an item. At m=2 the index
		// equals the size and the loop stops.
		while(dirList.size()>m){
			File filedir = new File(dirList.get(m));
			String[] fileName = filedir.list();
			// list() returns null for unreadable directories or I/O errors, so those are skipped
			// and m still advances.
			if(fileName != null){
				for(int n=0; fileName.length>n; n++){
					File tmpfile = new File(filedir.getPath()+"/"+fileName[n]);
					if(tmpfile.isDirectory()){
						dirList.add(filedir.getPath()+"/"+fileName[n]);
					}
					else if(tmpfile.getName().endsWith("MAIL")||tmpfile.getName().endsWith("mail")){
						nameList.add(new ListItem(icon, fileName[n], filedir.getPath()+"/"+fileName[n]));
					}
				}
			}
			m++;
		}
		// These entries go after the scan results, and their ad values act as keywords for the
		// click listener instead of file paths.
		nameList.add(new ListItem(icon, "sample1.MAIL", "SAMPLE"));
		nameList.add(new ListItem(icon, "sample2.MAIL", "SAMPLE"));
		nameList.add(new ListItem(null, "ヘルプ", "HELP"));
		nameList.add(new ListItem(null, "終了", "EXIT"));
		lybit[1] = BitmapFactory.decodeResource(r,R.drawable.lb1);
		lybit[2] = BitmapFactory.decodeResource(r,R.drawable.lb2);
		lybit[3] = BitmapFactory.decodeResource(r,R.drawable.lb3);
		lybit[4] = BitmapFactory.decodeResource(r,R.drawable.lb4);
		lybit[5] = BitmapFactory.decodeResource(r,R.drawable.lb5);
		lybit[6] = BitmapFactory.decodeResource(r,R.drawable.lb6);
		lybit[7] = BitmapFactory.decodeResource(r,R.drawable.lb7);
		lybit[8] = BitmapFactory.decodeResource(r,R.drawable.lb8);
		lybit[9] = BitmapFactory.decodeResource(r,R.drawable.lb9);
		lybit[10] = BitmapFactory.decodeResource(r,R.drawable.lb10);
		lybit[11] = BitmapFactory.decodeResource(r,R.drawable.lb11);
		lybit[12] = BitmapFactory.decodeResource(r,R.drawable.lb12);
		lybit[13] = BitmapFactory.decodeResource(r,R.drawable.lb13);
		lybit[14] = BitmapFactory.decodeResource(r,R.drawable.lb14);
		lybit[15] = BitmapFactory.decodeResource(r,R.drawable.lb15);
		lybit[16] = BitmapFactory.decodeResource(r,R.drawable.lb16);
		lybit[17] = BitmapFactory.decodeResource(r,R.drawable.lb17);
		lybit[18] = BitmapFactory.decodeResource(r,R.drawable.lb18);
		lybit[19] = BitmapFactory.decodeResource(r,R.drawable.lb19);
		lybit[20] = BitmapFactory.decodeResource(r,R.drawable.lb20);
		lybit[21] = BitmapFactory.decodeResource(r,R.drawable.lb21);
		lybit[22] = BitmapFactory.decodeResource(r,R.drawable.lb22);
		lybit[23] = BitmapFactory.decodeResource(r,R.drawable.lb23);
		lybit[24] = BitmapFactory.decodeResource(r,R.drawable.lb24);
		lybit[25] = BitmapFactory.decodeResource(r,R.drawable.lb25);
		lybit[26] = BitmapFactory.decodeResource(r,R.drawable.lb26);
		
	}

	public void viewList(){
		Context context = getBaseContext();
		ListView listView = new ListView(context);
		listView.setScrollbarFadingEnabled(false);
		ListArrayAdapter dirListAA = new ListArrayAdapter(context, nameList);
		listView.setAdapter(dirListAA);

		listView.setOnItemClickListener(listener);

		// The layout is kept in a field because DispHelp places this same list layout beneath the
		// help view.
		layout = new LinearLayout(this);
		layout.setBackgroundColor(Color.rgb(0,0,0));
		layout.setOrientation(LinearLayout.VERTICAL);
		setContentView(layout);

		Bitmap logo = BitmapFactory.decodeResource(this.getResources(),R.drawable.logo_viewer_blue);

		ImageView topi = new ImageView(this);
		topi.setBackgroundColor(Color.WHITE);
		topi.setImageBitmap(logo);
		topi.setPadding(0, 20, 0, 20);
		topi.setLayoutParams
		(new LinearLayout.LayoutParams(MP, WC));
		layout.addView(topi);

		ImageView line = new ImageView(this);
		line.setBackgroundColor(Color.BLACK);
		line.setLayoutParams(new LinearLayout.LayoutParams(MP, 2));
		layout.addView( line );
		layout.addView(listView);
	}

	private ListView.OnItemClickListener listener = new ListView.OnItemClickListener(){
		public void onItemClick(AdapterView<?> parent, View view, int position, long id){
			ListItem item = (ListItem)parent.getItemAtPosition(position);
			String st=item.ad;
			// ad values other than EXIT, HELP and "Top" are passed to Disp as a path, together
			// with the item text as its name.
			if(!(st.equals("Top"))){
				if(st.equals("EXIT")){
					mode=0;
					// Recycling frees the pixel memory now, and nulling each slot keeps later
					// passes from touching recycled bitmaps.
					for(int i=1;i<lybit.length;i++){
						if(lybit[i]!=null){
						lybit[i].recycle();
						lybit[i]=null;
						}
					}
					finish();
				}
				else if(st.equals("HELP")){
					mode=1;
					DispHelp();
				}
				else Disp(st,item.text);
			}
		}
	};
	

	
	private void Disp(String st,String name){
		// Zipname is read here before Disp updates it below, so the dialog title is the previously
		// stored name.
		mProgressDialog = ProgressDialog.show(this, Zipname, "読み込み中", true);
		Context context =getBaseContext();
		FrameLayout frameLayout =new FrameLayout(context);
		setContentView(frameLayout);
		// Switches to full screen, and returnlist later reverses these two flags.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		// The display size in pixels is stored in static fields before the viewer view is
		// constructed.
		dispw=disp.getWidth();
		disph=disp.getHeight();
		// onResume passes null to reopen the viewer, which keeps the previous ad and Zipname.
		if(st!=null){
			ad=st;
			Zipname=name;
		}
		Main_V v=new Main_V(context);
		frameLayout.addView(v);
		Bitmap backb = BitmapFactory.decodeResource(getResources(),R.drawable.back);
		frameLayout.addView(makeButton(backb,"back"));
	}
	
	private void DispHelp(){
		mProgressDialog = ProgressDialog.show(this, Zipname, "読み込み中", true);
		Context context =getBaseContext();
		FrameLayout frameLayout =new FrameLayout(context);
		frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		setContentView(frameLayout);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		dispw=disp.getWidth();
		disph=disp.getHeight();
		// The setContentView above detaches layout from the window content, so it can be re-added
		// here as the bottom child, with the help view and the button stacked above it. layout
		// must already exist, which holds because both callers run viewList first.
		frameLayout.addView(layout);
		HelpV v=new HelpV(this);
		frameLayout.addView(v);
		Bitmap backb = BitmapFactory.decodeResource(getResources(),R.drawable.back);
		frameLayout.addView(makeButton(backb,"back"));
	}


	/**
	 * Builds an ImageButton sized to the bitmap's pixel dimensions. The tag decides the branch
	 * taken in onClick. The pressed and default states use the same filtered bitmap, so pressing
	 * does not change its look.
	 */
	private ImageButton makeButton(Bitmap bmp,String Tag){
		Bitmap fb = filteringBmp(bmp,Color.LTGRAY,PorterDuff.Mode.MULTIPLY);
		ImageButton b = new ImageButton(this);
		b.setTag(Tag);
		b.setOnClickListener(this);
		StateListDrawable drawables = new StateListDrawable();
		drawables.addState(new int[] {android.R.attr.state_pressed}, new BitmapDrawable(fb));
		drawables.addState(new int[] {}, new BitmapDrawable(fb));
		b.setBackgroundDrawable(drawables);
		b.setLayoutParams(new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight()));
		return b;
	}

	/**
	 * Draws bmp into a new ARGB_8888 bitmap of the same size through a color filter. With LTGRAY
	 * (0xCC per channel) and MULTIPLY, each channel is scaled by 204/255, so white 255 becomes
	 * 204.
	 */
	private static Bitmap filteringBmp(Bitmap bmp,int c,PorterDuff.Mode m){
		int w=bmp.getWidth();
		int h=bmp.getHeight();
		Bitmap buf = Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);
		BitmapDrawable bd=new BitmapDrawable(bmp);
		bd.setBounds(0,0,w,h);
		bd.setColorFilter(c,m);
		Canvas c2=new Canvas(buf);
		bd.draw(c2);
		return buf;
	}

	/**
	 * Clears the image, progress, thumb and background drawables depth-first through every
	 * ViewGroup child. ImageButton is tested before ImageView because it is a subclass, though
	 * both branches do the same thing.
	 */
	public static final void cleanupView(View view) {
		if (view instanceof ImageButton) {
			ImageButton ib = (ImageButton) view;
			ib.setImageDrawable(null);
		} else if (view instanceof ImageView) {
			ImageView iv = (ImageView) view;
			iv.setImageDrawable(null);
		} else if (view instanceof SeekBar) {
			SeekBar sb = (SeekBar) view;
			sb.setProgressDrawable(null);
			sb.setThumb(null);
		} else if (view instanceof SurfaceView) {
			SurfaceView sb = (SurfaceView) view;
			sb.setBackgroundDrawable(null);
		}
		view.setBackgroundDrawable(null);
		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			int size = vg.getChildCount();
			for (int i = 0; i < size; i++) {
				cleanupView(vg.getChildAt(i));
			}
		}
	}
	
	public static void err() {
	}
	
	/**
	 * Shows a one-button alert whose positive button runs cl. The overload below uses an "OK"
	 * button with no listener.
	 */
	public static void showDialog(Context context,String title,String text,String btText,DialogInterface.OnClickListener cl){
		AlertDialog.Builder ad=new AlertDialog.Builder(context);
		ad.setTitle(title);
		ad.setMessage(text);
		ad.setPositiveButton(btText,cl);
		ad.show();
	}
	public static void showDialog(Context context,String title,String text){
		AlertDialog.Builder ad=new AlertDialog.Builder(context);
		ad.setTitle(title);
		ad.setMessage(text);
		ad.setPositiveButton("OK",null);
		ad.show();
	}

	/**
	 * The tags "web" and "Email" open external activities, and any other tag, including "back"
	 * from makeButton, returns to the list. A null tag or a missing handler activity throws, and
	 * the message is shown in a dialog.
	 */
	public void onClick(View v) {
		String tag =(String)v.getTag();
		try{
			if(tag.equals("web")) {
				Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.vendor.example/"));
				startActivity(intent);
			}
			else if(tag.equals("Email")){
				Uri uri = Uri.parse("mailto:info@vendor.example");
				Intent it = new Intent(Intent.ACTION_SENDTO, uri);
				it.putExtra(Intent.EXTRA_SUBJECT, "タイトル");
				it.putExtra(Intent.EXTRA_TEXT, "ボディのテキスト");
				// NEW_TASK starts the mail activity in its own task.
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(it);
			}
			else{
				returnlist();
			}
		}catch(Exception e){
			showDialog(this,"",e.getMessage());
		}
	}
	
	/**
	 * Resets mode to 0 so that a later onResume shows the list, undoes Disp's full-screen flags,
	 * and rescans before rebuilding the list view.
	 */
	private void returnlist(){
		mode=0;
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		File_S();
		viewList();
	}
	
}
