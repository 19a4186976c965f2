/*
 * Loads a zip archive and draws its contents on a background thread every 50 ms. The archive is
 * either a named sample, taken from raw resources and copied to internal storage, or a path. From
 * it the view reads fixed 350-byte layer records and a bitmap, then draws the bitmap with
 * text-bearing balloon layers on top. One finger pans and two fingers pinch-zoom. The pending
 * offset is kept in mmove and the live scale in wbai. Both are folded into mow/moh and bai when a
 * finger lands or lifts, and the render thread reads all of these fields each frame.
 */
package net.midatix.cadlus_v;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Touch callbacks run on the UI thread and write the offsets and scale, while run() reads them on
 * its own thread between surfaceCreated and surfaceDestroyed.
 */
public class Main_V extends SurfaceView implements SurfaceHolder.Callback,Runnable 
{
	//描画スレッド
	private Thread thread = null;
	
	// サーフェイスホルダ
	private SurfaceHolder holder = null;
	// サーフェイスが生成されているかのフラグ
	private volatile boolean isAttached = false;

	//マルチタッチ
	private int mid1=-1;
	private int mid2=-1;
	/**
	 * While this is -1, every touch branch below is skipped.
	 */
	private int movemode=0;						//移動モード　1:複数 0:単数

	private static Bitmap image;
	/**
	 * bai is the committed zoom and wbai the live pinch ratio; the drawn scale is always bai*wbai.
	 */
	private double bai = 1;
	private double wbai=1;						//拡大率記憶

	/**
	 * slong is the finger distance and mcenx/mceny the midpoint, both recorded when a pinch
	 * starts; wbai and the pan are measured against them.
	 */
	private int mcenx,mceny,slong;				//マルチタッチ用
	/**
	 * Pending drag in screen pixels, set by hantei; it is divided by bai and subtracted from
	 * mow/moh when a gesture step is committed.
	 */
	public static Point	mmove = new Point();	//マルチタッチ用

	public static Point	move1 = new Point();	//マルチタッチ用
	public static Point	move2 = new Point();	//マルチタッチ用
	public static Point	save1 = new Point();	//マルチタッチ用
	public static Point	save2 = new Point();	//マルチタッチ用

	/**
	 * All 11 records are read from the archive, but run() draws only indexes 1 to 10.
	 */
	private LYDATA[] LY_DT={new LYDATA(),new LYDATA(),new LYDATA(),new LYDATA(),new LYDATA(),		//レイヤデータ(10 LAYER)
			 				new LYDATA(),new LYDATA(),new LYDATA(),new LYDATA(),new LYDATA(),new LYDATA()};	
	/**
	 * mow/moh give the image's top-left in image pixels relative to the screen centre. For
	 * example, an 800-pixel-wide image starts at mow=-400, which centres it.
	 */
	private int picw,mow,pich,moh;

	public Main_V(Context context) 
	{
		super(context);

		//データロード
		image=File_In(Main_A.ad,Main_A.Zipname);

		//済処理
		bai=1.0;
		// If loading failed, picw/pich stay 0 and run() draws nothing while image is null.
		if (image != null)
		{
			picw=image.getWidth();mow=-(picw/2);
			pich=image.getHeight();moh=-(pich/2);
		}

		Main_A.mode=2;

		holder = getHolder();	
		holder.addCallback(this);
		holder.setFixedSize(0,0); 
		setFocusable(true);
	}

	//データをファイルからリード
	public Bitmap File_In(String adrs,String name)
	{
		ZipFile zipFile=null;
		// Starts from the current static image, so on any failure the image that was already
		// loaded is returned unchanged.
		Bitmap bmp=image;
		ZipEntry entry;
		InputStream in=null;

		byte[] w = new byte[1024];

		Context context = getContext();
		Resources r = context.getResources();

		try 
		{
			if (adrs.equals("SAMPLE"))									//サンプルファイル
			{
				try 
				{
					// A copy in internal storage is tried first; any failure to open it triggers
					// the copy from raw resources, which exists only for the two sample names.
					zipFile  = new ZipFile(context.getFilesDir() + "/" + name);
				}
				catch (Exception e)
				{
					ByteArrayOutputStream oin = new ByteArrayOutputStream();
					if (name.equals("sample1.MAIL")) in = r.openRawResource(R.raw.sample1);
					else if (name.equals("sample2.MAIL")) in = r.openRawResource(R.raw.sample2);

					while (true)												//Rawリソースのファイルを読み込み
					{
						int Size = in.read(w);						//読み込んだサイズを取得
						if (Size < 1) break;
						oin.write(w, 0, Size);
					}
					in.close();
					// Writing with openFileOutput puts the copy in getFilesDir(), so the ZipFile
					// opened below and the next load both find it.
					OutputStream out =context.openFileOutput(name , Context.MODE_PRIVATE);	//書き込み用
					out.write(oin.toByteArray());								//バイト配列を書き込み
					out.close();
					oin.close();

					zipFile  = new ZipFile(context.getFilesDir() + "/" + name);			//内部メモリから読み込み	
				}												//SAMPLE MAILファイル

			}
			else zipFile  = new ZipFile(adrs);
	
			List<String> list=new ArrayList<String>();
			for (Enumeration<? extends ZipEntry> enu = zipFile.entries(); enu.hasMoreElements();) 
			{
				ZipEntry entry2=enu.nextElement();
				list.add(entry2.getName());
			}

			// The base name is the first entry minus its last three characters, so "abc.LAY" gives
			// "abc.", which then takes "LAY" or "BMP" in either case. An empty archive throws here
			// and ends in err().
			String workst=list.get(0);
			int i = workst.length() ;
			workst = workst.substring(0,i-3);

			entry = zipFile.getEntry(workst + "LAY");				//LAYER取得
			if (entry == null) entry = zipFile.getEntry(workst + "lay");
			in = zipFile.getInputStream(entry);
			byte[] bs=new byte[350];
			i=0;
			while (i < LY_DT.length)											
			{
			    int Size = 0, n;										//読み込んだサイズを取得
			    while (Size < bs.length && (n = in.read(bs, Size, bs.length - Size)) > 0) Size += n;
			    if(Size < 1){
			        break;
			    }
			    LY_DT[i].byte2LYDT(bs);
			    i++;
			}			

			entry = zipFile.getEntry(workst + "BMP");				//BITMAP取得
			if (entry == null) entry = zipFile.getEntry(workst + "bmp");
			in = zipFile.getInputStream(entry);
			bmp = BitmapFactory.decodeStream(in);
			zipFile.close();
			in.close();
		}
		catch (Exception e) 
		{
			try 
			{
				if (zipFile != null) zipFile.close();
			}
			catch (IOException e1) 
			{
				e1.printStackTrace();
			}
			err();
		}

		// Reached on success and on a caught failure, so the progress dialog is closed either way.
		Main_A.mProgressDialog.dismiss();
		return bmp;
	}

	public boolean onTouchEvent(MotionEvent event) 
	{
		int w,h;
	    int action = event.getAction();
	 
	    int touchCount = event.getPointerCount();
	    // Index of the pointer this action concerns; eventID is its stable id across events.
	    int index = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
	    int eventID = event.getPointerId(index); 
	    int touchID,x,y;

	    switch (action & MotionEvent.ACTION_MASK) 
	    {
	        case MotionEvent.ACTION_DOWN:
	        case MotionEvent.ACTION_POINTER_DOWN:
    			if (movemode != -1)
    			{
    				// The first finger becomes the pan anchor: save1 is the start point and move1
    				// is the current point.
    				if (mid1 == -1)
	    			{			
	    				mid1 = eventID;

	    				save1.x = (int)event.getX();
	    				save1.y = (int)event.getY();
						move1.x=save1.x;
						move1.y=save1.y;
	    				movemode = 0;
	    			}
	    			else if (mid2 == -1)
	    			{
	    				// The second finger refreshes both start points from this event. It then
	    				// commits any pending one-finger pan so that the pinch starts from a
	    				// settled position.
	    				mid2 = eventID;
	    				for (index = 0; index < touchCount; index++) 
	    				{
	    					touchID = event.getPointerId(index);
	    					x = (int)event.getX(index);
	    					y = (int)event.getY(index);
				
	    					if (mid1 == touchID) 
	    					{
	    						save1.x = x;
	    						save1.y = y;
	    					} 
	    					else if(mid2 == touchID) 
	    					{
	    						save2.x = x;
	    						save2.y = y;
	    					}
	    				}	

	    				//セーブポイント決定
						mow-=mmove.x/bai;
						moh-=mmove.y/bai;
						mmove.x=0;
						mmove.y=0;

	    				w=save1.x-save2.x;h=save1.y-save2.y;
	    				slong=(int) Math.sqrt(w*w+h*h);
						mcenx=(save1.x+save2.x)/2;
						mceny=(save1.y+save2.y)/2;

						movemode = 1;
						wbai=1;
	    			}
    			}
    			else
    			{
	    			if (movemode != -1)
	    			{
	    				save1.x = (int)event.getX();
	    				save1.y = (int)event.getY();
	    				movemode = -1;
	    			}    				
    			}
	            break;
	 
	        //マルチのどれかが離されたとき通る
	        case MotionEvent.ACTION_UP:
	        case MotionEvent.ACTION_POINTER_UP:
	    			if (movemode != -1)
	    			{
	    				// With only one finger tracked, lifting it clears mid1. With two tracked,
	    				// mid1 stays set, so the remaining pointers are reassigned below.
	    				if (mid2 == -1) mid1 = -1; //片方だけ
	    				mid2 = -1;
	    				movemode = 0;
	    				
	    				//拡大率決定
	    				bai=bai*wbai;
	    				wbai=1;

						mow-=mmove.x/bai;
						moh-=mmove.y/bai;
						mmove.x=0;
						mmove.y=0;

	    				if (mid1 != -1)  //片方だけ
	    				{
	    					int cnt=0;
		    				for (index = 0; index < touchCount; index++) 						//全タッチポイントを解析
		    				{
		    					touchID = event.getPointerId(index);
		    					x = (int)event.getX(index);
		    					y = (int)event.getY(index);
		    					// Pointers other than the lifted one are used in order. The first
		    					// becomes the new pan anchor, and a second, if present, restarts a
		    					// pinch from the current distance and midpoint.
		    					if (cnt ==0 && touchID != eventID)
		    					{
		    						mid1=touchID;
		    						save1.x=x;
		    						save1.y=y;
		    						cnt++;
		    					}
		    					else if (cnt ==1 && touchID != eventID)
		    					{
		    						mid2=touchID;
		    						save2.x=x;
		    						save2.y=y;
		    						
		    						w=save1.x-save2.x;h=save1.y-save2.y;
		    						slong=(int) Math.sqrt(w*w+h*h);
		    						mcenx=(save1.x+save2.x)/2;
		    						mceny=(save1.y+save2.y)/2;

		    						movemode = 1;
		    						cnt++;
		    					}
		    				}
	    					
	    				}    				
	    			}
	            break;
	        case MotionEvent.ACTION_MOVE:
    			if (movemode != -1)
    			{
    				if (movemode == 1)
    	    		{
	    				for (index = 0; index < touchCount; index++) 		//全タッチポイントを解析
	    				{
	    					touchID = event.getPointerId(index);
	    					x = (int)event.getX(index);
	    					y = (int)event.getY(index);
	    					if (mid1 == touchID) 
	    					{
	    						move1.x = x;
	    						move1.y = y;
	    					} 
	    					else if (mid2 == touchID) 
	    					{
	    						move2.x = x;
	    						move2.y = y;
	    					}
	    				}
	    				w=move1.x-move2.x;h=move1.y-move2.y;
	    				double mlong=Math.sqrt(w*w+h*h);
	    				x=(move1.x+move2.x)/2;
	    				y=(move1.y+move2.y)/2;
	    				
	    				// Two-finger pan follows the shift of the midpoint from where the pinch
	    				// began.
	    				hantei(mcenx,mceny,x,y);

	    				// The live scale is the current finger distance over the starting one, so
	    				// spreading the fingers from 100 to 150 pixels gives 1.5.
	    				wbai=mlong/slong;
    	    		}
    	    		else
    	    		{
    	    			// One-finger pan is measured from the point where the finger went down.
    	    			hantei(save1.x,save1.y,(int)event.getX(),(int)event.getY());
    	    		}
    			}
	            break;
	    }
	 
	    return true;
	}

	/**
	 * Sets mmove to the drag offset (start minus current) and clamps it so that the image edges,
	 * at the current scale, never pass the screen centre. For example, with mow=-400 and scale 1,
	 * a 500-pixel drag to the right (w=-500) would put the left edge 100 pixels past the centre,
	 * so w becomes -400 and the edge stops at the centre.
	 */
	private void hantei(int mainx,int mainy,int movex,int movey)
	{
		int w,h,mw,mh;
		w=mainx-movex;
		h=mainy-movey;
		mw=Main_A.dispw/2-(mainx-movex);
		mh=Main_A.disph/2-(mainy-movey);

		double wb=bai*wbai;
		int left=(int) ((mow*wb)+mw);
		int top=(int) ((moh*wb)+mh);
		int right=(int) (((mow+picw)*wb)+mw);
		int bottom=(int) (((moh+pich)*wb)+mh);

		if (top > Main_A.disph/2) h=(int) ((moh*wb));
		if (bottom < Main_A.disph/2) h=(int) (((moh+pich)*wb));
		if (left > Main_A.dispw/2) w=(int) (((mow*wb)));
		if (right < Main_A.dispw/2) w=(int) (((mow+picw)*wb));

		mmove.x=w;
		mmove.y=h;
	}
	
	//描画ループ
	public void run() 
	{
		double wb,h,w=0;
		float stsize;
		int ww,wh;
		int mw,mh;
		int iyw,iyh,lyw,lyh,iw,ih;		

		Paint  paint = new Paint();

		// 描画ループ
		while (isAttached) 
		{
			Canvas canvas = null;
			try 
			{
				if(image != null)
				{
					canvas = holder.lockCanvas();

					// The screen centre is shifted by the pending drag, matching the formula
					// hantei used for clamping.
					mw=Main_A.dispw/2-mmove.x;
					mh=Main_A.disph/2-mmove.y;
					canvas.drawRect(0, 0,mw*2, mh*2, paint);			//エリア確保（有効範囲）

					if (!Main_A.Zipname.equals("NO_DATA"))
					{
						iw=image.getWidth();
						ih=image.getHeight();
						ww=mow;wh=moh;
						wb=bai*wbai;
						// The image's on-screen left edge is mow scaled by bai*wbai, plus the
						// shifted centre.
						w=ww*wb+mw;
						h=wh*wb+mh;					

						canvas.drawColor(Color.BLACK);
						
						Rect src = new Rect(0, 0, iw,ih);		//4点取得
						Rect dst = new Rect((int)(w), (int)(h),(int)(iw*wb+w), (int)(ih*wb+h));	//4点セット

						canvas.drawBitmap(image,src,dst,null) ;
						
						//パーツ描画
						for (int i=1;i<LY_DT.length;i++)
						{
							// Only layers whose image number has a balloon in Main_A.lybit (1 to 26) are drawn.
							if (LY_DT[i].GetFlg() ==1 && LY_DT[i].Getimg_No() > 0 && LY_DT[i].Getimg_No() < Main_A.lybit.length)
							{
								// Each balloon bitmap is stretched to the layer's width and height
								// at the current scale. It is placed at the layer's left/top
								// offset from the image origin.
								iyh=Main_A.lybit[LY_DT[i].Getimg_No()].getHeight();
								iyw=Main_A.lybit[LY_DT[i].Getimg_No()].getWidth();
								lyw=LY_DT[i].GetWidth();
								lyh=LY_DT[i].GetHeight();

								w=LY_DT[i].GetLeft();
								h=LY_DT[i].GetTop();
								w=(ww+w)*wb+mw;
								h=(wh+h)*wb+mh;	
								
								Rect src1 = new Rect(0, 0, iyw,iyh);//4点取得
								Rect dst1 = new Rect((int)w, (int)h,(int)(lyw*wb+w), (int)(lyh*wb+h));
								canvas.drawBitmap(Main_A.lybit[LY_DT[i].Getimg_No()],src1,dst1,null) ;

								paint.setColor(LY_DT[i].GetFcolI());						// 文字色

								// GetR(0) is the text size before scaling. Non-zero GetR(1) to
								// GetR(4) switch on bold, italic, strike-through and underline.
								stsize=(float)(LY_DT[i].GetR(0)*wb);						// 文字サイズ セット
								paint.setTextSize(stsize);

								Typeface typeface=Typeface.defaultFromStyle(Typeface.NORMAL);
								if (LY_DT[i].GetR(1) !=0 && LY_DT[i].GetR(2) !=0)
								{
									typeface=Typeface.defaultFromStyle(Typeface.BOLD_ITALIC);
								}
								else if (LY_DT[i].GetR(1) !=0)
								{
									typeface=Typeface.defaultFromStyle(Typeface.BOLD);
								}
								else if (LY_DT[i].GetR(2) !=0)
								{
									typeface=Typeface.defaultFromStyle(Typeface.ITALIC);
								}

								if (LY_DT[i].GetR(3) !=0)
								{
									paint.setStrikeThruText(true);
								}
								else
								{
									paint.setStrikeThruText(false);
								}

								if (LY_DT[i].GetR(4) !=0)
								{
									paint.setUnderlineText(true);
								}
								else
								{
									paint.setUnderlineText(false);
								}

								paint.setTypeface(typeface);

								// The text offsets are scaled by the layer width over 200, so
								// StLeft 10 on a 400-wide layer at scale 1 gives 20 pixels.
								w+=(LY_DT[i].StLeft()*(LY_DT[i].GetWidth()/200.0)*wb);
								h=stsize+h+LY_DT[i].StTop()*(LY_DT[i].GetWidth()/200.0)*wb;

								// Lines are read until the "..end" entry or the last of the 15 lines; line
								// j is drawn (j+1) text heights below h.
								for (int j = 0;j <= LY_DT[i].Stnum();j++)
								{
									String wst = LY_DT[i].Stget(j);
									if (wst.equals("..end")) break;

									canvas.drawText(wst, (int) (w), (int) h +(j+1) * stsize, paint);			//文字セット

								}

							}							
						}
						
					}

					holder.unlockCanvasAndPost(canvas);

					try 
					{
						// Caps redraws at about 20 per second.
						Thread.sleep(50);									// 50ms間隔で処理
					} 
					catch (Exception e) 
					{
						err();
					}
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				// ロックしたままのCanvasを返し、エラーを一度表示して描画を終える
				if (canvas != null) holder.unlockCanvasAndPost(canvas);
				err();			
				break;
			} 
		}     
	}

	// サーフェイスが生成された時に呼ばれる
	public void surfaceCreated(SurfaceHolder holder) 
	{
		// 描画ループ開始
		isAttached = true;
		// A new thread is created on every surfaceCreated; surfaceDestroyed waits for it to end
		// before dropping it.
		thread = new Thread(this);
		thread.start();
	}

	// サーフェイスが変更された時に呼ばれる
	public void surfaceChanged(SurfaceHolder holder,int format,int width,int height) 
	{
	}

	// サーフェイスが破棄された時に呼ばれる
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		// 描画ループ停止
		isAttached = false;
		// Spins until the render loop sees isAttached false and exits, so the bitmap is never
		// recycled while a frame may still draw it.
		while (thread.isAlive()) 
		{
		}
		thread = null;

		if(image != null)
		{
			// image is static, so recycling it here means a later Main_V must reload it in its
			// constructor.
			image.recycle();
			image = null;
		}

		save1.x=0;save1.y=0;movemode=0;

		setBackgroundDrawable(null);
	}
	//エラー
	public void err()
	{
		// 描画スレッドからも呼ばれるので、ダイアログはUIスレッドで表示する
		post(new Runnable() 
		{
			public void run() 
			{
				Main_A.showDialog(getContext(),"Err","エラー");		
			}
		});
	}
}
