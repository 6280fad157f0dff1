/*
 * Runs a three-reel slot machine animation on a transparent SurfaceView and reports the winning
 * item to a listener. When the surface is created, a low-priority executor runs the renderer every
 * 25 ms; each tick calls act() to move the reels and then doDraw() to paint them. start() shuffles
 * the reels and gives them speeds. In the last 1.5 s of the run, act() marks reels at random to
 * stop, and those reels bounce until they settle on a whole position. When the run time ends,
 * act() reads the results once and finish() calls the listener, on the executor thread. Up to five
 * rounds are allowed, shown by lamps, and block() prevents any further start.
 */
package de.elvevio.android.kickitout.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import de.elvevio.android.kickitout.R;
import de.elvevio.android.tools.GUITools;

import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class SlotmachineView extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * Length of the final part of the RUNNING_TIME window during which act() may mark reels to
	 * stop.
	 */
	private static final long STOPPING_TIME = 1500;
	private static final long RUNNING_TIME = 4000;
	private static final int MAX_ROUNDS = 5;
	private static final String LOG_TAG = "Slotmachine";
	/**
	 * Speed in slot units per frame: at one frame every 25 ms, 0.375 units per frame is 15 slots
	 * per second.
	 */
	private static final float START_SPEED = .375f;
	/**
	 * Factor applied to a stopping reel's speed each time it reverses around its target position.
	 */
	public static final float STOPPING_SLOWDOWN = .7f;
	private static final String WILDCARD = "WILDCARD"; // TODO extract this kind
														// of string from here
	private static final long FRAME_INTERVAL = 25; // milliseconds
	/**
	 * Row boundaries in 512-unit design space: row i (from -2 to 2) spans VPOS[2+i] to VPOS[3+i],
	 * and the following gap sets how far that row shifts while scrolling.
	 */
	private static final int[] VPOS = new int[] { 210, 226, 274, 354, 402, 418, 434 };

	public interface OnFinishedListener {
		void onFinished(String pet);
	}

	private Random rnd = new Random();

	/**
	 * Holds one reel item; its bitmap is decoded at half size when the descriptor is built, and
	 * rect is the source rectangle used when drawing it.
	 */
	class SlotmachineItemDescriptor {
		int resId;
		Bitmap bmp;
		Rect rect;
		String pet;
		int type;

		/**
		 * 
		 * @param resId
		 *            ID of the drawable to display for this item
		 * @param type
		 *            number of this item
		 * @param pet
		 *            PET identifier (addition String for token descriptors like
		 *            WILDCARD)
		 */
		SlotmachineItemDescriptor(int resId, int type, String pet) {
			this.resId = resId;
			this.type = type;
			this.pet = pet;
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inPreferredConfig = GUITools.preferredBitmapOptions();
			o.inSampleSize = 2; // save some space
			o.inPurgeable = true;
			this.bmp = BitmapFactory.decodeResource(getResources(), resId, o);
			this.rect = new Rect(0, 0, bmp.getWidth() - 1, bmp.getHeight() - 1);
		}
	}

	/**
	 * The type must be unique, because getSid matches on it; type 0 is the wildcard that finish()
	 * accepts in place of any item.
	 */
	private SlotmachineItemDescriptor[] sids = new SlotmachineItemDescriptor[] {
			new SlotmachineItemDescriptor(R.drawable.collectible_joker, 0, WILDCARD),
			new SlotmachineItemDescriptor(R.drawable.collectible_1, 1, "Collectible/1"),
			new SlotmachineItemDescriptor(R.drawable.collectible_2, 2, "Collectible/2"),
			new SlotmachineItemDescriptor(R.drawable.collectible_3, 3, "Collectible/3"),
			new SlotmachineItemDescriptor(R.drawable.collectible_4, 4, "Collectible/4"),
			new SlotmachineItemDescriptor(R.drawable.collectible_5, 5, "Collectible/5") };

	/**
	 * Reels of 15 item types each, shuffled in place; all three must share slots1's length because
	 * posAt wraps with slots1.length.
	 */
	private int[] slots1 = new int[] { 5, 4, 4, 3, 3, 3, 2, 2, 2, 2, 1, 1, 1, 1, 1 };
	private int[] slots2 = new int[] { 0, 5, 5, 0, 4, 4, 0, 3, 3, 0, 2, 2, 0, 1, 1 };
	private int[] slots3 = new int[] { 5, 5, 5, 4, 4, 4, 3, 3, 3, 2, 2, 2, 1, 1, 1 };

	/**
	 * True between runs; act() sets it once when time runs out, so the result is computed and
	 * reported only once per run.
	 */
	private boolean stopped = true;
	private long runningUntil = 0;

	/**
	 * Reel offsets in slot units, wrapped into [0, 15) after each step.
	 */
	private double pos1, pos2, pos3;
	private double speed1, speed2, speed3;
	private boolean stop1, stop2, stop3;
	/**
	 * Number of started runs, compared with MAX_ROUNDS and shown as red lamps.
	 */
	private int rounds;

	private int res1, res2, res3;

	private ScheduledExecutorService executorService;
	private ScheduledFuture<?> scheduledFuture;
	private Paint paint;
	private Paint paintWhite;
	private OnFinishedListener finishedListener;
	private Bitmap foreground;
	private Rect foregroundRect;
	private Rect wb;
	private float scale;
	private Rect lampRect;
	private Bitmap lampGreen;
	private Bitmap lampRed;
	private Rect buttonRect;
	private Bitmap buttonGreen;
	private Bitmap buttonRed;
	private boolean blocked;

	public SlotmachineView(Context context) {
		super(context);
		init();
	}

	public SlotmachineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SlotmachineView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void setFinishedListener(OnFinishedListener listener) {
		this.finishedListener = listener;
	}

	private void act() {
		if (runningUntil < System.currentTimeMillis()) {
			if (!stopped) {
				// stop it
				stopped = true;
				speed1 = speed2 = speed3 = 0;

				// calculate result
				{
					// Example: pos1 = 14.6 rounds to 15, giving 15 - 15 - 1 = -1, which posAt
					// wraps to index 14.
					long i = posAt(slots1.length - Math.round(pos1) - 1, 0);
					res1 = slots1[(int) i];
				}
				{
					long i = posAt(slots2.length - Math.round(pos2) - 1, 0);
					res2 = slots2[(int) i];
				}
				{
					long i = posAt(slots3.length - Math.round(pos3) - 1, 0);
					res3 = slots3[(int) i];
				}

				// fire callback
				finish();
			}
			return;
		}

		// Each frame, reel 1 is marked to stop with a 20% chance, reel 2 with 10% and reel 3 with
		// 8%; the flag stays set until the next start(), and reels never marked keep spinning
		// until the run time ends.
		if (runningUntil - STOPPING_TIME < System.currentTimeMillis()) {
			// we're in stopping phase, stop some reels
			if (rnd.nextInt(100) < 20) {
				if (!stop1) {
					stop1 = true;
				}
			}
			if (rnd.nextInt(100) < 10) {
				if (!stop2) {
					stop2 = true;
				}
			}
			if (rnd.nextInt(100) < 8) {
				if (!stop3) {
					stop3 = true;
				}
			}
		}

		// When the position after a step has passed the nearest integer in the direction of
		// travel, the speed reverses and shrinks by 0.7. Example: 4.3 with speed .375 becomes
		// -0.2625, then reaches 4.0375 and 3.775, where the speed turns to +0.18375, and so on.
		pos1 += speed1;
		if (stop1) {
			// make speed negative if we are over the desired stop position
			if (pos1 > Math.round(pos1))
				if (speed1 > 0)
					speed1 = -Math.abs(speed1) * STOPPING_SLOWDOWN; // bounce back
			if (pos1 < Math.round(pos1))
				if (speed1 < 0)
					speed1 = Math.abs(speed1) * STOPPING_SLOWDOWN; // bounce back
		}
		// Wrapped after the bounce check, so the position stays inside the reel.
		if (pos1 >= slots1.length)
			pos1 -= slots1.length;
		if (pos1 < 0)
			pos1 += slots1.length;

		pos2 += speed2;
		if (stop2) {
			// make speed negative if we are over the desired stop position
			if (pos2 > Math.round(pos2))
				if (speed2 > 0)
					speed2 = -Math.abs(speed2) * STOPPING_SLOWDOWN; // bounce back
			if (pos2 < Math.round(pos2))
				if (speed2 < 0)
					speed2 = Math.abs(speed2) * STOPPING_SLOWDOWN; // bounce back
		}
		if (pos2 >= slots2.length)
			pos2 -= slots2.length;
		if (pos2 < 0)
			pos2 += slots2.length;

		pos3 += speed3;
		if (stop3) {
			// make speed negative if we are over the desired stop position
			if (pos3 > Math.round(pos3))
				if (speed3 > 0)
					speed3 = -Math.abs(speed3) * STOPPING_SLOWDOWN; // bounce back
			if (pos3 < Math.round(pos3))
				if (speed3 < 0)
					speed3 = Math.abs(speed3) * STOPPING_SLOWDOWN; // bounce back
		}
		if (pos3 >= slots3.length)
			pos3 -= slots3.length;
		if (pos3 < 0)
			pos3 += slots3.length;
	}

	/**
	 * Wildcard 0 stands in for res2 or res3, and for res1 only against res2; the pet comes from
	 * res1. Examples: 3,0,3 wins Collectible/3, 0,3,3 loses, and any loss passes null.
	 */
	private void finish() {
		Log.d(LOG_TAG, "stopping slotmachine, result " + res1 + "+" + res2 + "+" + res3);

		// check for win
		String pet = null;

		// all valid combinations
		if ((res1 == res2 || res1 == 0 || res2 == 0) && (res1 == res3 || res3 == 0)) {
			pet = getSid(res1).pet;
			Log.d(LOG_TAG, "won! " + pet);
		}

		// fire callback
		if (finishedListener != null)
			finishedListener.onFinished(pet);
	}

	/**
	 * The surface is set transparent so that cleared pixels show what is behind it; registering
	 * the callback is what starts rendering in surfaceCreated.
	 */
	private void init() {
		scale = getResources().getDisplayMetrics().density;

		paint = new Paint();
		paint.setAntiAlias(true);

		paintWhite = new Paint();
		paintWhite.setColor(Color.WHITE);
		paintWhite.setStyle(Paint.Style.FILL);

		getHolder().addCallback(this);
		getHolder().setFormat(PixelFormat.TRANSPARENT);

		shuffle();
		rounds = 0;
	}

	/**
	 * A shared scratch rectangle: scaledRect returns this same object every time, so a caller must
	 * use it at once or copy it, as wb does.
	 */
	private Rect calcRect = new Rect();

	/**
	 * Maps 512x512 design coordinates onto the view with integer math. Example: on a 1024 px wide
	 * view, x1 = 115 gives 230.
	 */
	private Rect scaledRect(int x1, int y1, int x2, int y2) {
		calcRect.left = getWidth() * x1 / 512;
		calcRect.top = getHeight() * y1 / 512;
		calcRect.right = getWidth() * x2 / 512;
		calcRect.bottom = getHeight() * y2 / 512;
		return calcRect;
	}

	protected void doDraw(Canvas canvas) {
		if (canvas == null)
			return;

		// Bitmaps are loaded on the first frame, when the view size is known; wb being non-null
		// marks that they are loaded.
		if (wb == null) {
			this.wb = new Rect(scaledRect(104, 224, 418, 404));

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = GUITools.preferredBitmapOptions();
			options.inPurgeable = true;
			this.foreground = BitmapFactory.decodeResource(getResources(), R.drawable.slotmachine_fg, options);
			this.foreground = Bitmap.createScaledBitmap(foreground, getWidth(), getHeight(), false);
			this.foregroundRect = new Rect(0, 0, foreground.getWidth() - 1, foreground.getHeight() - 1);

			this.buttonGreen = BitmapFactory.decodeResource(getResources(), R.drawable.slotmachine_button_green, options);
			this.buttonRed = BitmapFactory.decodeResource(getResources(), R.drawable.slotmachine_button_red, options);
			this.buttonRect = new Rect(0, 0, buttonGreen.getWidth() - 1, buttonGreen.getHeight() - 1);

			this.lampGreen = BitmapFactory.decodeResource(getResources(), R.drawable.slotmachine_lamp_green, options);
			this.lampRed = BitmapFactory.decodeResource(getResources(), R.drawable.slotmachine_lamp_red, options);
			this.lampRect = new Rect(0, 0, lampGreen.getWidth() - 1, lampGreen.getHeight() - 1);
		}

		// Clears the previous frame to transparent before the new one is painted.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		canvas.drawRect(wb, paintWhite);

		// relativePos is minus the fractional part of the reel position. Example: pos1 = 3.25, i =
		// 0 gives y1 = 274 + (-80)(-0.25) = 294 and y2 = 354 + (-48)(-0.25) = 366, and the item
		// drawn is index (int) 11.75 = 11.
		for (int i = -2; i <= 2; i++) {
			// columnX offsets: 115 220 330
			// columnX width: 79

			// row: -2 -- 2
			double relativePos;
			int y1, y2;
			SlotmachineItemDescriptor sid;

			relativePos = Math.floor(pos1) - pos1;
			y1 = (int) Math.round(VPOS[2 + i] + (VPOS[2 + i] - VPOS[3 + i]) * relativePos);
			y2 = (int) Math.round(VPOS[3 + i] + (VPOS[3 + i] - VPOS[4 + i]) * relativePos);
			sid = getSid(slots1[posAt(slots1.length - pos1, i)]);
			canvas.drawBitmap(sid.bmp, sid.rect, scaledRect(115, y1, 115 + 79, y2), paint);

			relativePos = Math.floor(pos2) - pos2;
			y1 = (int) Math.round(VPOS[2 + i] + (VPOS[2 + i] - VPOS[3 + i]) * relativePos);
			y2 = (int) Math.round(VPOS[3 + i] + (VPOS[3 + i] - VPOS[4 + i]) * relativePos);
			sid = getSid(slots2[posAt(slots2.length - pos2, i)]);
			canvas.drawBitmap(sid.bmp, sid.rect, scaledRect(220, y1, 220 + 79, y2), paint);

			relativePos = Math.floor(pos3) - pos3;
			y1 = (int) Math.round(VPOS[2 + i] + (VPOS[2 + i] - VPOS[3 + i]) * relativePos);
			y2 = (int) Math.round(VPOS[3 + i] + (VPOS[3 + i] - VPOS[4 + i]) * relativePos);
			sid = getSid(slots3[posAt(slots3.length - pos3, i)]);
			canvas.drawBitmap(sid.bmp, sid.rect, scaledRect(330, y1, 330 + 79, y2), paint);
		}

		// The foreground is drawn after the reels, so it lies over them.
		canvas.drawBitmap(foreground, 0, 0, paint);

		// start button
		if (mayStart()) {
			canvas.drawBitmap(buttonGreen, buttonRect, scaledRect(312, 440, 312 + 121, 440 + 63), paint);
		} else {
			canvas.drawBitmap(buttonRed, buttonRect, scaledRect(312, 440, 312 + 121, 440 + 63), paint);
		}

		// progress lamps
		for (int i = 0; i < 5; i++) {
			int x = 88 + 190 * i / 5;
			int y = 460;
			canvas.drawBitmap((i < rounds ? lampRed : lampGreen), lampRect, scaledRect(x, y, x + 41, y + 50), paint);
		}
	}

	/**
	 * Linear search by type; returns null if no descriptor has that type.
	 */
	private SlotmachineItemDescriptor getSid(int type) {
		for (SlotmachineItemDescriptor s : sids)
			if (s.type == type)
				return s;
		return null;
	}

	/**
	 * Wraps by at most one reel length and truncates, so it is valid for a sum in [-15, 30).
	 * Example: 0.4 + (-2) = -1.6 becomes 13.4, which gives 13.
	 */
	private int posAt(double relativePos, int pos) {
		double d = relativePos + pos;
		if (d < 0)
			return (int) (d + slots1.length);
		if (d >= slots1.length)
			return (int) (d - slots1.length);
		return (int) (d);
	}

	/**
	 * Ignored unless mayStart(); the reels are reshuffled while their positions are kept, and each
	 * speed is START_SPEED times a Gaussian factor with mean 1 and deviation 0.1.
	 */
	public void start() {
		if (mayStart()) {
			runningUntil = System.currentTimeMillis() + RUNNING_TIME;
			shuffle();
			// give variable starting speeds
			speed1 = ((float) rnd.nextGaussian() * .1f + 1) * START_SPEED;
			speed2 = ((float) rnd.nextGaussian() * .1f + 1) * START_SPEED;
			speed3 = ((float) rnd.nextGaussian() * .1f + 1) * START_SPEED;
			stop3 = stop2 = stop1 = stopped = false;
			Log.d(LOG_TAG, "starting slotmachine, speed=" + speed1);
			rounds++;
		}
	}

	private boolean mayStart() {
		return !isRunning() && stopped && rounds < MAX_ROUNDS && !blocked;
	}

	private void shuffle() {
		slots1 = shuffleArray(slots1);
		slots2 = shuffleArray(slots2);
		slots3 = shuffleArray(slots3);
	}

	/**
	 * Shuffles in place with length × 100 random swaps (1500 for 15 items) and returns the same
	 * array.
	 */
	private int[] shuffleArray(int[] ar) {
		for (int i = 0; i < ar.length * 100; i++) {
			int a = rnd.nextInt(ar.length);
			int b = rnd.nextInt(ar.length);
			int t = ar[a];
			ar[a] = ar[b];
			ar[b] = t;
		}
		return ar;
	}

	/**
	 * Based on the clock alone, so it turns false at runningUntil even before act() has set
	 * stopped.
	 */
	public boolean isRunning() {
		return runningUntil > System.currentTimeMillis();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A new single-thread executor is created for each surface, running at minimum priority,
		// with the first frame after one interval.
		executorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r);
				t.setPriority(Thread.MIN_PRIORITY);
				return t;
			}
		});
		scheduledFuture = executorService.scheduleAtFixedRate(renderer, FRAME_INTERVAL, FRAME_INTERVAL, TimeUnit.MILLISECONDS);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (scheduledFuture != null)
			scheduledFuture.cancel(true);
		// Shuts down the executor that surfaceCreated made; a later surfaceCreated builds a new
		// one.
		executorService.shutdownNow();
	}

	@Override
	protected void onDetachedFromWindow() {
		if (scheduledFuture != null)
			scheduledFuture.cancel(true);
		super.onDetachedFromWindow();
	}

	/**
	 * Recycles only the bitmaps that doDraw loads. Because wb stays set, doDraw will not reload
	 * them, so no drawing may follow this call.
	 */
	public void cleanup() {
		if (scheduledFuture != null)
			scheduledFuture.cancel(true);
		if (foreground != null)
			foreground.recycle();
		if (buttonGreen != null)
			buttonGreen.recycle();
		if (buttonRed != null)
			buttonRed.recycle();
		if (lampGreen != null)
			lampGreen.recycle();
		if (lampRed != null)
			lampRed.recycle();
	}

	/**
	 * Catching every exception keeps the fixed-rate task alive, since a scheduled task that throws
	 * is not run again. lockCanvas may return null, in which case doDraw returns at once and
	 * nothing is posted.
	 */
	private Runnable renderer = new Runnable() {
		@Override
		public void run() {
			Canvas c = null;
			try {
				act();

				c = getHolder().lockCanvas();
				synchronized (getHolder()) {
					doDraw(c);
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "Exception", e);
			} finally {
				if (c != null)
					getHolder().unlockCanvasAndPost(c);
			}
		}
	};

	/**
	 * Stops any later start(); nothing in this class clears the flag again.
	 */
	public void block() {
		blocked = true;
	}

}
