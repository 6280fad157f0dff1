/*
 * Builds a player face bitmap by stacking named drawable layers, then a shirt layer in color1 and
 * a collar layer in color2, all scaled to w×h. get() checks FileBasedFaceCache first, and stores
 * each completed result there when caching is on and the id is non-zero. fillImageViewAsync shows
 * a placeholder and builds the face on a single shared background thread. The finished bitmap is
 * posted back through a Handler. Static helpers fix three sizes (300x400, 150x200, 75x100), and
 * removeFromCache clears exactly those three keys.
 */
package de.elvevio.android.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Debug;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import de.elvevio.android.kickitout.KickItOutApplication;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.model.Player;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class FaceBitmapProducer {

	public static final String LOG_TAG = "FaceBitmapProducer";

	private String[] face;
	private String color1;
	private String color2;
	private Context context;
	/**
	 * Every instance is built through the constructor, which overwrites these initial values.
	 */
	private int w=300, h=400;
	private int id;
	private boolean useCache = true;

	// only allow one thread for generation
	private static ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {			
		@Override
		public Thread newThread(Runnable r) {				
			Thread th = new Thread(r);
			th.setName("facethread");
			th.setPriority(Thread.MIN_PRIORITY);
			return th;
		}
	});
	
	public FaceBitmapProducer(Context ctx, int id, String[] face, String color1, String color2, int w, int h) {
		this.face = face;
		this.color1 = color1;
		this.color2 = color2;
		this.context = ctx;
		this.w = w;
		this.h = h;
		this.id = id;
	}
	
	/**
	 * A cache hit is shown at once on the calling thread. Otherwise the view gets a placeholder,
	 * the face is built on the executor, and the bitmap is handed back through h for the UI
	 * update.
	 */
	public void fillImageViewAsync(final ImageView iv, final Handler h) {
		
		if(useCache && this.id != 0) {
			Bitmap b = FileBasedFaceCache.getInstance().get(this.id()); 
			if(b != null) {
				iv.setImageBitmap(b);
				return;
			}
		}
		
		iv.setImageResource(R.drawable.empty);
		
		executor.execute(new Runnable() {
			
			@Override
			public void run() {
				final Bitmap b = get();
				h.post(new Runnable() {
					public void run() {
						try {
							Integer playerId = (Integer)iv.getTag(R.id.TAGKEY_PLAYER);
							// The view may have been reused for another player by the time the
							// bitmap arrives, so it is set only if the view's player tag still
							// matches. A missing tag fails to unbox, and the catch swallows that.
							if(id == playerId) {
								iv.setImageBitmap(b);
								iv.invalidate();										
							}							
						} catch (Exception e) {
							// ignored
						}
					}
				});
			}
		});
	}
	
	/**
	 * Returns the cached bitmap when allowed, otherwise builds and caches a new one. On
	 * OutOfMemoryError it returns the decoded empty drawable instead, and that result is not
	 * cached.
	 */
	public Bitmap get() {
		
		if(useCache && this.id != 0) {
			Bitmap b = FileBasedFaceCache.getInstance().get(this.id()); 
			if(b != null) return b;
		}
		
		try {
			// Create a bitmap of the requested size
			Bitmap bitmap = Bitmap.createBitmap(w, h, GUITools.preferredBitmapOptions());
			// Without face data the blank bitmap is returned and not cached.
			if (face == null) return bitmap;
			Paint paint2 = new Paint();
			paint2.setAntiAlias(true);
			Matrix mirror = new Matrix();
			mirror.setScale(-1, 1);
			mirror.postTranslate(w, 0);

			Canvas canvas = new Canvas(bitmap);

			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPurgeable = true;
			opts.inPreferredConfig = GUITools.preferredBitmapOptions();
			opts.inInputShareable = true;
			// Decodes at 1/4 up to height 100 and at 1/2 up to height 200. Above 200 the value
			// stays 0, so the low-heap doubling leaves 300x400 faces at full resolution.
			if(h<=100) opts.inSampleSize = 4;
			else if(h<=200) opts.inSampleSize = 2;
			
			if(KickItOutApplication.hasLowHeap()) opts.inSampleSize*=2;

			Log.v("KiO","FBP: h="+h+", sampleSize="+opts.inSampleSize+", mem="+KickItOutApplication.getInstance().getMaxMem()/1000 + "K, native="+Debug.getNativeHeapSize()/1000+"K");
			
			// Layers are drawn in array order, each stretched over the whole bitmap, so later
			// entries cover earlier ones. Missing or failed layers are skipped.
			for (String faceElem : face) {
				int resId = this.context.getResources().getIdentifier("face_"+faceElem,
						"drawable", "de.elvevio.android.kickngoal");
				if (resId != 0) {
					Bitmap fileBmp = BitmapFactory.decodeResource(
							this.context.getResources(), resId, opts);
					if(fileBmp==null || fileBmp.isRecycled()) continue;
					canvas.drawBitmap(fileBmp, null, new Rect(0, 0, w, h), paint2);
					fileBmp.recycle();
				} else {
					Log.d(LOG_TAG, "not found: " + faceElem);
				}
			}
			{
				// The shirt and collar are drawn after all face layers, so they sit on top.
				// Unknown colour names are skipped without a log entry.
				int resId = this.context.getResources().getIdentifier("face_"+"shirt_"+color1,
						"drawable", "de.elvevio.android.kickngoal");
				if (resId != 0) {
					Bitmap fileBmp = BitmapFactory.decodeResource(
							this.context.getResources(), resId, opts);
					canvas.drawBitmap(fileBmp, null, new Rect(0, 0, w, h), paint2);
					fileBmp.recycle();
				}
			}
			{
				int resId = this.context.getResources().getIdentifier("face_"+"collar_"+color2,
						"drawable", "de.elvevio.android.kickngoal");
				if (resId != 0) {
					Bitmap fileBmp = BitmapFactory.decodeResource(
							this.context.getResources(), resId, opts);
					canvas.drawBitmap(fileBmp, null, new Rect(0, 0, w, h), paint2);
					fileBmp.recycle();
				}
			}

			if(useCache && this.id != 0) {
				FileBasedFaceCache.getInstance().put(id(), bitmap);
			}
			
			return bitmap;
		} catch (OutOfMemoryError e) {
			Log.w(LOG_TAG, "out of memory, cannot draw currently");
		}
		return BitmapFactory.decodeResource(this.context.getResources(), R.drawable.empty);
	}

	/**
	 * The key includes the size, so each size is cached separately. For example, id 12 at 75x100
	 * gives face_12_75_100, the format removeFromCache rebuilds.
	 */
	public String id() {
		return "face_"+this.id+"_"+this.w+"_"+this.h;
	}
	
	/**
	 * The large size bypasses the cache both for reading and writing.
	 */
	public static Bitmap faceBig(final Context ctx, int id, String[] face,
			String color1, String color2) {
		FaceBitmapProducer fbp = new FaceBitmapProducer(ctx, id, face, color1, color2, 300, 400);
		fbp.setUseCache(false);
		return fbp.get();
	}
	
	public static void fillFaceAsyncBig(final Context ctx, ImageView view, Handler handler, int id, String[] face,
			String color1, String color2) {
		FaceBitmapProducer fbp = new FaceBitmapProducer(ctx, id, face, color1, color2, 300, 400);
		fbp.setUseCache(false);
		fbp.fillImageViewAsync(view,handler);
	}

	public static Bitmap faceSmall(final Context ctx, int id, String[] face,
			String color1, String color2) {
		FaceBitmapProducer fbp = new FaceBitmapProducer(ctx, id, face, color1, color2, 150, 200);
		return fbp.get();
	}
	
	public static Bitmap faceMini(final Context ctx, int id, String[] face,
			String color1, String color2) {
		FaceBitmapProducer fbp = new FaceBitmapProducer(ctx, id, face, color1, color2, 75, 100);
		return fbp.get();
	}

	public static void fillFaceAsyncMini(final Context ctx, ImageView view, Handler h, int id, String[] face,
			String color1, String color2) {
		FaceBitmapProducer fbp = new FaceBitmapProducer(ctx, id, face, color1, color2, 75, 100);
		fbp.fillImageViewAsync(view, h);
		
	}
	
	/**
	 * Builds the mini face of each player in the background so later mini requests hit the cache.
	 * Goalkeepers get the colours swapped.
	 */
	public static void prefillFaceCacheAsyncMini(final Context ctx, Collection<Player> players, final String color1, final String color2) {
		
		// A private copy lets the caller change its collection while the thread iterates. Players
		// are de-duplicated by Player equality.
		final Set<Player> playersCopy = new HashSet<Player>();
		playersCopy.addAll(players);
		
		Thread thread = new Thread() {			
			public void run() {
				Log.d("KiO","prefilling/updating face cache");
				for(Player p:playersCopy) {
					try {
						if("GOAL".equalsIgnoreCase(p.getPlayerPosition())) {
							new FaceBitmapProducer(ctx,p.getId(), p.getFace(), color2, color1, 75, 100).get();
						} else {
							new FaceBitmapProducer(ctx,p.getId(), p.getFace(), color1, color2, 75, 100).get();
						}
					} catch (Exception e) {
						Log.w("FaceBitmapProducer", "could not create face due to "+e);
					}
					try {
						// Pauses 500 ms between players, and an interrupt ends the whole prefill.
						sleep(500);
					} catch (InterruptedException e) {
						break;
					}
				}
			}
		};
		
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	public int getId() {
		return this.id;
	}
	
	public void setUseCache(boolean useCache) {
		this.useCache = useCache;
	}
	
	/**
	 * Covers only the three sizes produced by the static helpers above.
	 */
	public static void removeFromCache(int id) {
		FileBasedFaceCache.getInstance().remove("face_"+id+"_300_400");
		FileBasedFaceCache.getInstance().remove("face_"+id+"_150_200");
		FileBasedFaceCache.getInstance().remove("face_"+id+"_75_100");
	}
	
}
