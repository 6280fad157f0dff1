/*
 * Animates a landscape of streets, trees, buildings and moving vehicles on a TextureView and
 * reports taps on drawn buildings to a BuildingClickListener. Once the surface is available, a
 * single "renderer" thread calls render with a 50 ms delay between runs. Each run spawns and moves
 * vehicles through LandscapeEngine, then locks the canvas so doDraw can paint everything back to
 * front, with separate phone and tablet layouts. A building is drawn only when the inventory holds
 * its type (and subtype), and each drawn building records a circular hit area; the finished
 * frame's areas are published through a volatile field that onTouch reads on the UI thread. Frame
 * drawing and surface destruction both synchronize on the view, so teardown waits for any locked
 * canvas to be posted.
 */
package de.elvevio.android.kickitout.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.DummyInventory;
import de.elvevio.android.kickitout.game.GameState;
import de.elvevio.android.kickitout.game.Inventory;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Vector2;
import de.elvevio.android.tools.BuildingClickListener;
import de.elvevio.android.tools.Tools;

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

/**
 * Renders the animated landscape.
 */
public class LandscapeTextureView extends TextureView implements TextureView.SurfaceTextureListener, View.OnTouchListener {
  /**
   * Used both as the delay between the end of one frame and the start of the next and as the fixed
   * time step passed to the simulation, so movement speed does not depend on how long a frame
   * actually took.
   */
  private static final long FRAME_INTERVAL_MS = 50;
  private static final String LOG_TAG = "LandscapeTextureView";
  private static final float VEHICLE_SPEED = 7f;
  private static final float FANS_SPEED = VEHICLE_SPEED / 3.5f;
  /**
   * ARGB ground fill painted over the whole canvas at the start of every frame; the winter value
   * replaces it when winter is set.
   */
  private static final int GROUND_COLOR = 0xFFB5D265;
  private static final int GROUND_COLOR_WINTER = 0xFFEEEEEE;
  private static final int[] VEHICLE_COLORS = { 0xFFDD2288, 0xFF77DD22, 0xFFEEEEEE, 0xFF6655DD, 0xFF666666, 0xFFDDEE55, 0xFFEE66DD, 0xFF55EEDD };
  /**
   * Minimum gap between two accepted building taps; onTouch ignores any ACTION_DOWN that arrives
   * sooner than this after the last hit.
   */
  private static final long TOUCH_THRESHOLD_MS = 500;

  private ScheduledExecutorService executorService;
  private ScheduledFuture<?> scheduledFuture;
  private final Random rnd = new Random();
  /**
   * Decoded drawables keyed by resource id, filled lazily by getBitmap so each resource is loaded
   * from the Resources only once.
   */
  private Map<Integer, BitmapDrawable> bitmaps = new HashMap<Integer, BitmapDrawable>();
  private Paint paint;
  private Inventory inventory;
  /**
   * Collected by the renderer thread in drawBitmap for the current frame and handed to onTouch on
   * the UI thread once the frame is drawn, so only buildings drawn in that frame stay clickable.
   * Keyed by the entity's physical type, so the last area drawn for a key wins.
   */
  private volatile Map<String, ClickableArea> clickableAreas = new ConcurrentHashMap<String, ClickableArea>();
  /**
   * Built fresh at the start of every doDraw and filled by addClickableArea; it is swapped into
   * clickableAreas only after the frame is drawn, so onTouch never sees a half-built map.
   */
  private Map<String, ClickableArea> frameClickableAreas = new HashMap<String, ClickableArea>();
  private BuildingClickListener listener;
  /**
   * Time of the last tap that hit a building, in System.currentTimeMillis units; it starts at 0,
   * so the first tap always passes the threshold check.
   */
  private long lastTouch;
  /**
   * Lanes for cars and buses, fans and trams; each list is filled once by LandscapeEngine on the
   * first frame and then reused by the spawn calls in render.
   */
  private List<VehiclePath> streetPaths = new ArrayList<VehiclePath>();
  private List<VehiclePath> pavementPaths = new ArrayList<VehiclePath>();
  private List<VehiclePath> tramPaths = new ArrayList<VehiclePath>();
  /**
   * Scratch rectangles reused by every bitmap draw to avoid allocating per call; they are only
   * touched on the renderer thread.
   */
  private Rect rectSrc = new Rect();
  private RectF rectDest = new RectF();
  /**
   * Static, so every instance of this view shares, moves and draws the same set of vehicles.
   */
  private static Set<Vehicle> vehicles = new HashSet<Vehicle>();
  /**
   * Tint colors passed to LandscapeEngine.spawnFans and multiplied into the second and third fan
   * layers when they are drawn.
   */
  private int color1;
  private int color2;
  private boolean isTablet;
  /**
   * Reference time for animatedSize, so the pulsing of the sponsor and rookie markers starts at
   * phase zero when the view is created.
   */
  private long startTime = 0L;
  private boolean drawBuildings = true;
  private boolean winter = false;
  /**
   * Inventory lookups reused by drawBuilding; the first map is keyed by type alone, the second by
   * "type_subType". Nothing in this class clears them, so an entity that has been found is reused
   * for the view's lifetime.
   */
  private Map<String, InventoryEntity> iePetOnlyCache = new HashMap<String, InventoryEntity>();
  private Map<String, InventoryEntity> iePetSubtypeCache = new HashMap<String, InventoryEntity>();


  /**
   * Creates the view with a dummy inventory.
   */
  public LandscapeTextureView(Context context) {
    super(context);
    init(false, new DummyInventory(), null, 0, 0);
  }
  
  /**
   * XML constructor, uses a dummy inventory.
   */
  public LandscapeTextureView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(false, new DummyInventory(), null, 0,0);
  }

  /**
   * Main constructor. color1 and color2 tint the fans, and the listener may be null, in which case
   * onTouch never reports a click.
   */
  public LandscapeTextureView(Context context, boolean isTablet, Inventory inventory, BuildingClickListener buildingClickListener, int color1, int color2) {
    super(context);
    init(isTablet, inventory, buildingClickListener, color1, color2);
  }
  
  @Override
  public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
    Log.d(LOG_TAG, "surface created");
    
    // A single-thread executor, so frames never overlap and all simulation and drawing state is
    // touched by one thread only; the thread is named "renderer" to show up that way in logs and
    // thread dumps.
    executorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
      @Override
      public Thread newThread(Runnable r) {
        final Thread thread = new Thread(r);
        thread.setName("renderer");
        return thread;
      }
    });

    // Fixed delay rather than fixed rate: if a frame takes longer than 50 ms, the next one starts
    // 50 ms after it ends instead of piling up.
    scheduledFuture = executorService.scheduleWithFixedDelay(new Runnable() {
      @Override
      public void run() {
        render(FRAME_INTERVAL_MS);
      }
    }, 0, FRAME_INTERVAL_MS, TimeUnit.MILLISECONDS);
    
  }

  @Override
  public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    
  }

  @Override
  public synchronized boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
    Log.d(LOG_TAG, "surface destroyed");
    if (scheduledFuture != null) {
      scheduledFuture.cancel(true);
    }
    executorService.shutdownNow();
    return true;
  }

  @Override
  public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    
  }
  
  /**
   * Shared setup for all constructors. The single Paint is used for every bitmap draw, for the
   * temporary color filters and for the orange error text. The view is opaque because each frame
   * fills the whole canvas with the ground color.
   */
  private void init(boolean isTablet, Inventory inventory, BuildingClickListener buildingClickListener, int color1, int color2) {
    this.isTablet = isTablet;
    this.inventory = inventory;
    this.listener = buildingClickListener;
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
    
    setOpaque(true);
    setSurfaceTextureListener(this);
    setFocusable(false);
    setWillNotDraw(false);
  }

  /**
   * Returns the cached drawable for a resource id, loading and storing it on first use; later
   * calls for the same id return the same BitmapDrawable.
   */
  private BitmapDrawable getBitmap(int id) {
    BitmapDrawable result = bitmaps.get(id);
    if (result == null) {
      result = (BitmapDrawable) getResources().getDrawable(id);
      bitmaps.put(id, result);
    }
    return result;
  }
  
  private void render(long dt) {
    try {
      // Per-frame spawn chance is traffic amount times dt out of 12000. For example, an amount of
      // 10 with dt 50 gives 500/12000, about a 4% chance of a new car or bus each frame.
      if (rnd.nextInt(12000) < GameState.getInstance().getTrafficAmount() * dt) {
        LandscapeEngine.spawnVehicle(streetPaths, vehicles);
      }
      // Fans use the same scheme at half the rate, so a fans amount of 10 with dt 50 gives about a
      // 2% chance per frame.
      if (rnd.nextInt(12000) < GameState.getInstance().getFansAmount() * dt / 2) {
        LandscapeEngine.spawnFans(pavementPaths, vehicles, color1, color2);
      }
      // Tram spawning is attempted every frame once there are fans and a level-3 parking deck
      // exists; the deck is looked up in the CachedInventory singleton, not in this view's
      // inventory.
      if (GameState.getInstance().getFansAmount()>0 && CachedInventory.getInstance().findInventoryEntityByType("Parking Deck", "3") !=null) {
        LandscapeEngine.spawnTram(tramPaths, vehicles);
      }
      
      // Spawning and moving are wrapped together so that an exception from the engine is only
      // logged and the frame is still drawn.
      LandscapeEngine.move(dt, vehicles, isTablet);
    } catch (Exception e) {
      Log.w(LOG_TAG, "Exception during render: ", e);
    }

    // draw
    Canvas canvas = null;
    // Locking, drawing and posting are done under the view's monitor, the same lock
    // onSurfaceTextureDestroyed takes. The finally block posts the canvas even when doDraw throws.
    synchronized (this) {
      try {
        canvas = lockCanvas();
        doDraw(canvas);
      } finally {
        unlockCanvasAndPost(canvas);
      }
    }
  }

  private void doDraw(Canvas canvas) {
    // A fresh map per frame, so buildings that are no longer drawn, because they were removed or
    // drawBuildings is off, lose their hit areas.
    frameClickableAreas = new HashMap<String, ClickableArea>();
    // Grid size in tiles: 10 by 12 on phones and 10 by 8 on tablets. X also fixes the tile size,
    // because the canvas width is split into X columns.
    final int X = isTablet ? 10 : 10;
    final int Y = isTablet ? 8 : 12;
    
    // The division is done in ints before converting to float. For example, a width of 1085 gives
    // a tile of 108.0, leaving 5 pixels of the last column uncovered by the grass grid.
    final float tile = canvas.getWidth() / X;
      
    // Paths are built from the first frame's tile size and kept for as long as the lists stay
    // non-empty, so later changes in size do not rebuild them.
    if (streetPaths.isEmpty()) {
      LandscapeEngine.initStreetPaths(tile, isTablet, streetPaths);
    }
    
    if (tramPaths.isEmpty()) {
      LandscapeEngine.initTramPaths(tile, isTablet, tramPaths);
    }
      
    if (pavementPaths.isEmpty()) {
      LandscapeEngine.initPavementPaths(tile, isTablet, pavementPaths);
    }
      
    canvas.drawColor(winter ? GROUND_COLOR_WINTER : GROUND_COLOR);

      
    try {

      
    if (!isTablet) {
      
      // Fills the phone grid with grass tiles before anything else. Everything after this is drawn
      // back to front, so later calls paint over earlier ones.
      for (int x=0; x<X; x++) {
        for (int y=0; y<Y; y++) {
          drawBitmap(canvas, getBitmap(winter ? R.drawable.grass_winter : R.drawable.grass), x*tile, y*tile, tile, null);
        }
      }
    
    // When buildings are switched off, only grass is drawn. Vehicles, trees and the atmosphere
    // overlay are skipped too, and no hit areas are recorded.
    if (drawBuildings) {
      
      // airport
      drawBuilding(canvas, "Airport", null, R.drawable.airport, tile*2.5f, tile*-1f, tile*8f);
      drawBuilding(canvas, "Jet", null, R.drawable.jet, tile*8.25f, tile*0f, tile*0.8f);
      drawBuildingSiteSign(canvas,"Airport",tile*7f,0f,tile*1f);
      
      // street from top to bottom
      drawBitmap(canvas, getBitmap(R.drawable.street12), tile*-5f, tile*-2f, tile*10f, null);

      // trees
      drawBitmap(canvas, getBitmap(winter ? R.drawable.trees1_winter : R.drawable.trees1), tile*2.5f, tile*-0.5f, tile*1.5f, null);
      drawBitmap(canvas, getBitmap(winter ? R.drawable.trees1_winter : R.drawable.trees1), tile*2f, tile*0f, tile*1.5f, null);
      drawBitmap(canvas, getBitmap(winter ? R.drawable.trees2_winter : R.drawable.trees2), tile*-0.5f, tile*1.1f, tile*1.5f, null);

      // stadium st
      drawBitmap(canvas, getBitmap(R.drawable.street11stadium), tile*2f, tile*2.15f, tile*6f, null);

      // street to the right
      drawBitmap(canvas, getBitmap(R.drawable.street17), tile*6f, tile*0.4f, tile*5f, null);

      // street from bottom to left
      drawBitmap(canvas, getBitmap(R.drawable.street9), tile*-3f, tile*5.05f, tile*6f, null);

      // training fields
      drawBuilding(canvas, "Training Field", "1", R.drawable.training_field_1, tile*0f, tile*2.5f, tile*3.4f);
      // Several subtypes of a building share one spot, and each is drawn only if the inventory
      // holds that subtype. If more than one is present, the later, higher level paints on top and
      // its hit area replaces the earlier one under the same type key.
      drawBuilding(canvas, "Training Field", "2", R.drawable.training_field_2, tile*0f, tile*2.5f, tile*3.4f);
      drawBuildingSiteSign(canvas,"Training Field",tile*1.5f,tile*3f,tile*1f);

      // training center
      drawBuilding(canvas, "Training Center", "1", R.drawable.training_center_1, tile*-0.7f, tile*2.5f, tile*4.5f);
      drawBuilding(canvas, "Training Center", "2", R.drawable.training_center_2, tile*-0.7f, tile*2.5f, tile*4.5f);
      drawBuilding(canvas, "Training Center", "3a", R.drawable.training_center_3a, tile*-0.7f, tile*2.5f, tile*4.5f);
      drawBuildingSiteSign(canvas,"Training Center",tile*1.5f,tile*3f,tile*1f);

      // carpark
      drawBuilding(canvas, "Carpark", "1", R.drawable.carpark_1, tile*7f, tile*5.5f, tile*3.4f);
      drawBuilding(canvas, "Carpark", "2", R.drawable.carpark_2, tile*7f, tile*5.5f, tile*3.4f);
      drawBuilding(canvas, "Carpark", "3", R.drawable.carpark_3, tile*7f, tile*5.5f, tile*3.4f);
      drawBuildingSiteSign(canvas,"Carpark",tile*8.5f,tile*5f,tile*1f);

      // parking deck
      drawBuilding(canvas, "Parking Deck", "1", R.drawable.parking_deck_1, tile*7f, tile*3.5f, tile*3.4f);
      drawBuilding(canvas, "Parking Deck", "2", R.drawable.parking_deck_2, tile*7f, tile*4.5f, tile*3.4f);
      drawBuilding(canvas, "Parking Deck", "3", R.drawable.parking_deck_3_wo_tram, tile*7f, tile*4.5f, tile*3.4f);
      drawBuildingSiteSign(canvas,"Parking Deck",tile*8.5f,tile*5f,tile*1f);
      

      // vehicles
      drawVehiclesClipped(canvas, tile, new RectF(0, 0, canvas.getWidth(), tile*7));
      
      // stuff
      drawBitmap(canvas, getBitmap(winter ? R.drawable.trees1_winter : R.drawable.trees1), tile*5f, tile*4f, tile*1.5f, null);
      drawBitmap(canvas, getBitmap(winter ? R.drawable.trees2_winter : R.drawable.trees2), tile*5.5f, tile*4.4f, tile*1.5f, null);
      drawBitmap(canvas, getBitmap(winter ? R.drawable.trees4_winter : R.drawable.trees4), tile*5.8f, tile*2.8f, tile*1.5f, null);

      // stadium
      drawBuilding(canvas, "Stadium", "0", R.drawable.stadium_0, tile*2.5f, tile*6.5f, tile*5f);
      drawBuilding(canvas, "Stadium", "1", R.drawable.stadium_1, tile*2f, tile*6f, tile*6.8f);
      drawBuilding(canvas, "Stadium", "2", R.drawable.stadium_2, tile*2f, tile*6f, tile*6.8f);
      drawBuilding(canvas, "Stadium", "3", R.drawable.stadium_3, tile*2f, tile*6f, tile*6.8f);
      drawBuilding(canvas, "Stadium", "4", R.drawable.stadium_4, tile*2f, tile*5f, tile*6.8f);
      
      drawBuilding(canvas, "Stadium", "5", R.drawable.stadium_5, tile*1.3f, tile*4.5f, tile*6.8f);
      drawBuilding(canvas, "Stadium", "6a", R.drawable.stadium_6_6a, tile*1.3f, tile*4.5f, tile*6.8f);
      drawBuilding(canvas, "Stadium", "6b", R.drawable.stadium_6_6b, tile*1.3f, tile*4.5f, tile*6.8f);
      drawBuilding(canvas, "Stadium", "6f", R.drawable.stadium_6_6f, tile*1.3f, tile*4.5f, tile*6.8f);
      drawBuildingSiteSign(canvas,"Stadium",tile*4.5f,tile*6.5f,tile*1f);

      // villa
      drawBuilding(canvas, "Villa", null, R.drawable.villa, tile*7f, tile*2.5f, tile*2.4f);
      drawBuildingSiteSign(canvas,"Villa",tile*8f,tile*3f,tile*1f);
      
      // streets
      drawBitmap(canvas, getBitmap(R.drawable.street11stadium), tile*2f, tile*8f, tile*6f, null);
      drawBitmap(canvas, getBitmap(R.drawable.street9), tile*6f, tile*5.7f, tile*6f, null);
      drawBitmap(canvas, getBitmap(R.drawable.street17), -tile*2f, tile*10.9f, tile*5f, null);

      // trees
      drawBitmap(canvas, getBitmap(winter ? R.drawable.trees1_winter : R.drawable.trees1), tile*-0.5f, tile*9f, tile*1.5f, null);
      drawBitmap(canvas, getBitmap(winter ? R.drawable.trees4_winter : R.drawable.trees4), tile*0.2f, tile*8.1f, tile*1.5f, null);
      
      // xmas
      if (Tools.isNearXmas()) {
        drawBitmap(canvas, getBitmap(R.drawable.tree_xmas), tile*1.8f, tile*8.1f, tile*1f, null);
      }

      // office
      drawBuilding(canvas, "Office", "1", R.drawable.office_1, tile*2f, tile*9f, tile*2.2f);
      drawBuilding(canvas, "Office", "2", R.drawable.office_2, tile*2f, tile*9f, tile*2.2f);
      drawBuilding(canvas, "Office", "3", R.drawable.office_3, tile*2f, tile*9f, tile*2.2f);
      drawBuilding(canvas, "Office", "4", R.drawable.office_4, tile*2f, tile*9f, tile*2.2f);
      drawBuildingSiteSign(canvas,"Office",tile*2.5f,tile*9f,tile*1f);

      // The sponsor marker is drawn when the office entity's opt1 is 0 and its "opt3" value is
      // below 30. Its left edge moves by a quarter of the animated size, so the marker pulses
      // while its horizontal center stays at 2.7 tiles.
      InventoryEntity ieOffice = inventory.findInventoryEntityByType("Office");
      if (ieOffice != null && ieOffice.getOpt1() == 0L && ieOffice.getInt("opt3") < 30) {
        // sponsor contract in office
        drawBitmap(canvas, getBitmap(R.drawable.sponsor_contract), tile*2.7f - animatedSize()*tile*0.25f,tile*9f - animatedSize()*tile*0.25f, tile*0.5f*animatedSize(), null);
      }

      // vehicles
      drawVehiclesClipped(canvas, tile, new RectF(0, tile*7, canvas.getWidth(), canvas.getHeight()));

      // academy
      drawBuilding(canvas, "Academy", null, winter ? R.drawable.academy_winter : R.drawable.academy, tile*5f, tile*9f, tile*3.2f);
      drawBuildingSiteSign(canvas, "Academy", tile*6f,tile*9f,tile*1f);

      // The rookie marker appears when the academy's opt1 is 0 and pulses around an x of 6.4 tiles
      // in the same way as the sponsor marker.
      InventoryEntity ieAcademy = inventory.findInventoryEntityByType("Academy");
      if (ieAcademy != null && ieAcademy.getOpt1() == 0L) {
        // rookie point
        drawBitmap(canvas, getBitmap(R.drawable.rookie_point), tile*6.4f - animatedSize()*tile*0.25f,tile*9.1f - animatedSize()*tile*0.25f, tile*0.5f*animatedSize(), null);
      }

      // other stuff

      drawBitmap(canvas, getBitmap(winter ? R.drawable.trees3_winter : R.drawable.trees3), tile*8.5f, tile*9f, tile*1.5f, null);
      drawBitmap(canvas, getBitmap(winter ? R.drawable.trees2_winter : R.drawable.trees2), tile*8.2f, tile*7.8f, tile*1.5f, null);

      // atmosphere
      drawBitmap(canvas, getBitmap(R.drawable.atmosphere), 0f, 0f, tile*10f, null);
    }
      
    } else { // tablet
      // On tablets the grass grid is 10 by 8 tiles, and in the vehicle calls below the sprite
      // scale is 0.7 tile instead of a full tile.
      for (int x=0; x<X; x++) {
        for (int y=0; y<Y; y++) {
          drawBitmap(canvas, getBitmap(winter ? R.drawable.grass_winter : R.drawable.grass), x*tile, y*tile, tile, null);
        }
      }

      
      if (drawBuildings) {

      // streets
      drawBitmap(canvas, getBitmap(R.drawable.street9), tile*-3f, tile*1.56f, tile*4.5f, null);
      drawBitmap(canvas, getBitmap(R.drawable.street7), tile*0.5f, tile*-0.5f, tile*4.5f, null);

      // airport
      drawBuilding(canvas, "Airport", null, R.drawable.airport, tile*3.5f, tile*-0.8f, tile*4f);
      drawBuilding(canvas, "Jet", null, R.drawable.jet, tile*5.7f, tile*0f, tile*0.6f);
      drawBuildingSiteSign(canvas,"Airport",tile*4.5f,tile*0f,tile*0.7f);

      // carpark
      drawBuilding(canvas, "Carpark", "1", R.drawable.carpark_1, tile*5f, tile*0.7f, tile*3f);
      drawBuilding(canvas, "Carpark", "2", R.drawable.carpark_2, tile*5f, tile*0.7f, tile*3f);
      drawBuilding(canvas, "Carpark", "3", R.drawable.carpark_3, tile*5f, tile*0.7f, tile*3f);
      drawBuildingSiteSign(canvas,"Carpark",tile*6f,tile*1f,tile*0.7f);

      // parking deck
      drawBuilding(canvas, "Parking Deck", "1", R.drawable.parking_deck_1, tile*5f, tile*0.5f, tile*2.5f);
      drawBuilding(canvas, "Parking Deck", "2", R.drawable.parking_deck_2, tile*5f, tile*0.5f, tile*2.5f);
      drawBuilding(canvas, "Parking Deck", "3", R.drawable.parking_deck_3_wo_tram, tile*5.5f, tile*0.2f, tile*2.5f);
      // Level 3 of the parking deck is drawn from two bitmaps. Both register under the same type
      // key, so the hit area ends up centered on the second one, the tracks image.
      drawBuilding(canvas, "Parking Deck", "3", R.drawable.parking_deck_3_tracks, tile*8f, tile*-1.23f, tile*2.5f);
      drawBuildingSiteSign(canvas,"Parking Deck",tile*6f,tile*1f,tile*0.7f);

      // streets
      drawBitmap(canvas, getBitmap(R.drawable.street9), tile*7.5f, tile*-0.5f, tile*4.5f, null);
      drawBitmap(canvas, getBitmap(R.drawable.street7), tile*4f, tile*1.53f, tile*4.5f, null);

      // training
      drawBuilding(canvas, "Training Field", "1", R.drawable.training_field_1, tile*-0.5f, tile*0.2f, tile*2f);
      drawBuilding(canvas, "Training Field", "2", R.drawable.training_field_2, tile*-0.5f, tile*0.2f, tile*2f);
      drawBuildingSiteSign(canvas,"Training Field",tile*0.5f,tile*0.2f,tile*0.7f);

      // training
      drawBuilding(canvas, "Training Center", "1", R.drawable.training_center_1, tile*-0.5f, tile*0.2f, tile*2.5f);
      drawBuilding(canvas, "Training Center", "2", R.drawable.training_center_2, tile*-0.5f, tile*0.2f, tile*2.5f);
      drawBuilding(canvas, "Training Center", "3a", R.drawable.training_center_3a, tile*-0.5f, tile*0.2f, tile*2.5f);
      drawBuildingSiteSign(canvas,"Training Center",tile*0.5f,tile*0.2f,tile*0.7f);

      // vehicles
      drawVehiclesClipped(canvas, tile*0.7f, new RectF(0, 0, canvas.getWidth(), tile*3));

      // trees
      drawBitmap(canvas, getBitmap(winter ? R.drawable.trees3_winter : R.drawable.trees3), tile*0.2f, tile*2f, tile*1f, null);
      drawBitmap(canvas, getBitmap(winter ? R.drawable.trees3_winter : R.drawable.trees3), tile*1f, tile*1.5f, tile*1f, null);
      drawBitmap(canvas, getBitmap(winter ? R.drawable.trees3_winter : R.drawable.trees3), tile*1.8f, tile*1f, tile*1f, null);

      // streets
      drawBitmap(canvas, getBitmap(R.drawable.street11stadium), tile*0.45f, tile*3.6f, tile*4.5f, null);
      drawBitmap(canvas, getBitmap(R.drawable.street15), tile*7.5f, tile*3.3f, tile*4.5f, null);

      // stadium
      drawBuilding(canvas, "Stadium", "0", R.drawable.stadium_0, tile*1.3f, tile*2f, tile*4f);
      drawBuilding(canvas, "Stadium", "1", R.drawable.stadium_1, tile*0.8f, tile*2f, tile*4.5f);
      drawBuilding(canvas, "Stadium", "2", R.drawable.stadium_2, tile*0.8f, tile*2f, tile*4.5f);
      drawBuilding(canvas, "Stadium", "3", R.drawable.stadium_3, tile*0.8f, tile*2f, tile*4.5f);
      drawBuilding(canvas, "Stadium", "4", R.drawable.stadium_4, tile*0.2f, tile*1.1f, tile*5f);
      drawBuilding(canvas, "Stadium", "5", R.drawable.stadium_5, tile*0.2f, tile*1.1f, tile*5f);
      drawBuilding(canvas, "Stadium", "6a", R.drawable.stadium_6_6a, tile*0.2f, tile*1.1f, tile*4.7f);
      drawBuilding(canvas, "Stadium", "6b", R.drawable.stadium_6_6b, tile*0.2f, tile*1.1f, tile*4.75f);
      drawBuilding(canvas, "Stadium", "6f", R.drawable.stadium_6_6f, tile*0.2f, tile*1.1f, tile*4.75f);
      drawBuildingSiteSign(canvas,"Stadium",tile*2f,tile*2.5f,tile*1f);

      // villa
      drawBuilding(canvas, "Villa", null, R.drawable.villa, tile*8f, tile*2f, tile*2f);
      drawBuildingSiteSign(canvas,"Villa",tile*8.8f,tile*2.5f,tile*0.7f);

      // trees
      drawBitmap(canvas, getBitmap(winter ? R.drawable.trees1_winter : R.drawable.trees1), tile*6.2f, tile*3.2f, tile*1f, null);
      drawBitmap(canvas, getBitmap(winter ? R.drawable.trees4_winter : R.drawable.trees4), tile*6.6f, tile*4.1f, tile*1f, null);
      drawBitmap(canvas, getBitmap(winter ? R.drawable.trees2_winter : R.drawable.trees2), tile*7.1f, tile*4.2f, tile*1f, null);

      // office
      drawBuilding(canvas, "Office", "1", R.drawable.office_1, tile*0f, tile*4.2f, tile*1.6f);
      drawBuilding(canvas, "Office", "2", R.drawable.office_2, tile*-0.1f, tile*4.2f, tile*1.6f);
      drawBuilding(canvas, "Office", "3", R.drawable.office_3, tile*-0.15f, tile*4.2f, tile*1.6f);
      drawBuilding(canvas, "Office", "4", R.drawable.office_4, tile*-0.15f, tile*3.9f, tile*1.6f);
      drawBuildingSiteSign(canvas,"Office",tile*0.5f,tile*4.3f,tile*0.7f);

      // vehicles
      drawVehiclesClipped(canvas, tile*0.7f, new RectF(0, tile*3, canvas.getWidth(), canvas.getHeight()));

      // academy
      drawBuilding(canvas, "Academy", null, winter ? R.drawable.academy_winter : R.drawable.academy, tile*4f, tile*3.5f, tile*2.6f);
      drawBuildingSiteSign(canvas, "Academy", tile*5f,tile*4f,tile*0.7f);
      
      // trees
      drawBitmap(canvas, getBitmap(winter ? R.drawable.trees2_winter : R.drawable.trees2), tile*7.4f, tile*2f, tile*1f, null);
      drawBitmap(canvas, getBitmap(winter ? R.drawable.trees1_winter : R.drawable.trees1), tile*8.1f, tile*1.6f, tile*1f, null);
      drawBitmap(canvas, getBitmap(winter ? R.drawable.trees2_winter : R.drawable.trees2), tile*8.9f, tile*0.9f, tile*1f, null);
      drawBitmap(canvas, getBitmap(winter ? R.drawable.trees3_winter : R.drawable.trees3), tile*9.2f, tile*3.3f, tile*1f, null);

      // atmosphere
      drawBitmap(canvas, getBitmap(R.drawable.atmosphere), 0f, 0f, tile*10f, null);
      }
    }
    } catch (Exception ex) {
      // Any drawing error shows its message, or the exception itself when it has none, at (0, 500)
      // in the orange paint instead of ending the frame.
      canvas.drawText(ex.getMessage() != null ? ex.getMessage() : ex.toString(), 0, 500, paint);
    }
    // The catch above lets execution reach this point after a drawing error, so the hit areas
    // gathered before the failure are still published.
    clickableAreas = frameClickableAreas;
  }

  /**
   * Pulse factor between 0.75 and 1.25, following a sine of the elapsed milliseconds divided by
   * 300. One full cycle takes 2π × 300, about 1885 ms.
   */
  private float animatedSize() {
    return (float) Math.sin((System.currentTimeMillis()-startTime) / 300f) * 0.25f + 1;
  }

  /**
   * Draws the construction sign at the given spot only while the inventory reports a building site
   * for that physical type.
   */
  private void drawBuildingSiteSign(Canvas canvas, String physicalEntityType, float x, float y, float size) {
    if (inventory.findBuildingSiteFor(physicalEntityType) != null) {
      drawBitmap(canvas, getBitmap(R.drawable.building_site), x, y, size, null);
    }
  }

  /**
   * Draws only the vehicles whose current position lies inside the clip rectangle. The rectangle
   * filters vehicles by their center and does not clip the canvas, so a sprite near the band edge
   * may overlap the other band.
   */
  private void drawVehiclesClipped(Canvas canvas, final float tile, RectF clip) {
    for (Vehicle v : vehicles) {

      Vector2 pos = v.currentPos();
      // A vehicle with no current position is skipped. The direction is read before the clip test
      // but is only used for non-fan vehicles.
      if (pos == null) {continue;}

      int dirX = v.currentDirX();
      int dirY = v.currentDirY();

      if (!clip.contains(pos.x, pos.y)) {
        continue;
      }

      // Sprite width is the vehicle's size factor times the tile passed in. For example, a factor
      // of 0.5 with a 108-pixel tile gives 54 pixels.
      float size = v.getSizeFactor() * tile;
      
      // A fan sprite is three stacked layers centered on the position: an untinted base, then a
      // layer tinted with color1 and one tinted with color2. Types other than "1" and "2" draw
      // nothing.
      if (v.isFans()) {
        if ("1".equalsIgnoreCase(v.type)) {
          BitmapDrawable bmp = getBitmap(R.drawable.fans1_0);
          drawColoredBitmap(canvas, bmp, pos.x - size/2, pos.y - size/2, size, 0);
          bmp = getBitmap(R.drawable.fans1_1);
          drawColoredBitmap(canvas, bmp, pos.x - size/2, pos.y - size/2, size, color1);
          bmp =getBitmap(R.drawable.fans1_2);
          drawColoredBitmap(canvas, bmp, pos.x - size/2, pos.y - size/2, size, color2);

        }
        if ("2".equalsIgnoreCase(v.type)) {

          BitmapDrawable bmp = getBitmap(R.drawable.fans2_0);
          drawColoredBitmap(canvas, bmp, pos.x - size/2, pos.y - size/2, size, 0);
          bmp = getBitmap(R.drawable.fans2_1);
          drawColoredBitmap(canvas, bmp, pos.x - size/2, pos.y - size/2, size, color1);
          bmp =getBitmap(R.drawable.fans2_2);
          drawColoredBitmap(canvas, bmp, pos.x - size/2, pos.y - size/2, size, color2);

          
        }
      } else {
        
        // Other vehicles are tinted with their own color1. The top edge is 0.375 of the width
        // above the position, so the sprite sits slightly lower than centered. No bitmap means the
        // vehicle is not drawn this frame.
        BitmapDrawable bmp = getBitmapForVehicleAndDirection(v.type, dirX, dirY);
        
        if (bmp != null) {
          drawColoredBitmap(canvas, bmp, pos.x - size/2, pos.y - size*.375f, size, v.color1);
        }
        
      }
      
    }
  }
  
  /**
   * Picks a diagonal sprite from the signs of the direction. For example, offX 1 and offY -1
   * selects the north-east image. If either component is zero, or the type is unknown, the result
   * is null.
   */
  private BitmapDrawable getBitmapForVehicleAndDirection(String type, int offX, int offY) {
    BitmapDrawable bmp = null;
    
    
    if ("bus".equalsIgnoreCase(type)) {
      if (offX > 0 && offY > 0) {
        bmp = getBitmap(R.drawable.bus_se);
      } else if (offX > 0 && offY < 0) {
        bmp = getBitmap(R.drawable.bus_ne);
      } else if (offX < 0 && offY > 0) {
        bmp = getBitmap(R.drawable.bus_sw);
      } else if (offX < 0 && offY < 0) {
        bmp = getBitmap(R.drawable.bus_nw);
      }
    }
    
    if ("car".equalsIgnoreCase(type)) {
      if (offX > 0 && offY > 0) {
        bmp = getBitmap(R.drawable.car_se);
      } else if (offX > 0 && offY < 0) {
        bmp = getBitmap(R.drawable.car_ne);
      } else if (offX < 0 && offY > 0) {
        bmp = getBitmap(R.drawable.car_sw);
      } else if (offX < 0 && offY < 0) {
        bmp = getBitmap(R.drawable.car_nw);
      }
      
    }
    
    // Trams only have north-east and south-west images, so a tram moving in any other direction
    // gets no bitmap.
    if ("tram".equalsIgnoreCase(type)) {
      if (offX > 0 && offY < 0) {
        bmp = getBitmap(R.drawable.tram_ne);
      } else if (offX < 0 && offY > 0) {
        bmp = getBitmap(R.drawable.tram_sw);
      }
      
    }
    
    
    return bmp;
  }

  /**
   * Draws a building's bitmap only when the inventory holds that type, or that type and subtype.
   * Passing the entity to drawBitmap registers it as clickable.
   */
  private void drawBuilding(Canvas canvas, String type, String subType, int bitmapId, float x, float y, float size) {
    InventoryEntity ie = null;
    // A null lookup result is stored, but reading it back also yields null, so an entity that is
    // still missing is looked up again on every frame.
    if (subType == null) {
      ie = iePetOnlyCache.get(type);
      if (ie == null) {
        ie = inventory.findInventoryEntityByType(type);
        iePetOnlyCache.put(type, ie);
      }
    } else {
      ie = iePetSubtypeCache.get(type+"_"+subType);
      if (ie == null) {
       ie = inventory.findInventoryEntityByType(type, subType);
       iePetSubtypeCache.put(type+"_"+subType, ie);
      }
    }
    if (ie != null) {
      drawBitmap(canvas, getBitmap(bitmapId), x, y, size, ie);
    }
  }

  /**
   * Draws a bitmap with its top-left corner at (x, y), scaled to the given width with its aspect
   * ratio kept. When an entity is given, it also records a round hit area at the drawn image's
   * center.
   */
  private void drawBitmap(Canvas canvas, BitmapDrawable bmp, float x, float y, float size, InventoryEntity ie) {

    // Height follows the bitmap's aspect ratio. For example, a width of 300 with a 200×100 bitmap
    // gives 150.
    float size1 = size * bmp.getBitmap().getHeight() / bmp.getBitmap().getWidth();

    rectSrc.left = 0;
    rectSrc.top = 0;
    rectSrc.right = bmp.getBitmap().getWidth();
    rectSrc.bottom = bmp.getBitmap().getHeight();
    rectDest.left = x;
    rectDest.top = y;
    rectDest.right = x + size;
    rectDest.bottom = y + size1;

    canvas.drawBitmap(bmp.getBitmap(), rectSrc, rectDest, paint);
    
    if (ie != null) {
      // The radius is the mean of the width and height, halved. For example, 300 by 150 gives (300
      // + 150) / 4 = 112.5 pixels.
      addClickableArea(ie, x+size/2, y+size1/2, (size+size1)/4);
    }
  }
  
  /**
   * Like drawBitmap, but it can tint the image and never registers a hit area.
   */
  private void drawColoredBitmap(Canvas canvas, BitmapDrawable bmp, float x, float y, float size, int color) {
    
    final Bitmap bitmap = bmp.getBitmap();
    // A color of 0 means no tint. Any other color is applied as a LightingColorFilter that
    // multiplies each RGB channel by the color's channel over 255 and adds nothing.
    if (color != 0) {

      final LightingColorFilter lcf = new LightingColorFilter(color, 0);
      paint.setColorFilter(lcf);
    }

    float size1 = size * bitmap.getHeight() / bitmap.getWidth();

    rectSrc.left = 0;
    rectSrc.top = 0;
    rectSrc.right = bitmap.getWidth();
    rectSrc.bottom = bitmap.getHeight();
    rectDest.left = x;
    rectDest.top = y;
    rectDest.right = x + size;
    rectDest.bottom = y + size1;

    canvas.drawBitmap(bitmap, rectSrc, rectDest, paint);

    // The filter is cleared because the same Paint is used for all other bitmap draws, which would
    // otherwise inherit the tint.
    paint.setColorFilter(null);
  }
  
  /**
   * Keyed by physical type, so a later area for the same type within a frame replaces the earlier
   * one.
   */
  private void addClickableArea(InventoryEntity ie, float x, float y, float radius) {
    frameClickableAreas.put(ie.getPhysicalEntityType(), new ClickableArea(x, y, radius, ie));
  }

  @Override
  protected void onDetachedFromWindow() {
    // Stops further frames when the view leaves the window. The future is null if the surface
    // never became available.
    if (scheduledFuture != null) {
      scheduledFuture.cancel(true);
    }
    super.onDetachedFromWindow();
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // Only the initial finger-down is examined. Any tap sooner than TOUCH_THRESHOLD_MS after the
    // last hit, or any tap with no listener set, is ignored.
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      if (listener != null && System.currentTimeMillis() > lastTouch + TOUCH_THRESHOLD_MS) {
        float x = event.getX();
        float y = event.getY();
        // Reads the map published by the last finished frame. The first area in the map's
        // iteration order whose circle contains the point wins, and that order does not follow
        // draw order.
        for (Map.Entry<String, ClickableArea> e : clickableAreas.entrySet()) {
          if (Math.sqrt((x - e.getValue().x) * (x - e.getValue().x) + (y - e.getValue().y) * (y - e.getValue().y)) < e.getValue().radius) {
            Log.d(LOG_TAG, "hit at " + x + ";" + y + ": " + e.getValue().ie.getPhysicalEntityType());
            listener.onBuildingClicked(e.getValue().ie);
            lastTouch = System.currentTimeMillis();
            // Returning true consumes the touch and lastTouch is updated only on a hit. Misses
            // return false so the event is not consumed.
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Takes effect from the next frame; see the drawBuildings check in doDraw for what is skipped.
   */
  public void setDrawBuildings(boolean on) {
    this.drawBuildings  = on;
  }

  public boolean isWinter() {
    return winter;
  }

  /**
   * Switches the ground color and the winter variants of grass, trees and the academy from the
   * next frame on.
   */
  public void setWinter(boolean winter) {
    this.winter = winter;
  }
}
