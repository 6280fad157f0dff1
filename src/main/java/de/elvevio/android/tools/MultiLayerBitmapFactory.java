package de.elvevio.android.tools;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * Factory for creating composite bitmaps, order of layers added to the list
 * is used for rendering preferences, first entry renders first, last entry
 * last...
 */
public class MultiLayerBitmapFactory {
	private final List<Layer> layers = new ArrayList<Layer>();
	private Resources res;
	private int w, h;
	
	public MultiLayerBitmapFactory(int w, int h, Resources res) {
		this.res = res;
		this.w = w;
		this.h = h;
	}

	public List<Layer> getLayers() {
		return layers;
	}

	/**
	 * adds another layer from a resource to the layers render list
	 * @param resId
	 * @param b 
	 */
	public void addLayer(int resId, boolean b) {
		layers.add(new Layer(resId, b));
	}
	
	public Bitmap createBitmap(boolean flip) {
		
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true; 
			options.inInputShareable = true; 
			// Small targets decode scaled down: an h of 80 reads a 400 px tall resource at 100 px
			// (1/4), and an h up to 200 uses 1/2.
			if (h <= 100) {
				options.inSampleSize = 4;
			} else if (h <= 200) {
				options.inSampleSize = 2;
			}
			
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
	
			// Maps x to w - x, mirroring horizontally within the target width.
			Matrix flipMatrix = new Matrix();
			flipMatrix.setScale(-1, 1);
			flipMatrix.postTranslate(w, 0);
			Canvas canvas = new Canvas(bitmap);
			
			// Layers draw in list order; inactive ones and ones that fail to decode are skipped.
			for (Layer l : layers) {
				if (l.isActive()) {
					Bitmap b = BitmapFactory.decodeResource(res, l.getResId(), options);
					if (b != null) {
						if (flip) {
							// Saved and restored per layer so the flip never stacks.
							canvas.save();
							canvas.concat(flipMatrix);
						}
						canvas.drawBitmap(b, null, new Rect(0, 0, w, h), paint);
						if (flip) {
							canvas.restore();
						}
						// Each decoded layer is freed right after drawing, so only one is held at
						// a time.
						b.recycle();
					}
				}
			}
	
			return bitmap;
		}
		catch (OutOfMemoryError oom) {
			return null;
		}
	}

}
