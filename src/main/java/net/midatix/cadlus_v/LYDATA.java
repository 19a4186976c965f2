/*
 * Holds one serializable layer record: a display flag, position and size, an image type number, a
 * name string, five R values, a colour kept as a double, text, and that text split into 15 display
 * lines. byte2LYDT fills the record from a fixed 350-byte little-endian block, decoding each field
 * in turn through the setters. Because it sets Width and R before calling SetTxt, the wrapping
 * sees the decoded width and text size. GetFcolI turns the stored colour into an opaque Android
 * ARGB int, and StTop and StLeft give offsets chosen by img_No.
 */
package net.midatix.cadlus_v;

import android.graphics.Paint;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

//********************************************************************************
// レイヤデータクラス
//
public class LYDATA implements Serializable {
	private static final long serialVersionUID = -6883689243283149885L;

	// レイヤーデータ
	private int FLG;                //表示フラグ
	private int Left, Top;          //画像の左上座標
	private int Width, Height;      //画像の幅、高さ
	private int img_No;            //画像種別
	private String FNM;
	private int[] R = new int[5];
	
	private Double FCOL;               //描画色
	private String Txt;  				// テキスト
	private String[] wTxt = new String[15];
	
	//************************************************************
	//デフォルトコンストラクタ
	//************************************************************
	public LYDATA() {
		// Numbers start at zero and strings empty; wTxt entries stay null until SetTxt runs with a
		// positive Width.
		this( 0, 0, 0, 0, 0, 0, "", 0, 0, "" );
	}

	//************************************************************
	//レイヤデータの値をセット
	//************************************************************
	public LYDATA( int nFLG,int nLeft,int nTop,int nWidth,int nHeight,
					int nimg_No,String nFNM, int nR, double nFCOL, String nTxt) {
		FLG  = nFLG; Left = nLeft; Top = nTop;
		Width= nWidth; Height = nHeight;
		img_No = nimg_No; FNM = nFNM;
		// All five R slots receive the same value; SetR changes one slot, and valid slots are 0 to
		// 4.
		R[0] = nR; R[1] = nR; R[2] = nR;
		R[3] = nR; R[4] = nR;
		FCOL = nFCOL; Txt = nTxt;
	}

	 // Getter
	public int GetFlg(){ return FLG;}
	public int GetLeft(){ return Left;}
	public int GetTop(){ return Top;}
	public int GetWidth(){ return Width;}
	public int GetHeight(){ return Height;}
	public int Getimg_No(){ return img_No;}
	public String GetFnm(){ return FNM;}
	public int GetR( int no ){ return R[no];}
	public Double GetFcolD(){ return FCOL;}
	public int GetFcolI(){
		int fcol = FCOL.intValue();
		// Red and blue bytes trade places and alpha is forced to 255: FCOL 255.0 (0x0000FF) gives
		// 0xFFFF0000, opaque red, while 0x00FF00 stays green.
		int red   = (fcol & 0x0000FF) << 16;
		int green = fcol & 0x00FF00;
		int blue  = (fcol & 0xFF0000) >> 16;
		int alpha = 0xFF000000;//255 << 24;
		return red + green + blue + alpha;
	}
	public String GetTxt(){ return Txt;}

	/**
	 * Returns 14, the highest index Stget accepts.
	 */
	public int Stnum(){
		return wTxt.length - 1;
	}
	
	public String Stget( int line ){
		return wTxt[line];
	}

	public int StTop(){
		int num =0;
		switch( img_No )
		{
		case 3:
		case 7:
		case 8:
		case 11:
			num = 5;
			break;
		}
		return num;
	}
	
	public int StLeft() {
		int num =0;
		switch( img_No )
		{
		// img_No 7 appears here and in StTop, so it gets both top 5 and left 15.
		case 2:
		case 6:
		case 7:
		case 10:
			num = 15;
			break;
			
		default:
			num = 14;
			break;
		}
		return num;
	}

	 // Setter
	public void SetFlg( int nFlg ){ FLG = nFlg;}
	public void SetLeft( int nLeft ){ Left = nLeft;}
	public void SetTop( int nTop){ Top = nTop;}
	public void SetWidth( int nWidth){ Width = nWidth;}
	public void SetHeight( int nHeight){ Height = nHeight;}
	public void Setimg_No( int nimg_No){ img_No = nimg_No;}
	public void SetFnm( String nFNM){ FNM = nFNM;}
	public void SetR( int nR, int no ){ R[no] = nR;}
	public void SetCol( byte[] ncol ){
		long n = 0;
		long ws = 0;
		// Bytes are read from index 7 down to 0, so ncol[7] becomes most significant, giving a
		// little-endian IEEE double; {0,0,0,0,0,0,0xF0,0x3F} gives 0x3FF0000000000000, which is
		// 1.0.
		for( int i=7; i >=0; i-- ) {
			n <<= 8;
			ws =  ncol[i] & 0xff;
			n |= ws;
		}
		FCOL = Double.longBitsToDouble( n );
	}
	/**
	 * Wraps the text into 15 lines, each ending with the character that reaches maxw px, measured
	 * at text size R[0], so R must be set first. Example: Width 200 gives 168 px and Width 100
	 * gives 84 px. A space ends the text, and later lines hold "..end". A "\r" skips two
	 * characters and starts the next line.
	 */
	public void SetTxt( String nTxt ) {
		this.Txt = nTxt;
		int wst = 0;
		boolean end = false;
		StringBuffer srtns;
		Paint paint = new Paint();
		paint.setTextSize(R[0]);

		if( Width > 0 ) {
			double swd = Width;
			swd /= 200;	// 幅200を基準とした比率
			int maxw = (int) (14 * swd * 12);
			for( int i=0; i<wTxt.length; i++) {
				StringBuffer ws2 = new StringBuffer("");
				srtns = new StringBuffer("..end");
				while( end == false && paint.measureText(ws2.toString()) < maxw )  {
					// srtns points at ws2 itself, so characters appended after this still appear
					// in the stored line; "..end" survives only when end was already true and the
					// loop body never runs.
					srtns = ws2;
					String ws3 = this.Txt.substring( wst, wst + 1 );
					if( ws3.equals(" ") ) {
						end = true;
						break;
					}
					if( ws3.equals("\r") ) {
						wst += 2;
						// 改行でテキストが終わる場合も抜ける
						if( wst >= this.Txt.length() ) end = true;
						break;
					}
					ws2.append( ws3 );
					wst = wst + 1;
					// テキストの最後に到達した場合は、無条件で抜ける
					if( wst == this.Txt.length() ) {
						end = true;
					}
				}
				wTxt[i] = srtns.toString();
			}
		}
	}

  //************************************************************
  //byteデータをレイヤデータに変換
  //************************************************************
	public void byte2LYDT( byte[] b){
		// Bytes 0–11 hold six 16-bit fields, 12–31 the name, 32–41 five R values, 42–49 the colour
		// and 50–349 the text, so b needs at least 350 bytes.
		int strlen = 20;
		int txtlen = 300;
		int i, j;
		String workst = null;
		byte[] sb1 = new byte[strlen];
		byte[] sb2 = new byte[txtlen];
		j = 0;

		SetFlg( byt2int( b, j ) ); j += 2;
		SetLeft( byt2int( b, j ) ); j += 2;
		SetTop( byt2int( b, j ) ); j += 2;
		SetWidth( byt2int( b, j ) ); j += 2;
		SetHeight( byt2int( b, j ) ); j += 2;
		Setimg_No( byt2int( b, j ) ); j += 2;
		
		for ( i=0; i<strlen; i++ ) {
			sb1[i] = b[j];
			j += 1;
		}
		
		try {
			// All 20 name bytes are decoded with no trimming.
			workst = new String( sb1, "SJIS");
			SetFnm( workst );
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		for ( i=0; i<R.length; i++ ) {
			SetR( byt2int( b, j ), i);
			j += 2;
		}
		
		byte[] dw = new byte[8];
		for ( i=0; i<8; i++ ) {
			dw[i] = b[i+j];
		}
		SetCol( dw );
		j += 8;
		
		for ( i=0; i<txtlen; i++ ) {
			sb2[i] = b[j];
			j += 1;
		}
		
		try {
			workst = new String( sb2, "SJIS");
			// SetTxt runs last because its wrapping reads Width and R[0], both already set from
			// this block.
			SetTxt( workst );
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}	

	}

	//************************************************************
	//バイトデータをshort型の変数に設定
	//************************************************************
   private int byt2int( byte[] arData, int adr ) {
    // Little-endian signed 16-bit: {0x34,0x12} gives 4660, and {0xFF,0xFF} gives -1 because the
    // high byte sign-extends.
    return ( arData[ adr+1 ] << 8 ) | ( arData[adr] & 0xFF );
   }
}
