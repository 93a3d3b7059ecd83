/*
 * Loads the star image from the app assets and shares it among instances through a weak reference,
 * loading it again after it has been collected. On each draw the star is fitted inside the bounds
 * keeping its aspect ratio, shrunk to a quarter of that size about its centre, and painted with
 * the paint that setAlpha and setColorFilter configure.
 */
package com.selverel.hairstyles.common.libs.drawable;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.selverel.hairstyles.common.UpgradeActivity;
import com.selverel.utils.AppKeys;
import com.selverel.libs.utils.BitmapUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;

/*
Draws a small star in the middle of its bounds while the feature for the
given sku has not been bought.
*/
public class StarDrawable extends Drawable {
	private final static String TAG = "StarDrawable";
	String sku;

	public StarDrawable( String sku ) {
		this.sku = sku;
	}

	static WeakReference<Bitmap> starRef = null;
	public static Bitmap getStar() {
		Bitmap bmp = null;
		if ( starRef != null ) {
			bmp = starRef.get();
			if ( bmp != null )
				return bmp;
			else // it was allocated, but then tossed out.
				starRef = null;
		}
		// An IOException from the asset read becomes an unchecked RuntimeException. A null bitmap
		// is returned without being cached, so the next call tries again.
		AssetManager assets = AppKeys.getContext().getAssets();
		try {
			Log.d(TAG, "Creating new star bitmap");
			bmp = BitmapUtils.decodeAsset( assets, "libs/promo/star.png", null, 300 );
			Log.d(TAG, "Done getting bitmap");
		} catch ( IOException e ) {
			throw new RuntimeException( "Could not load star" );
		}
		if ( bmp != null )
			starRef = new WeakReference<Bitmap>( bmp ); // keep it in memory while clients hold handles
		return bmp;
	}

	public static void aspectBound( Bitmap bitmap, Rect rect, Rect storeIn ) {
		float rratio =(float)rect.width() / (float)rect.height();
		float bratio = (float)bitmap.getWidth() / (float)bitmap.getHeight();
		// Width is fitted first. For a 200x100 rect and a square bitmap, height becomes 200, which
		// is too tall, so it drops to 100 and width to 100, centred at left plus 50.
		int width = rect.width(), height = Math.round( width / bratio );
		if ( height > rect.height() )
		{
			height = rect.height();
			width = Math.round( height * bratio );
		}
		// center on rect
		int left = rect.left + ( rect.width() - width ) / 2, top = rect.top + ( rect.height() - height ) / 2;

		storeIn.set( left, top, left + width, top + height );
	}

	void scaleRect( Rect rect, float sx ) {
		float cx = (float)( rect.left + rect.right ) / 2;
		float cy = (float)( rect.top + rect.bottom ) / 2;
		int width = Math.round( rect.width() * sx );
		int height = Math.round( rect.height() * sx );
		// Scales about the centre: a rect from 50,0 to 150,100 scaled by .25 becomes 25x25 at left
		// round(87.5)=88 and top round(37.5)=38.
		int left = Math.round( cx - width / 2.0f );
		int top = Math.round( cy - height / 2.0f );
		rect.set( left, top, left + width, top + height );
	}

	Rect aspectRect = new Rect();
	Paint paint = new Paint();

	@Override
	public void draw( Canvas canvas ) {
		if ( !UpgradeActivity.hasFeature( sku ) ) {
			Rect bounds = getBounds();
			final Bitmap star = getStar();
		    aspectBound( star, bounds, aspectRect );
			scaleRect( aspectRect, .25f );
			canvas.drawBitmap( getStar(), null, aspectRect, paint );
		}
	}

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}

	@Override
	public void setAlpha( int alpha ) {
		paint.setAlpha( alpha );
	}

	@Override
	public void setColorFilter( ColorFilter cf ) {
		paint.setColorFilter( cf );
	}
}
