/*
 * Builds a scrolling help screen: a vertical LinearLayout holding a logo, a title, two subtitled
 * text sections and contact lines, drawn over a translucent black background with a nearly opaque
 * white panel painted in onDraw. The constructor first derives the text size and padding, then
 * calls the small factory methods for each child in display order. Both section texts come from
 * readTxt, which prefers a private app file and falls back to a raw resource, copying that
 * resource into the private file for later reads. Once the layout is attached, side is narrowed
 * for onDraw and the progress dialog held in Main_A is dismissed.
 */
package net.midatix.cadlus_v;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

//********************************************************************************
// ヘルプ画面
//
public class HelpV extends ScrollView {
	
	/**
	 * MP fills the parent's width and WC wraps the content height; every child below uses this
	 * pair.
	 */
	private final static int MP = ViewGroup.LayoutParams.FILL_PARENT;
	private final static int WC = ViewGroup.LayoutParams.WRAP_CONTENT;
	/**
	 * x and y hold Main_A.dispw and Main_A.disph at construction; onDraw sizes the white panel
	 * from them.
	 */
	int x = Main_A.dispw;
	int y = Main_A.disph;
	int size;
	/**
	 * side is the left and right padding of every child while the constructor runs, then becomes
	 * 15 for onDraw.
	 */
	int side = 20;
	
	public HelpV( Context context ) {
		super(context);
		
		// 文字サイズの補完
		if ( x < y ) {
			size = x;
		} else {
			size = y;
		}
		// Text size is chosen by x alone: below 800 gives 12, otherwise 20. Titles add 10 and
		// subtitles add 5, so an x of 1080 yields 30, 25 and 20.
		if ( x < 800) {
			size = 12;
		} else {
			size = 20;
		}

		// 背景色の設定
		setBackgroundColor(Color.argb( 200, 0, 0, 0 ));
		
		// Children are added in the order they appear from top to bottom, and this one layout
		// becomes the ScrollView's single child.
		LinearLayout layout = new LinearLayout(context);
        layout.setOrientation( LinearLayout.VERTICAL );
		
		// ロゴを読み込んで表示
		Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.logo_nisoul_black);
        layout.addView( imageView(logo) );
        
		// ヘルプのタイトルを表示
		layout.addView( TitleText(" 　ヘ ル プ") );
		
		// 操作説明
		layout.addView( SubTitleText("　操作説明") );
		// readTxt(1) supplies the operation guide and readTxt(2) the notes; a failed read returns
		// null, which is passed on unchanged.
		layout.addView( Text(readTxt(1)) );

		// 注意事項
		layout.addView(SubTitleText("　注意事項"));
		layout.addView( Text(readTxt(2)) );
		
		// サポート情報を表示
		layout.addView(Text("\tTEL 00-0000-0000\u3000  /\u3000FAX 00-0000-0001"));
		layout.addView(LinkText("\tEmail", "info@support.example"));
		layout.addView(LinkText("\tSupport HP", "http://www.support.example/"));
		layout.addView(Text("\r\n\r\n\tCopyright 2012 Example Co.,Ltd. All Rights Reserved.\r\n"));
		
        this.addView(layout);
        
		// Children built above keep padding 20, while onDraw runs later with 15, so the white
		// panel reaches 5 px past the text on each side.
		side = 15;
		// Closes the progress dialog held in Main_A once the whole layout has been built.
		Main_A.mProgressDialog.dismiss();
		
	}
	
	//ImageViewの生成 
    private ImageView imageView( Bitmap img ) {
        Context context = getContext();
        ImageView image = new ImageView(context);
        image.setBackgroundColor(Color.argb( 0, 0, 0, 0 ));
        image.setImageBitmap(img);
        image.setLayoutParams(new FrameLayout.LayoutParams( MP, WC ));
        // The transparent background lets the white panel show behind the logo, and the top
        // padding of 50 sits below the panel's top edge at 40.
        image.setPadding( side, 50, side, 0 );
        return image;
    }
    
    //TitleのText生成 
    private TextView TitleText(String st){
    	Context context = getContext();
        TextView textview = new TextView(context);
        // Titles use size+10 with 20 px below, and subtitles use size+5 with 10 px below, so the
        // headings stand apart from body text.
        textview.setTextSize( (size+10) );
		textview.setTextColor(Color.BLACK);
		textview.setText(st);
		textview.setLayoutParams(new FrameLayout.LayoutParams( MP, WC));
        textview.setPadding( side, 0, side, 20 );
        return textview;
    }
    
  //SubTitle生成 
    private TextView SubTitleText(String st) {
        Context context = getContext();
        TextView textview = new TextView(context);
        textview.setTextSize( (size+5) );
		textview.setTextColor(Color.BLACK);
		textview.setText(st);
		textview.setLayoutParams(new FrameLayout.LayoutParams( MP, WC));
        textview.setPadding( side, 0, side, 10 );
        return textview;
    }
    
    //Normalテキスト生成 
   private TextView Text(String st) {
        Context context = getContext();
        TextView textview = new TextView(context);
        textview.setTextSize(size);
		textview.setTextColor(Color.BLACK);
		textview.setText(st);
		textview.setLayoutParams(new FrameLayout.LayoutParams( MP, WC));
        textview.setPadding( side,0, side, 0 );
        return textview;
    }
   
 //リンクテキスト生成 
  private TextView LinkText(String link, String st) {
       Context context = getContext();
       TextView textview = new TextView(context);
       // リンクを使用可にする
       textview.setMovementMethod(LinkMovementMethod.getInstance());
       // The auto-link mask is set before setText, so a URL or email address in st is linked when
       // the text is set.
       textview.setAutoLinkMask( Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES );
       textview.setTextSize(size);
       textview.setTextColor(Color.BLACK);
       textview.setText(link+"\t:\t"+st);
		textview.setLinksClickable(false);
		textview.setLayoutParams(new FrameLayout.LayoutParams( MP, WC));
       textview.setPadding( side,0, side, 0 );
       return textview;
   }

   // ページテキストを読み込み、string型で返す
   private String readTxt( int mode ) {
		InputStream in = null;
		ByteArrayOutputStream oin = null;
		OutputStream out = null;
		int Size = 0, err = 0;
		byte[] w = new byte[1024]; // byteファイルを一時的に移す
			              
		// string処理開始
		Context context = getContext();
		Resources r = context.getResources();
		String text = null;
	  
		// openFileInput throws when the private file is missing; the catch then opens the matching
		// raw resource and sets err to 1.
		try {
			if( mode == 1 ) {
				// データをストリームで読み込む(操作説明)
				if( (in= context.openFileInput( "help_1.txt")) == null ) {
					err = 1;	// ファイルの新規保存を行う
					in= r.openRawResource(R.raw.help_2);
			}
			} else if( mode == 2 ) {
				// データをストリームで読み込む(注意事項)
				if( (in= context.openFileInput( "help_2.txt")) == null ) {
					err = 1;	// ファイルの新規保存を行う
					in= r.openRawResource(R.raw.help_2);
				}
			}
		// Fileが存在しなかった場合はrawに読み込む
		} catch(Exception e ) {
			err = 1;
			if( mode == 1  ) {
				in= r.openRawResource(R.raw.help_1);
			} else if( mode == 2  ) {
				in= r.openRawResource(R.raw.help_2);
			}
		}

		// Bytes are copied in 1024-byte chunks until read returns 0 or -1, then decoded as
		// Shift_JIS.
		try {
			oin = new ByteArrayOutputStream();
  
			while ((Size = in.read(w)) > 0) {
				// 読み込んだバイト数分だけByteArrayOutputStream(oin)に書き込む
				oin.write( w, 0, Size );	
			}
			//byte型をStringに変換
			text = new String( oin.toByteArray(),"SJIS");

			// err 1 means the text came from a raw resource, so the same bytes are written to the
			// private file and later calls read that file instead.
			if( err == 1 ) {
				if( mode == 1  ) {
					out = context.openFileOutput( "help_1.txt", Context.MODE_PRIVATE);
				} else if( mode == 2 ) {
					out = context.openFileOutput( "help_2.txt", Context.MODE_PRIVATE);
				}

				out.write( oin.toByteArray() );
				out.close();
			}

			//ストリームinとoinを閉じとく
			oin.close();
			in.close();

		} catch(Exception e)	{
			//例外処理(例外が起きた時の処理を書く)
			try {
				// Any failure while reading or saving closes whichever streams were opened and
				// leaves text null; a mode other than 1 or 2 leaves in null, so it also ends here.
				if( out != null ) out.close();
				if( oin != null ) oin.close();
				if( in != null ) in.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}	
		}
		return text;
		}
  
	//背景の白い領域を描画
	@Override
	protected void onDraw( Canvas canvas ) { 
		Paint paint = new Paint();
		paint.setColor(Color.argb( 240, 255, 255, 255));
		// The panel spans from side to x-side across and from 40 down to twice y, white at alpha
		// 240 over the alpha-200 black background.
		canvas.drawRect( side, 40, x-side, y*2, paint );
	}

}
