/*
 * Draws an animated landscape of grass tiles, streets, trees, buildings, moving vehicles and fans
 * on a SurfaceView, and turns taps on drawn buildings into listener callbacks. When the surface is
 * created, a single background thread runs render about every 50 ms. Each run lets LandscapeEngine
 * spawn and move vehicles and fans, then locks the canvas and calls doDraw. doDraw places every
 * sprite in units of one tenth of the canvas width, draws a building only when the inventory holds
 * it, and records a circular hit area for each building it draws. At the end of the frame those
 * areas are published in one swap, and onTouch on the UI thread tests taps against that finished
 * frame's map.
 */
package de.elvevio.android.kickitout.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Debug;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.game.DummyInventory;
import de.elvevio.android.kickitout.game.GameState;
import de.elvevio.android.kickitout.game.Inventory;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Vector2;
import de.elvevio.android.tools.BuildingClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class LandscapeView extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener {

	private static final String LOG_TAG = "LandscapeView";

	/**
	 * Used twice: as the delay between the end of one render and the start of the next, and as the
	 * time step handed to spawning and movement.
	 */
	private static final long FRAME_INTERVAL_MS = 50;
	
	/**
	 * Fills the canvas before any sprite is drawn; setWinter switches the fill to the next
	 * constant.
	 */
	private static final int GROUND_COLOR = 0xFFB5D265;
	private static final int GROUND_COLOR_WINTER = 0xFFEEEEEE;
	private final Random rnd = new Random();

	/**
	 * Static, so it belongs to the class: every instance of this view moves and draws the same set
	 * of vehicles and fans.
	 */
	private static Set<Vehicle> vehicles = new HashSet<>();

	/**
	 * Created anew in each surfaceCreated and shut down in surfaceDestroyed.
	 */
	private ScheduledExecutorService executorService;
	private ScheduledFuture<?> scheduledFuture;

	/**
	 * One Paint is shared by every draw call. drawColoredBitmap sets its color filter and clears
	 * it again, while the stroke and text settings only matter for the error text drawn in doDraw.
	 */
	private Paint paint;
	/**
	 * Cache from drawable resource id to its drawable, filled lazily by getBitmap so each sprite
	 * is loaded once.
	 */
	private Map<Integer, BitmapDrawable> bitmaps = new HashMap<>();

	/**
	 * Minimum time between two handled building taps.
	 */
	private static final long TOUCH_THRESHOLD_MS = 500;
	/**
	 * Replaced as a whole at the end of each frame and read by onTouch. The volatile reference
	 * lets the UI thread see the latest complete map.
	 */
	private volatile Map<String, ClickableArea> clickableAreas = new ConcurrentHashMap<>();
	/**
	 * Built up during one doDraw and then handed over to clickableAreas.
	 */
	private Map<String, ClickableArea> frameClickableAreas = new HashMap<>();

	/**
	 * Time of the last tap that hit a building. Its initial value of 0 lets the first tap through.
	 */
	private long lastTouch;
	private Inventory inventory;
	private BuildingClickListener listener;
	private boolean isTablet;
	/**
	 * Tints multiplied into the second and third layers of fan sprites; also passed to spawnFans.
	 */
	private int color1, color2;
	/**
	 * Filled lazily on the first frame, because the path geometry depends on the canvas width.
	 */
	private List<VehiclePath> streetPaths = new ArrayList<>();
	private List<VehiclePath> pavementPaths = new ArrayList<>();
	/**
	 * Reused by both bitmap-drawing methods, so the frame loop does not allocate rectangles per
	 * sprite.
	 */
	private Rect rectSrc = new Rect();
	private RectF rectDest = new RectF();
	/**
	 * Start point of the sine pulse in animatedSize.
	 */
	private long startTime = 0;
	/**
	 * When false, doDraw paints only the ground color and the grass grid, with no buildings,
	 * vehicles or clickable areas.
	 */
	private boolean drawBuildings = true;
	private boolean winter = false;

	/**
	 * Gets a DummyInventory, no listener and colors of 0. With 0 colors, drawColoredBitmap skips
	 * the filter, so fan tint layers appear untinted.
	 */
	public LandscapeView(Context context) {
		super(context);
		init(false, new DummyInventory(), null, 0, 0);
	}

	public LandscapeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(false, new DummyInventory(), null, 0, 0);
	}

	public LandscapeView(Context context, boolean isTablet, Inventory inventory, final BuildingClickListener listener, int color1, int color2) {
		super(context);
		init(isTablet, inventory, listener, color1, color2);
	}

	/**
	 * Registering the surface callback here is what makes surfaceCreated start the render loop.
	 * Touches are routed to onTouch on this same object.
	 */
	private void init(boolean isTablet, Inventory inventory, final BuildingClickListener listener, int color1, int color2) {
		this.isTablet = isTablet;
		this.inventory = inventory;
		this.listener = listener;
		getHolder().addCallback(this);
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xFFFF8800);
		paint.setStrokeWidth(2);
		paint.setTextSize(40);
		setOnTouchListener(this);
		this.color1 = color1;
		this.color2 = color2;
		startTime = System.currentTimeMillis();
	}

	/**
	 * The cast requires every resource passed in to be a bitmap drawable; any other drawable type
	 * throws ClassCastException.
	 */
	private BitmapDrawable getBitmap(int res) {
		BitmapDrawable b = bitmaps.get(res);
		if (b == null) {
			b = (BitmapDrawable) this.getResources().getDrawable(
					res);
			bitmaps.put(res, b);
		}
		return b;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// TODO we do not handle orientation change now
		// we should re-initialize painting everything at the new size
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(LOG_TAG, "surface created");

		// A single thread means render calls never overlap, so vehicles, the Paint and the reused
		// rectangles are only touched by one renderer thread.
		executorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r);
				t.setName("renderer");
				return t;
			}
		});
		

		// With a fixed delay, the time spent rendering adds to the 50 ms gap. An exception
		// escaping render would stop all later runs, which is why render and doDraw catch their
		// own exceptions.
		scheduledFuture = executorService.scheduleWithFixedDelay(new Runnable() {
			
			@Override
			public void run() {
				render(FRAME_INTERVAL_MS);
			}
		}, 0, FRAME_INTERVAL_MS, TimeUnit.MILLISECONDS);
	}
	
	private void render(long frameIntervalMs) {
		// Prepare everything....
		
		// 1. sometimes: spawn vehicles and fans, then move them

		try {
			// nextInt(12000) is uniform over 0..11999. For example, a traffic amount of 6 gives
			// 6*50 = 300, so a spawn chance of 300/12000 = 2.5% per frame.
			if (rnd.nextInt(12000) < GameState.getInstance().getTrafficAmount()*frameIntervalMs) {
				LandscapeEngine.spawnVehicle(streetPaths, vehicles);
			}
	
			// Fans use half the weight of traffic. A fans amount of 6 gives 6*50/2 = 150, so a
			// 1.25% chance per frame.
			if (rnd.nextInt(12000) < GameState.getInstance().getFansAmount()*frameIntervalMs/2) {
				LandscapeEngine.spawnFans(pavementPaths, vehicles, color1, color2);
			}
	
			// Runs every frame, even when nothing spawned, so existing vehicles keep advancing by
			// one frame interval.
			LandscapeEngine.move(frameIntervalMs, vehicles, isTablet);
		}
		catch (Exception e) {
			Log.w(LOG_TAG, "Exception during render: ", e);
		}

		
		Canvas canvas = null;
		try {
			// Passing null locks the whole surface. The finally block posts the canvas only if one
			// was actually obtained, so a locked canvas is always released.
			canvas = getHolder().lockCanvas(null);
			synchronized (getHolder()) {
				doDraw(canvas);
			}
		} finally {
			if (canvas != null) {
				getHolder().unlockCanvasAndPost(canvas);
			}
		}
	}

	private void doDraw(Canvas canvas) {

		// canvas.getWidth() / 10 is integer division before the float conversion. A width of 1080
		// and a width of 1089 both give 108.
		float PL = canvas.getWidth() / 10;
		// A fresh map each frame means a building that is not drawn this frame, for example one
		// missing from the inventory, stops being clickable once the frame is published.
		frameClickableAreas = new HashMap<>();
		
		// Paths are built only once, from the first frame's width. Later size changes do not
		// rebuild them.
		if (streetPaths.isEmpty()) {
			LandscapeEngine.initStreetPaths(PL, isTablet, streetPaths);
		}
		
		if (pavementPaths.isEmpty()) {
			LandscapeEngine.initPavementPaths(PL, isTablet, pavementPaths);
		}
		
		String screenStats = ""+PL;

		screenStats += ", "+getResources().getDisplayMetrics().density;

		long max = Debug.getNativeHeapAllocatedSize() / 1024;
		long size = Debug.getNativeHeapSize() / 1024;
		
		screenStats += ", "+max+"/"+size;
		
		screenStats += ", "+Build.DEVICE;
		screenStats += ", "+Build.HARDWARE;
		screenStats += ", "+Build.MODEL;
		screenStats += ", "+Build.PRODUCT;
		
		// Painter's order: everything below is drawn over this fill, and each later call covers
		// earlier ones where they overlap.
		canvas.drawColor(winter ? GROUND_COLOR_WINTER : GROUND_COLOR);
		try {

			// Phone layout: a 10 by 12 grid of grass tiles, each one unit of PL.
			if (!isTablet) {

				// Draw grass
				for (int i = 0; i < 10; i++) {
					for (int j = 0; j < 12; j++) {
						drawBitmap(canvas, getBitmap(winter ? R.drawable.grass_winter : R.drawable.grass), i * PL, j * PL, PL, null);
					}
				}

				// Draw order sets depth. Vehicles are drawn in two bands so that cars in the upper
				// band pass behind the trees and stadium drawn after them, and lower-band cars
				// pass behind the academy.
				if (drawBuildings) {

					// Arguments are x, y and width in PL units; drawBitmap derives the height from
					// the sprite's aspect ratio.
					drawBuilding(canvas, "Airport", null, R.drawable.airport, 2.5f * PL, -1.0f * PL, 8.0f * PL);
					drawBuilding(canvas, "Jet", null, R.drawable.jet, 8.25f * PL, 0.0f * PL, 0.8f * PL);
					drawBuildingSiteSign(canvas, "Airport", 7.0f * PL, 0.0f, 1.0f * PL);

					drawBitmap(canvas, getBitmap(R.drawable.street12), -5.0f * PL, -2.0f * PL, 10.0f * PL, null);

					// Trees
					drawBitmap(canvas, getBitmap(winter ? R.drawable.trees1_winter : R.drawable.trees1), 2.5f * PL, -0.5f * PL, 1.5f * PL, null);
					drawBitmap(canvas, getBitmap(winter ? R.drawable.trees1_winter : R.drawable.trees1), 2.0f * PL, 0.0f * PL, 1.5f * PL, null);
					drawBitmap(canvas, getBitmap(winter ? R.drawable.trees2_winter : R.drawable.trees2), -0.5f * PL, 1.1f * PL, 1.5f * PL, null);

					// Stadium
					drawBitmap(canvas, getBitmap(R.drawable.street11stadium), 2.0f * PL, 2.15f * PL, 6.0f * PL, null);
					drawBitmap(canvas, getBitmap(R.drawable.street17), 6.0f * PL, 0.4f * PL, 5.0f * PL, null);
					drawBitmap(canvas, getBitmap(R.drawable.street9), -3.0f * PL, 5.05f * PL, 6.0f * PL, null);

					// Training stuff
					drawBuilding(canvas, "Training Field", "1", R.drawable.training_field_1, 0.0f * PL, 2.5f * PL, 3.4f * PL);
					drawBuilding(canvas, "Training Field", "2", R.drawable.training_field_2, 0.0f * PL, 2.5f * PL, 3.4f * PL);
					drawBuildingSiteSign(canvas, "Training Field", 1.5f * PL, 3.0f * PL, 1.0f * PL);

					drawBuilding(canvas, "Training Center", "1", R.drawable.training_center_1, -0.7f * PL, 2.5f * PL, 4.5f * PL);
					drawBuilding(canvas, "Training Center", "2", R.drawable.training_center_2, -0.7f * PL, 2.5f * PL, 4.5f * PL);
					drawBuildingSiteSign(canvas, "Training Center", 1.5f * PL, 3.0f * PL, 1.0f * PL);

					// Cars buildings
					drawBuilding(canvas, "Carpark", "1", R.drawable.carpark_1, 7.0f * PL, 5.5f * PL, 3.4f * PL);
					drawBuilding(canvas, "Carpark", "2", R.drawable.carpark_2, 7.0f * PL, 5.5f * PL, 3.4f * PL);
					drawBuilding(canvas, "Carpark", "3", R.drawable.carpark_3, 7.0f * PL, 5.5f * PL, 3.4f * PL);
					drawBuildingSiteSign(canvas, "Carpark", 8.5f * PL, 5.0f * PL, 1.0f * PL);

					drawBuilding(canvas, "Parking Deck", "1", R.drawable.parking_deck_1, 7.0f * PL, 3.5f * PL, 3.4f * PL);
					drawBuilding(canvas, "Parking Deck", "2", R.drawable.parking_deck_2, 7.0f * PL, 4.5f * PL, 3.4f * PL);
					drawBuildingSiteSign(canvas, "Parking Deck", 8.5f * PL, 5.0f * PL, 1.0f * PL);

					// Only vehicles whose center lies in the top 7 PL of the canvas are drawn
					// here; the rest are drawn in the second pass further down.
					drawVehiclesClipped(canvas, PL, new RectF(0, 0, canvas.getWidth(), PL * 7));

					// Trees on the other side of road
					drawBitmap(canvas, getBitmap(winter ? R.drawable.trees1_winter : R.drawable.trees1), 5.0f * PL, 4.0f * PL, 1.5f * PL, null);
					drawBitmap(canvas, getBitmap(winter ? R.drawable.trees2_winter : R.drawable.trees2), 5.5f * PL, 4.4f * PL, 1.5f * PL, null);
					drawBitmap(canvas, getBitmap(winter ? R.drawable.trees4_winter : R.drawable.trees4), 5.8f * PL, 2.8f * PL, 1.5f * PL, null);

					drawBuilding(canvas, "Stadium", "0", R.drawable.stadium_0, 2.5f * PL, 6.5f * PL, 5.0f * PL);
					drawBuilding(canvas, "Stadium", "1", R.drawable.stadium_1, 2.0f * PL, 6.0f * PL, 6.8f * PL);
					drawBuilding(canvas, "Stadium", "2", R.drawable.stadium_2, 2.0f * PL, 6.0f * PL, 6.8f * PL);
					drawBuilding(canvas, "Stadium", "3", R.drawable.stadium_3, 2.0f * PL, 6.0f * PL, 6.8f * PL);
					drawBuilding(canvas, "Stadium", "4", R.drawable.stadium_4, 2.0f * PL, 5.0f * PL, 6.8f * PL);
					drawBuilding(canvas, "Stadium", "5", R.drawable.stadium_5, 1.3f * PL, 4.5f * PL, 6.8f * PL);
					drawBuilding(canvas, "Stadium", "6a", R.drawable.stadium_6_6a, 1.3f * PL, 4.5f * PL, 6.8f * PL);
					drawBuilding(canvas, "Stadium", "6b", R.drawable.stadium_6_6b, 1.3f * PL, 4.5f * PL, 6.8f * PL);
					drawBuilding(canvas, "Stadium", "6f", R.drawable.stadium_6_6f, 1.3f * PL, 4.5f * PL, 6.8f * PL);

					drawBuildingSiteSign(canvas, "Stadium", 4.5f * PL, 6.5f * PL, 1.0f * PL);

					// Villa
					drawBuilding(canvas, "Villa", null, R.drawable.villa, 7.0f * PL, 2.5f * PL, 2.4f * PL);
					drawBuildingSiteSign(canvas, "Villa", 8.0f * PL, 3.0f * PL, 1.0f * PL);

					// Town

					drawBitmap(canvas, getBitmap(R.drawable.street11stadium), 2.0f * PL, 8.0f * PL, 6.0f * PL, null);
					drawBitmap(canvas, getBitmap(R.drawable.street9), 6.0f * PL, 5.7f * PL, 6.0f * PL, null);
					drawBitmap(canvas, getBitmap(R.drawable.street17), -2.0f * PL, 10.9f * PL, 5.0f * PL, null);

					// Office

					// Trees on the other side of street
					drawBitmap(canvas, getBitmap(winter ? R.drawable.trees1_winter : R.drawable.trees1), -0.5f * PL, 9.0f * PL, 1.5f * PL, null);
					drawBitmap(canvas, getBitmap(winter ? R.drawable.trees4_winter : R.drawable.trees4), 0.2f * PL, 8.1f * PL, 1.5f * PL, null);

					drawBuilding(canvas, "Office", "1", R.drawable.office_1, 2.0f * PL, 9.0f * PL, 2.2f * PL);
					drawBuilding(canvas, "Office", "2", R.drawable.office_2, 2.0f * PL, 9.0f * PL, 2.2f * PL);
					drawBuilding(canvas, "Office", "3", R.drawable.office_3, 2.0f * PL, 9.0f * PL, 2.2f * PL);
					drawBuilding(canvas, "Office", "4", R.drawable.office_4, 2.0f * PL, 9.0f * PL, 2.2f * PL);

					drawBuildingSiteSign(canvas, "Office", 2.5f * PL, 9.0f * PL, 1.0f * PL);

					// Sponsor Contract specific animation
					InventoryEntity ie = inventory.findInventoryEntityByType("Office");
					// The marker pulses with animatedSize. The left edge 2.7 PL - 0.25 PL*s with
					// width 0.5 PL*s keeps its horizontal center fixed at 2.7 PL.
					if (ie != null && ie.getOpt1() == 0 && ie.getInt("opt3") < 30) {
						// sponsor contract available...
						drawBitmap(canvas, getBitmap(R.drawable.sponsor_contract), 2.7f * PL - animatedSize() * 0.25f * PL, 9.0f * PL - animatedSize() * 0.25f * PL, 0.5f * PL * animatedSize(), null);
					}

					// Second band, from 7 PL down to the bottom, drawn after the office and before
					// the academy.
					drawVehiclesClipped(canvas, PL, new RectF(0, PL * 7, canvas.getWidth(), canvas.getHeight()));

					// Academy
					drawBuilding(canvas, "Academy", null, winter ? R.drawable.academy_winter : R.drawable.academy, 5.0f * PL, 9.0f * PL, 3.2f * PL);
					drawBuildingSiteSign(canvas, "Academy", 6.0f * PL, 9.0f * PL, 1.0f * PL);

					// Youth point specific animation
					ie = inventory.findInventoryEntityByType("Academy");
					// Same pulsing, horizontally centered at 6.4 PL, shown while the academy's
					// opt1 is 0.
					if (ie != null && ie.getOpt1() == 0) {
						// Rookie Point available...
						drawBitmap(canvas, getBitmap(R.drawable.rookie_point), 6.4f * PL - animatedSize() * 0.25f * PL, 9.1f * PL - animatedSize() * 0.25f * PL, 0.5f * PL * animatedSize(), null);
					}

					// Trees
					drawBitmap(canvas, getBitmap(winter ? R.drawable.trees3_winter : R.drawable.trees3), 8.5f * PL, 9.0f * PL, 1.5f * PL, null);
					drawBitmap(canvas, getBitmap(winter ? R.drawable.trees2_winter : R.drawable.trees2), 8.2f * PL, 7.8f * PL, 1.5f * PL, null);

					// A 10 PL width spans the whole canvas, and this overlay is drawn last so it
					// lies over everything else.
					drawBitmap(canvas, getBitmap(R.drawable.atmosphere), 0.0f, 0.0f, 10.0f * PL, null);

				}
			}
			else {

				// tablet
				// Draw grass
				for (int i = 0; i < 10; i++) {
					for (int j = 0; j < 8; j++) {
						drawBitmap(canvas, getBitmap(winter ? R.drawable.grass_winter : R.drawable.grass), i * PL, j * PL, PL, null);
					}
				}

				if (drawBuildings) {
					// Street
					drawBitmap(canvas, getBitmap(R.drawable.street9), -3.0f * PL, 1.56f * PL, 4.5f * PL, null);
					drawBitmap(canvas, getBitmap(R.drawable.street7), 0.5f * PL, -0.5f * PL, 4.5f * PL, null);

					drawBuilding(canvas, "Airport", null, R.drawable.airport, 3.5f * PL, -0.8f * PL, 4.0f * PL);
					drawBuilding(canvas, "Jet", null, R.drawable.jet, 5.7f * PL, 0.0f * PL, 0.6f * PL);
					drawBuildingSiteSign(canvas, "Airport", 4.5f * PL, 0.0f * PL, 0.7f * PL);

					drawBuilding(canvas, "Carpark", "1", R.drawable.carpark_1, 5.0f * PL, 0.7f * PL, 3.0f * PL);
					drawBuilding(canvas, "Carpark", "2", R.drawable.carpark_2, 5.0f * PL, 0.7f * PL, 3.0f * PL);
					drawBuilding(canvas, "Carpark", "3", R.drawable.carpark_3, 5.0f * PL, 0.7f * PL, 3.0f * PL);
					drawBuildingSiteSign(canvas, "Carpark", 6.0f * PL, 1.0f * PL, 0.7f * PL);

					drawBuilding(canvas, "Parking Deck", "1", R.drawable.parking_deck_1, 5.0f * PL, 0.5f * PL, 2.5f * PL);
					drawBuilding(canvas, "Parking Deck", "2", R.drawable.parking_deck_2, 5.0f * PL, 0.5f * PL, 2.5f * PL);
					drawBuildingSiteSign(canvas, "Parking Deck", 6.0f * PL, 1.0f * PL, 0.7f * PL);

					drawBitmap(canvas, getBitmap(R.drawable.street9), 7.5f * PL, -0.5f * PL, 4.5f * PL, null);
					drawBitmap(canvas, getBitmap(R.drawable.street7), 4.0f * PL, 1.53f * PL, 4.5f * PL, null);

					drawBuilding(canvas, "Training Field", "1", R.drawable.training_field_1, -0.5f * PL, 0.2f * PL, 2.0f * PL);
					drawBuilding(canvas, "Training Field", "2", R.drawable.training_field_2, -0.5f * PL, 0.2f * PL, 2.0f * PL);
					drawBuildingSiteSign(canvas, "Training Field", 0.5f * PL, 0.2f * PL, 0.7f * PL);

					drawBuilding(canvas, "Training Center", "1", R.drawable.training_center_1, -0.5f * PL, 0.2f * PL, 2.5f * PL);
					drawBuilding(canvas, "Training Center", "2", R.drawable.training_center_2, -0.5f * PL, 0.2f * PL, 2.5f * PL);
					drawBuildingSiteSign(canvas, "Training Center", 0.5f * PL, 0.2f * PL, 0.7f * PL);

					// The first argument after the canvas is the base vehicle size, here 0.7 PL
					// rather than the phone layout's full PL.
					drawVehiclesClipped(canvas, 0.7f * PL, new RectF(0, 0, canvas.getWidth(), PL * 3));

					drawBitmap(canvas, getBitmap(winter ? R.drawable.trees3_winter : R.drawable.trees3), 0.2f * PL, 2.0f * PL, 1.0f * PL, null);
					drawBitmap(canvas, getBitmap(winter ? R.drawable.trees3_winter : R.drawable.trees3), 1.0f * PL, 1.5f * PL, 1.0f * PL, null);
					drawBitmap(canvas, getBitmap(winter ? R.drawable.trees3_winter : R.drawable.trees3), 1.8f * PL, 1.0f * PL, 1.0f * PL, null);

					drawBitmap(canvas, getBitmap(R.drawable.street11stadium), 0.45f * PL, 3.6f * PL, 4.5f * PL, null);
					drawBitmap(canvas, getBitmap(R.drawable.street15), 7.5f * PL, 3.3f * PL, 4.5f * PL, null);

					// Stadium
					drawBuilding(canvas, "Stadium", "0", R.drawable.stadium_0, 1.3f * PL, 2.0f * PL, 4.0f * PL);
					drawBuilding(canvas, "Stadium", "1", R.drawable.stadium_1, 0.8f * PL, 2.0f * PL, 4.5f * PL);
					drawBuilding(canvas, "Stadium", "2", R.drawable.stadium_2, 0.8f * PL, 2.0f * PL, 4.5f * PL);
					drawBuilding(canvas, "Stadium", "3", R.drawable.stadium_3, 0.8f * PL, 2.0f * PL, 4.5f * PL);
					drawBuilding(canvas, "Stadium", "4", R.drawable.stadium_4, 0.2f * PL, 1.1f * PL, 5.0f * PL);
					drawBuilding(canvas, "Stadium", "5", R.drawable.stadium_5, 0.2f * PL, 1.1f * PL, 5.0f * PL);

					drawBuildingSiteSign(canvas, "Stadium", 2.0f * PL, 2.5f * PL, 1.0f * PL);

					drawBuilding(canvas, "Villa", null, R.drawable.villa, 8.0f * PL, 2.0f * PL, 2.0f * PL);
					drawBuildingSiteSign(canvas, "Villa", 8.8f * PL, 2.5f * PL, 0.7f * PL);

					// Trees
					drawBitmap(canvas, getBitmap(winter ? R.drawable.trees1_winter : R.drawable.trees1), 6.2f * PL, 3.2f * PL, 1.0f * PL, null);
					drawBitmap(canvas, getBitmap(winter ? R.drawable.trees4_winter : R.drawable.trees4), 6.6f * PL, 4.1f * PL, 1.0f * PL, null);
					drawBitmap(canvas, getBitmap(winter ? R.drawable.trees2_winter : R.drawable.trees2), 7.1f * PL, 4.2f * PL, 1.0f * PL, null);

					// Office
					drawBuilding(canvas, "Office", "1", R.drawable.office_1, 0.0f * PL, 4.2f * PL, 1.6f * PL);
					drawBuilding(canvas, "Office", "2", R.drawable.office_2, -0.1f * PL, 4.2f * PL, 1.6f * PL);
					drawBuilding(canvas, "Office", "3", R.drawable.office_3, -0.15f * PL, 4.2f * PL, 1.6f * PL);
					drawBuilding(canvas, "Office", "4", R.drawable.office_4, -0.15f * PL, 3.9f * PL, 1.6f * PL);
					drawBuildingSiteSign(canvas, "Office", 0.5f * PL, 4.3f * PL, 0.7f * PL);

					drawVehiclesClipped(canvas, 0.7f * PL, new RectF(0, PL * 3, canvas.getWidth(), canvas.getHeight()));

					// Academy
					drawBuilding(canvas, "Academy", null, winter ? R.drawable.academy_winter : R.drawable.academy, 4.0f * PL, 3.5f * PL, 2.6f * PL);
					drawBuildingSiteSign(canvas, "Academy", 5.0f * PL, 4.0f * PL, 0.7f * PL);

					// Trees
					drawBitmap(canvas, getBitmap(winter ? R.drawable.trees2_winter : R.drawable.trees2), 7.4f * PL, 2.0f * PL, 1.0f * PL, null);
					drawBitmap(canvas, getBitmap(winter ? R.drawable.trees1_winter : R.drawable.trees1), 8.1f * PL, 1.6f * PL, 1.0f * PL, null);
					drawBitmap(canvas, getBitmap(winter ? R.drawable.trees2_winter : R.drawable.trees2), 8.9f * PL, 0.9f * PL, 1.0f * PL, null);
					drawBitmap(canvas, getBitmap(winter ? R.drawable.trees3_winter : R.drawable.trees3), 9.2f * PL, 3.3f * PL, 1.0f * PL, null);

					drawBitmap(canvas, getBitmap(R.drawable.atmosphere), 0.0f, 0.0f, PL * 10, null);
				}
			}
		}
		catch (Exception  e) {
			// Any exception stops the rest of the frame and prints its message at y = 500. Areas
			// collected before the failure are still published below.
			canvas.drawText(""+e.getMessage(), 0.0f, 500, paint);
		}
		// The swap happens only after all drawing, so onTouch never sees a half-built map.
		clickableAreas = frameClickableAreas;

	}

	/**
	 * Returns 1 + 0.25*sin(t/300), which ranges from 0.75 to 1.25 with a period of 2π*300, about
	 * 1885 ms.
	 */
	private float animatedSize() {
		return 1+(float)Math.sin((System.currentTimeMillis()-startTime)/300f)*0.25f;
	}

	/**
	 * Passes no entity to drawBitmap, so the sign is drawn but never registers a clickable area.
	 */
	private void drawBuildingSiteSign(Canvas canvas, String physicalEntityType, float x, float y, float size) {
		InventoryEntity ie = inventory.findBuildingSiteFor(physicalEntityType);
		if (ie != null) {
			drawBitmap(canvas, getBitmap(R.drawable.building_site), x, y, size, null);
		}
	}
	
	/**
	 * The band test uses only the vehicle's center, so a vehicle crossing the band boundary is
	 * drawn whole in exactly one pass. Vehicles with no current position are skipped.
	 */
	private void drawVehiclesClipped(Canvas canvas, float pl, RectF clippingRect) {
		for (Vehicle v : vehicles) {
			Vector2 pos = v.currentPos();
			if (pos != null) { // null if currently not in drivable part
				int dirX = v.currentDirX();
				int dirY = v.currentDirY();
				if (clippingRect.contains(pos.x + 0.0f, pos.y +  0.0f)) {
					// Fans are drawn as three stacked layers at the same spot: an untinted base,
					// then a layer tinted with color1, then one tinted with color2. Fan types
					// other than "1" and "2" draw nothing.
					float size = pl * v.getSizeFactor();
					if (v.isFans()) {
						// Draw fan
						if ("1".equalsIgnoreCase(v.type)) {
							drawColoredBitmap(canvas, getBitmap(R.drawable.fans1_0), pos.x + 0.0f - size / 2.0f, pos.y +  0.0f - size / 2.0f, size, 0);
							drawColoredBitmap(canvas, getBitmap(R.drawable.fans1_1), pos.x + 0.0f - size / 2.0f, pos.y +  0.0f - size / 2.0f, size, color1);
							drawColoredBitmap(canvas, getBitmap(R.drawable.fans1_2), pos.x + 0.0f - size / 2.0f, pos.y +  0.0f - size / 2.0f, size, color2);
						}
						if ("2".equalsIgnoreCase(v.type)) {
							drawColoredBitmap(canvas, getBitmap(R.drawable.fans2_0), pos.x + 0.0f - size / 2.0f, pos.y +  0.0f - size / 2.0f, size, 0);
							drawColoredBitmap(canvas, getBitmap(R.drawable.fans2_1), pos.x + 0.0f - size / 2.0f, pos.y +  0.0f - size / 2.0f, size, color1);
							drawColoredBitmap(canvas, getBitmap(R.drawable.fans2_2), pos.x + 0.0f - size / 2.0f, pos.y +  0.0f - size / 2.0f, size, color2);
						}
					}
					else {
						BitmapDrawable b = getBitmapForVehicleAndDirection(v.type, dirX, dirY);
						if (b != null) {
							// Centered horizontally, with the top raised by 0.375 of the width.
							// For a size of 60, the sprite starts at x-30 and y-22.5.
							drawColoredBitmap(canvas, b, pos.x + 0.0f - size / 2.0f, pos.y +  0.0f - size * 0.375f,
									size, v.color1);
						}
					}
				}
			}
		}
	}

	/**
	 * Only the four diagonal directions have sprites. A direction with a zero component, or a type
	 * other than bus or car, returns null, and the vehicle is skipped for that frame.
	 */
	private BitmapDrawable getBitmapForVehicleAndDirection(String type, int dirX, int dirY) {
		if ("bus".equalsIgnoreCase(type)) {
			if (dirX > 0 && dirY > 0) { // is driving right to the south
				return getBitmap(R.drawable.bus_se);
			}
			else if (dirX > 0 && dirY < 0) {
				return getBitmap(R.drawable.bus_ne);
			}
			else if (dirX < 0 && dirY > 0) {
				return getBitmap(R.drawable.bus_sw);
			}
			else if (dirX < 0 && dirY < 0) {
				return getBitmap(R.drawable.bus_nw);
			}
		}
		if ("car".equalsIgnoreCase(type)) {
			if (dirX > 0 && dirY > 0) { // is driving right to the south
				return getBitmap(R.drawable.car_se);
			}
			else if (dirX > 0 && dirY < 0) {
				return getBitmap(R.drawable.car_ne);
			}
			else if (dirX < 0 && dirY > 0) {
				return getBitmap(R.drawable.car_sw);
			}
			else if (dirX < 0 && dirY < 0) {
				return getBitmap(R.drawable.car_nw);
			}
		}
		return null;
	}

	/**
	 * A null variant looks the building up by type alone. If the inventory lacks the entity,
	 * nothing is drawn and no clickable area is added.
	 */
	private void drawBuilding(Canvas canvas, String bType, String variant, int drawableRes, float xf, float yf, float zf) {
		InventoryEntity ie = variant == null ? inventory.findInventoryEntityByType(bType) : inventory.findInventoryEntityByType(bType, variant);
		if (ie != null) {
			drawBitmap(canvas, getBitmap(drawableRes), xf, yf, zf, ie);
		}
	}

	/**
	 * Height keeps the sprite's aspect ratio: a 200x100 bitmap drawn with zf = 100 is 50 tall. The
	 * hit circle is centered on the sprite with radius (zf + height)/4, here 37.5, the mean of the
	 * half-width and the half-height.
	 */
	private void drawBitmap(Canvas canvas, BitmapDrawable sprite, float xf, float yf, float zf, InventoryEntity ie) {
		float height = zf * sprite.getBitmap().getHeight() / sprite.getBitmap().getWidth();
		rectSrc.left = 0;
		rectSrc.top = 0;
		rectSrc.right = sprite.getBitmap().getWidth();
		rectSrc.bottom = sprite.getBitmap().getHeight();
		rectDest.left = xf;
		rectDest.top = yf;
		rectDest.right = xf + zf;
		rectDest.bottom = yf + height;
		canvas.drawBitmap(sprite.getBitmap(), rectSrc, rectDest, paint);
		if (ie != null) {
			addClickableArea(ie, xf + zf / 2.0f, yf + height / 2.0f, (zf + height) / 4.0f);
		}
	}

	/**
	 * LightingColorFilter(filter, 0) multiplies each color channel by the tint and adds nothing. A
	 * filter of 0 skips tinting entirely.
	 */
	private void drawColoredBitmap(Canvas canvas, BitmapDrawable sprite, float xf, float yf, float zf, int filter) {
		Bitmap b = sprite.getBitmap();
		if (filter != 0) {
			LightingColorFilter f = new LightingColorFilter(filter, 0);
			paint.setColorFilter(f);
		}
		float height = zf * b.getHeight() / b.getWidth();
		rectSrc.left = 0;
		rectSrc.top = 0;
		rectSrc.right = b.getWidth();
		rectSrc.bottom = b.getHeight();
		rectDest.left = xf;
		rectDest.top = yf;
		rectDest.right = xf + zf;
		rectDest.bottom = yf + height;
		canvas.drawBitmap(b, rectSrc, rectDest, paint);
		// Cleared after every draw, so the tint on the shared Paint cannot leak into later
		// sprites.
		paint.setColorFilter(null);
	}

	/**
	 * Keyed by physical entity type, so when two entities of the same type are drawn in one frame,
	 * only the later one stays clickable.
	 */
	private void addClickableArea(InventoryEntity ie, float x, float y, float radius) {
		// Collected on the renderer thread for the current frame and handed to onTouch on the UI
		// thread once the frame is drawn, so only buildings drawn in that frame stay clickable.
		frameClickableAreas.put(ie.getPhysicalEntityType(), new ClickableArea(x, y, radius, ie));
	}

	/**
	 * cancel(true) interrupts a running frame. shutdownNow ends the thread, and the next
	 * surfaceCreated builds a new executor.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(LOG_TAG, "surface destroyed");
		if (scheduledFuture != null) {
			scheduledFuture.cancel(true);
		}
		executorService.shutdownNow();
	}

	/**
	 * Only cancels the scheduled frames; the executor itself is shut down in surfaceDestroyed.
	 */
	@Override
	protected void onDetachedFromWindow() {
		if (scheduledFuture != null) {
			scheduledFuture.cancel(true);
		}
		super.onDetachedFromWindow();
	}

	/**
	 * Reacts only to ACTION_DOWN and only when a listener exists. lastTouch is updated only on a
	 * hit, so missed taps never block the next one.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN && listener != null) {
			if (System.currentTimeMillis() > lastTouch + TOUCH_THRESHOLD_MS) {
				float x = event.getX();
				float y = event.getY();
				for (ClickableArea ca : clickableAreas.values()) {
					// A hit needs a distance strictly less than the radius. Where circles overlap,
					// the map's iteration order, not the draw order, decides which building wins.
					double distance = Math.sqrt((x - ca.x) * (x - ca.x) + (y - ca.y) * (y - ca.y));
					if (distance < ca.radius) {
						Log.d(LOG_TAG, "hit at " + x + ";" + y + ": " + ca.ie.getPhysicalEntityType());
						listener.onBuildingClicked(ca.ie);
						lastTouch = System.currentTimeMillis();
						return true;
					}
				}
			}
		}
		// Returning false for misses lets the event continue to other handlers.
		return false;
	}

	/**
	 * Read by the renderer thread, so the change shows from the next frame on.
	 */
	public void setDrawBuildings(boolean b) {
		drawBuildings = b;
	}

	public boolean isWinter() {
		return winter;
	}

	/**
	 * Switches the ground color and the grass, tree and academy sprites from the next frame on.
	 */
	public void setWinter(boolean winter) {
		this.winter = winter;
	}
}
