/*
 * Composes an emblem bitmap by stacking drawable layers: a shadow, a background tinted with
 * color1, a shape tinted with color2, and an optional row of stars. The layers are looked up by
 * name at draw time. createEmblemDef picks the size from the available heap.
 */
package de.elvevio.android.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import de.elvevio.android.kickitout.KickItOutApplication;

public class EmblemProducer {

	private Context mContext;
	private int emblemType;
	private RGB color1;
	private RGB color2;
	private int width;
	private int height;
	private int stars;
	
	public EmblemProducer(Context ctx, 
			final int emblemType,
			final int stars,						
			final RGB color1,
			final RGB color2,
			int width, int height
			) {
		this.mContext = ctx;
		this.emblemType = emblemType;
		this.stars = stars;
		this.color1 = color1;
		this.color2 = color2;
		this.width = width;
		this.height = height;
	}
	
	public Bitmap createBitmap() {
		
		// -1 means no emblem, so callers get null instead of a bitmap.
		if(emblemType == -1) return null;

		// The hundreds give the base type and the rest gives the shape. For example, 305 gives
		// type 300 and shape 5, which load emblem_300_bg and emblem_300_5_fg.
		int type = (this.emblemType / 100)*100;
		int shape = this.emblemType % 100;
		
		Bitmap bitmap = Bitmap.createBitmap(this.width, this.height, GUITools.preferredBitmapOptions());
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Matrix mirror = new Matrix();
		mirror.setScale(-1, 1);
		mirror.postTranslate(this.width, 0);
		Canvas canvas = new Canvas(bitmap);
		
		Rect target = new Rect(0, 0, width, height);
		loadAndDrawBitmap(canvas, "emblem_"+type+"_shadow", null, target);
		loadAndDrawBitmap(canvas, "emblem_"+type+"_bg", this.color1, target);
		loadAndDrawBitmap(canvas, "emblem_"+type+"_"+shape+"_fg", this.color2, target);
		
		if(this.stars > 0) {			
			// starSize1 sets the spacing between stars and starSize sets the drawn size. Both
			// shrink to width/7 for 4 stars and width/8 for 5 stars so the row still fits.
			int starSize1 = width / 6;		
			if(this.stars == 4) starSize1 = width / 7;
			if(this.stars == 5) starSize1 = width / 8;

			int starSize = width / 6;		
			if(this.stars == 4) starSize = width / 7;
			if(this.stars == 5) starSize = width / 8;
			
			int starY = height / 5 ;			
			if(type == 200 || type == 300) starY = height * 1 / 5;
			
			// Integer division keeps this small. For width 100 the offset is -2, and type 100 adds
			// starSize/3, which is 5 for size 16, giving 3.
			int starXOffset = -width/45;
			if(type == 400) starXOffset = -width/30;
			if(type == 100) starXOffset += starSize/3;
			
			for(int st=0;st<this.stars;st++) {				
				// Centres the row. With width 100, 3 stars and type 300, starSize1 is 16 and the
				// offset is -2, so starX is 24, 40 and 56.
				int starX = (width / 2) - (starSize1 * this.stars / 2) + st * starSize1 + starXOffset;
				// par 200/300: 0-P1,1-0,2-P1
				int yOffset = 0;
				// Lowers stars in proportion to their distance from the middle, which gives an
				// arc. With 3 stars and size 16, the offsets are 6, 0 and 6.
				if(type == 200 || type == 300) yOffset = (int)Math.round(
					Math.abs(st - (stars * 1.0 - 1)/2) * starSize * 0.4
				);
								
				loadAndDrawBitmap(canvas, "emblem_star", null, new Rect(starX,starY + yOffset,starX+starSize-1,starY + yOffset + starSize-1));
			}
		}

		return bitmap;
	}
	
	
	/**
	 * Finds a drawable by name in the fixed package and scales it into target, optionally tinted.
	 * A missing name is logged, and OutOfMemoryError leaves the canvas partly drawn rather than
	 * failing.
	 */
	private void loadAndDrawBitmap(Canvas canvas, String name, RGB tint, Rect target) {
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		paint.setAntiAlias(true);
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPurgeable = true;
			opts.inInputShareable = true;
			// Small emblems decode the source art downsampled, at 1/2 up to width 50 and 1/4 up to
			// width 100. Larger widths decode at full size.
			if(width <= 50)
				opts.inSampleSize = 2;
			else if(width <= 100)
				opts.inSampleSize = 4;
			
			int resId = this.mContext.getResources().getIdentifier(name,
					"drawable", "de.elvevio.android.kickngoal");
			if (resId != 0) {
				Bitmap fileBmp = BitmapFactory.decodeResource(
						this.mContext.getResources(), resId, opts);
				// Multiplies each channel of the art by the tint and adds nothing, so light areas
				// take the tint colour and dark areas stay dark.
				if(tint!=null) paint.setColorFilter(new LightingColorFilter(tint.toInt(), 0x000000));
				canvas.drawBitmap(fileBmp, null, target, paint);
				// The pixels are already copied into the target canvas, so the decoded source can
				// be freed at once.
				fileBmp.recycle();
			} else {
				Log.d("EmblemView", "not found: " + name);
			}
		} catch (OutOfMemoryError e) {
			Log.w("EmblemView", "out of memory, cannot draw currently");
		}
	}

	// factory method
	public static Bitmap createEmblemDef(
			final Context ctx,
			final int emblemType,
			final int stars,						
			final RGB color1,
			final RGB color2
			) {
		
		// Default size is 100x120, halved on low-heap devices. Through loadAndDrawBitmap, this
		// size also sets how much the source art is downsampled.
		int width = 100;
		int height = 120;
		
		if(KickItOutApplication.hasLowHeap()) {
			width = 50;
			height = 60;
		}
		
		EmblemProducer gen = new EmblemProducer(ctx, emblemType, stars, color1, color2, width, height); 
		return gen.createBitmap();
	}
	
}
