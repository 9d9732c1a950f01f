package de.lorreza.et.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.lib.R;

import java.io.File;
import java.util.LinkedList;
import java.util.Queue;

public class SignatureView extends View 
{
	private Bitmap  mBitmap;
	/**
	 * This is static: it holds the canvas of the most recently built view, and clearCanvas works
	 * on it.
	 */
	private static Canvas  mCanvas;
	private Path    mPath;
	private Paint   mBitmapPaint;
	private Paint   mPaint;
	
	private boolean mIsDamage = false;
	private int mImgCounter; // 0 -> nur Signatur, 1 -> Auto, 2 -> WoMo, 3 -> Motorrad, 4 -> letztes Bild
	private boolean mFreeDraw = true;
	
	private String mTextCode = null;
	private boolean mIstStempel = false;
	private Paint mTextPaint = null;
    private Paint mOvalPaint = null;
    
    // fuer das Entfernen des zuletzt gesetzten Textes
	private Bitmap mBitmapCopy;
	private boolean mDeleteOnSizeChanged = true;
	private String mLastFilename = null;
    
    // Grenzen und Referenzpunkte der Schadensflaechen
    // [x-Achse][y-Achse]
    private static int[] borderX = { 135, 340, 526, 742, 984 };
    private static int[] refX =    {  60, 176, 435, 622, 900, 1060 };
    private static int[] borderY = { 241, 601 };
    private static int[] refY =    { 200, 418, 646 };
    /**
     * This is static, so every SignatureView shares the selected areas, until one draws a new
     * sketch. It is sized refX.length by refY.length, which is 6 x 3.
     */
    private static boolean mArea[][];
    
    static
    {
        mArea = new boolean[ refX.length ][ refY.length ];
    }
	
	public SignatureView( Context context )
	{
		super(context);
	}
	
	/**
	 * Hier findet die Initialisierung der SignatureView statt
	 * @param context Context
	 * @param attrs Attributset
	 */
	public SignatureView( Context context, AttributeSet attrs )
	{
		super(context, attrs);

		// Only this constructor sets up the paint, path and canvas that drawing and touch handling
		// use.
		this.mPaint = new Paint();
		this.mPaint.setAntiAlias(true);
		this.mPaint.setDither(true);
		this.mPaint.setColor(0xFF000000);
		this.mPaint.setStyle(Paint.Style.STROKE);
		this.mPaint.setStrokeJoin(Paint.Join.ROUND);
		this.mPaint.setStrokeCap(Paint.Cap.ROUND);
		this.mPaint.setStrokeWidth(6);
	
		// This is the initial drawing surface. onSizeChanged replaces it with one of view size
		// while mDeleteOnSizeChanged is true.
		this.mBitmap = Bitmap.createBitmap( 700, 980, Bitmap.Config.ARGB_8888 );
		mCanvas = new Canvas(this.mBitmap);
		this.mPath = new Path();
		this.mBitmapPaint = new Paint(Paint.DITHER_FLAG);
	
		this.mIsDamage = false;
		this.draw( mCanvas );
		this.mFreeDraw = MySQLiteHelper.getInstance(context).getSettingsBool("MOBILE_DAMAGE_FREE_DRAW");
	}

	public SignatureView( Context context, AttributeSet attrs, int defStyle )
	{
		super(context, attrs, defStyle);
	}

	/**
	 * Initialisieren Bildunterschrift (Signatur oder Schadenbild)
	 * @param isDamage Schadenbild statt Signatur
	 * @param imgCounter Art des Hintergrundbildes
	 */
	public void setParameter( boolean isDamage, int imgCounter )
	{
	    this.mImgCounter = imgCounter;
		this.mIsDamage = isDamage;
    	
		// Only sets red; passing false later does not restore black.
		if ( this.mIsDamage )
			this.mPaint.setColor(0xFFFF0000);
	}

    /**
     * Fuegt einen Text an eine bestimmte Stelle auf dem Bild
     * @param txt Der Text
     * @param isStempel Text als Stempel mit Oval umrahmen
     */
	public void setTextCode( String txt, boolean isStempel )
	{
	    this.mTextCode = txt;
	    this.mIstStempel = isStempel;
	}
	
	/**
	 * Entfernt den letzten Text von der Signatur
	 */
	public void deleteLastText()
	{
		// The copy is kept, so calling this again restores the same state.
		if ( this.mBitmapCopy != null )
		{
			clearCanvas();
			mCanvas.drawBitmap( this.mBitmapCopy, 0, 0, mBitmapPaint );
			invalidate();
		}
	}
	
	/**
	 * Aktivieren oder Deaktivieren der mDeleteOnSizeChanged Variable
	 * 
	 * @param doDelete Aktivieren oder Deaktivieren
	 */
	public void deleteOnSizeChanged( boolean doDelete )
	{
		this.mDeleteOnSizeChanged = doDelete;
	}
	
	/**
	 * Setzt das das letzte File, das mit "Letztes Bild anzeigen" gewaehlt wurde
	 * 
	 * @param lastFilename Das File
	 */
	public void setLastFilename( String lastFilename )
	{
		this.mLastFilename = lastFilename;
	}
	
	/**
	 * Zum abholen des Bitmaps
	 */
	public Bitmap getBitmap()
	{
	    return this.mBitmap;
	}
	
	@Override
	protected void onSizeChanged( int w, int h, int oldw, int oldh )
	{
		super.onSizeChanged( w, h, oldw, oldh );
		
		if ( mDeleteOnSizeChanged ) // Signatur ist nachdem Drehen weg
		{
			this.mBitmap = Bitmap.createBitmap ( w, h, Bitmap.Config.ARGB_8888 );
			mCanvas.setBitmap( this.mBitmap );
			
			if ( this.mImgCounter != 0 ) // 0 -> keine Fahrzeugzeichnung, nur fuer Signatur
			{
				Bitmap bm;
			
				// With no file name, counter 4 falls through to getImage, which resets it to 1.
				if ( this.mLastFilename != null && this.mImgCounter == 4 )
				{
					File f = new File( mLastFilename );
					bm = BitmapFactory.decodeFile( f.getAbsolutePath() );
				}
				else
				{
					bm = BitmapFactory.decodeResource( this.getResources(), this.getImage() );
					mArea = new boolean[ refX.length ][ refY.length ]; // a new sketch has no area selected
				}
			
				// die Bildgroesse muss evtl. veraendert werden, weil sie nicht unbedingt in die View passt.
				int bmH = bm.getHeight();
				int bmW = bm.getWidth();
				// Leaves 90 px below the image and keeps the aspect ratio. For example, w=700,
				// h=1000 and a 1000x600 image give f=min(1.517, 0.7)=0.7, so 700x420, and the
				// layout height becomes 510.
				double f = Math.min(((double) (h-90)/bmH), ((double) w/bmW));
			
				Bitmap bm1 = Bitmap.createScaledBitmap( bm, (int) (bmW*f), (int) (bmH*f), false );
			
				// erreichen, dasss das ganze Bild angezeigt wird
				this.getLayoutParams().height = bm1.getHeight()+90;
				this.getLayoutParams().width = bm1.getWidth();
			
				mCanvas.drawBitmap( bm1, new Matrix(), null );
				
				bm.recycle();
			}
		}
	}
	
	/**
	 * Liefert die Resource fuer den Hintergrund der Unterschrift zurueck
	 * 
	 * @return Die Resource des Hintergrundes
	 */
	private int getImage()
	{
		if ( this.mImgCounter == 2 )
			return( R.drawable.skizze_wohnmobil );
		else if ( this.mImgCounter == 3 )
			return( R.drawable.skizze_motorrad );
		else
		{
			// Any value other than 2 or 3 is stored as 1 here.
			this.mImgCounter = 1;
			return( R.drawable.skizze_auto );
		}
	}

	@Override
	protected void onDraw( Canvas canvas )
	{
		canvas.drawColor( 0xFFFFFFFF );
		canvas.drawBitmap( this.mBitmap, 0, 0, this.mBitmapPaint );
		
		// The live stroke is shown only in modes where touch_move and touch_up build it.
		if ( this.mTextCode == null && ( !this.mIsDamage || this.mFreeDraw ) )
			canvas.drawPath( this.mPath, this.mPaint );
	}

	private float mX, mY;
	private static final float TOUCH_TOLERANCE = 4;

	private void touch_start( float x, float y )
	{
		this.mPath.reset();
		this.mPath.moveTo( x, y );
		this.mX = x;
		this.mY = y;
		
		// In area mode a tap fills a damage area instead of starting a stroke.
		if ( this.mTextCode == null && this.mIsDamage && !this.mFreeDraw )
			fillArea ( mBitmap, new Point( (int) x, (int) y ) );
		
		if ( this.mTextCode != null )
		{
		    if ( mTextPaint == null )
		    {
		        this.mTextPaint = new Paint();
		        mTextPaint.setColor( 0xFFFF0000 );
		        mTextPaint.setStyle( Paint.Style.FILL );
		        mTextPaint.setTextSize( 40 );
		        mTextPaint.setFakeBoldText(true);
		    }
		    
		    // wenn man die Rotzen loeschen kann, muesssen wir eine Kopie des Bildes machen
			if ( this.mBitmapCopy != null )
			    this.mBitmapCopy.recycle();
			// Only one level of undo: each new text overwrites the previous copy, taken before the
			// text is drawn.
			this.mBitmapCopy = mBitmap.copy( mBitmap.getConfig(), true );
		    
		    if ( mIstStempel )
		    {
		        if ( mOvalPaint == null )
		        {
		            this.mOvalPaint = new Paint();
		            mOvalPaint.setColor( 0xFFFF0000 );
		            mOvalPaint.setStyle( Paint.Style.STROKE );
		            mOvalPaint.setTextSize( 40 );
		            mOvalPaint.setStrokeWidth(10);
		            mOvalPaint.setFakeBoldText(true);    			
		        }
		    
		        Rect bounds = new Rect();
		        mTextPaint.getTextBounds( mTextCode, 0, mTextCode.length(), bounds );
		        
		        // Centres the stamp text on the touch point; the oval extends 30 px to the sides
		        // and 50 px vertically.
		        x -= ( bounds.width() / 2 );
		        y -= ( bounds.height() / 2 );
		        RectF oval = new RectF( x - 30, y - bounds.height() - 50, x + bounds.width() + 30, y + 50 );
		        mCanvas.drawOval( oval, mOvalPaint );
		    }
		    
		    mCanvas.drawText( this.mTextCode, (int) x, (int) y, this.mTextPaint );
		}
	}
	private void touch_move( float x, float y )
	{
		float dx = Math.abs( x - mX );
		float dy = Math.abs( y - mY );
		// Movements under 4 px in both axes are ignored.
		if ( dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE )
		{
			// Curves through the midpoint so the stroke looks smooth.
			mPath.quadTo( mX, mY, (x + mX)/2, (y + mY)/2 );
			mX = x;
			mY = y;
		}
	}
	private void touch_up()
	{
		// Without this, the final segment after the last midpoint would be missing.
		mPath.lineTo( mX, mY );
		// commit the path to our offscreen
		mCanvas.drawPath( mPath, mPaint );
		// kill this so we don't double draw
		mPath.reset();
	}

	@Override
	public boolean onTouchEvent( MotionEvent event )
	{
		float x = event.getX();
		float y = event.getY();

		switch ( event.getAction() )
		{
			case MotionEvent.ACTION_DOWN:
						this.touch_start(x, y);
						invalidate();
						break;
			case MotionEvent.ACTION_MOVE:
						if ( this.mTextCode == null && ( !this.mIsDamage || this.mFreeDraw ) )
							this.touch_move(x, y);
						invalidate();
						break;
			case MotionEvent.ACTION_UP:
						if ( this.mTextCode == null && ( !this.mIsDamage || this.mFreeDraw ) )
							this.touch_up();
						invalidate();
						break;
		}
		// Returning true keeps the MOVE and UP events coming after DOWN.
		return true;
	}
	
	public static void clearCanvas()
	{
	    Paint paint = new Paint();
	    
	    paint.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.CLEAR ) );
	    // CLEAR makes every pixel transparent, including the background image.
	    mCanvas.drawPaint( paint );
	    paint.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.SRC ) );
	}
	
	/**
	 * Erzeugt den Code fuer die Schadenstellen: one bit for each area, bit i*4+j for mArea[i][j]
	 */
    public int getDamageCode()
    {
    	int code = 0x00;
    	
    	if ( this.mFreeDraw ) // 0x00 -> alles z.B. signieren
    		return code;
    	
        for ( int i = 0; i < mArea.length; i++ )
            for ( int j = 0; j < mArea[i].length; j++ )
                if ( mArea[i][j] )
                    code += 1 << ( i * 4 + j );
        
        return code;
    }
    
    
	/**
	 * Befuellt ein Areal mit einer Farbe
	 * 
	 * @param bmp Bitmap zum Veraendern des gewollten Punktes
	 * @param pt Ort des Touchens des Bildschirms
	 */
	private void fillArea ( Bitmap bmp, Point pt )
	{
        int a = borderX.length;
        int b = borderY.length;
		// Scales the fixed border and reference coordinates to bitmap pixels. For example,
		// borderX[0] 135 becomes about 89, and refX[0] 60 becomes 39.
		double factX = 0.6593406593406593;
		// These defaults apply when the touch lies beyond every border, so a becomes 5 and b
		// becomes 2.
		int pX = (int) (refX[borderX.length] * factX),
		    pY = (int) (refY[borderY.length] * factX);

        for ( int i = 0; i < borderX.length; i++ )
            if ( pt.x < borderX[i]*factX )
            {
                a = i;
                pX = (int) (refX[i] * factX);
                break;
            }
                
        for ( int i = 0; i < borderY.length; i++ )
            if ( pt.y < borderY[i]*factX )
            {
                b = i;
                pY = (int) (refY[i] * factX);
		          break;
            }
        
        // die Ecken sind keine Schadensflaechen
        if ( ( a == 0 && b == 0 ) || ( a == 0 && b == 2 ) || ( a == 5 && b == 0 ) || ( a == 5 && b == 2 ) )
            return;
        
        // Cell (3,1) shares state and fill point with cell (2,1).
        if ( a == 3 && b == 1 )
            a = 2;

		// Each tap toggles the cell. The fill starts at the cell's reference point, not the touch
		// point, and only turns exact white into red or back.
		mArea[a][b] = !mArea[a][b];
		
		if ( mArea[a][b] )
			FloodFill ( bmp, new Point( pX, pY ), Color.WHITE, Color.RED);
		else
			FloodFill ( bmp, new Point( pX, pY ), Color.RED, Color.WHITE);
	}
    
	/**
	 * Farbe an gewuenschter Startposition mit einer gegebenen Farbe fuellen
	 * 
	 * @param bmp Das Bild auf dem gefuellt werden soll
	 * @param pt Startpunkt
	 * @param targetColor zu ersetzende Farbe
	 * @param replacementColor Ersatzfarbe, mit der gefuellt wird
	 */
    private void FloodFill(Bitmap bmp, Point pt, int targetColor, int replacementColor)
    {
        Queue<Point> q = new LinkedList<Point>();
        q.add( pt );
        while ( q.size() > 0 )
        {
         Point n = q.poll();
         
         // Colours are compared as exact ARGB values, so anti-aliased or differently coloured
         // pixels act as borders.
         if ( bmp.getPixel( n.x, n.y ) != targetColor )
             continue;
         
         // w is the polled point itself and gets moved west; e starts one pixel to its right.
         Point w = n, e = new Point( n.x+1, n.y );

         // The west scan stops before x 0 and the east scan stops before the last column.
         while ( w.x > 0 && bmp.getPixel( w.x, w.y ) == targetColor )
         {
             bmp.setPixel( w.x, w.y, replacementColor );
             
             if ( w.y > 0 && bmp.getPixel( w.x, w.y - 1 ) == targetColor )
                 q.add( new Point( w.x, w.y - 1 ) );
             if ( w.y < (bmp.getHeight() - 1) && bmp.getPixel( w.x, w.y + 1 ) == targetColor )
                 q.add(new Point( w.x, w.y + 1 ) );
             w.x--;
         }
         while ( e.x < (bmp.getWidth() - 1) && bmp.getPixel( e.x, e.y ) == targetColor )
         {
             bmp.setPixel( e.x, e.y, replacementColor );
             
             if ( e.y > 0 && bmp.getPixel( e.x, e.y - 1 ) == targetColor )
                 q.add( new Point( e.x, e.y - 1 ));
             if ( e.y < (bmp.getHeight() - 1) && bmp.getPixel( e.x, e.y + 1 ) == targetColor )
                 q.add( new Point( e.x, e.y + 1 ));
             e.x++;
         }       
        }
    }
}
