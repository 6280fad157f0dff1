package de.elvevio.android.kickitout.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.Iterator;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * a particle effects view.
 * 
 * to list all options that need to be set, start in emitParticles()
 */
public class ParticleView extends View {

	// CONSTANTS ////////////////////////////////////////////////////////////

	/**
	 * a particles update interval in milliseconds
	 */
	private static final int INTERVAL_MS = 50;
	/**
	 * maximum number of particles to be shown at the same time
	 */
	private static final int MAX_CONCURRENT_PARTICLES = 256;
	/**
	 * size of a point particle
	 */
	private static final float POINT_SIZE = 3;
	/**
	 * stroke width of a confetti particle's line
	 */
	private static final float CONFETTI_STROKE_WIDTH = 3;

	// MEMBERS ///////////////////////////////////////////////////////////////

	private int color1 = Color.WHITE;
	private int color2 = Color.BLUE;
	/**
	 * particle type
	 */
	private ParticleType type = ParticleType.CONFETTI;

	/**
	 * list of particles
	 */
	private Queue<Particle> particles;
	/**
	 * emitter x
	 */
	private int emitterX = -1;
	/**
	 * emitter y
	 */
	private int emitterY = -1;
	/**
	 * start velocity x (uniform distribution)
	 */
	private int startVX = 0;
	/**
	 * start velocity y (uniform distribution)
	 */
	private int startVY = -40;
	/**
	 * random start velocity
	 */
	private int randomStartV = 32;
	/**
	 * velocity y per second
	 */
	private int gravityY = 10;
	/**
	 * lifetime of particles in millis
	 */
	private int lifetime = 7500;
	/**
	 * random lifetime value in millis
	 */
	private int randomLifetime = 1000;
	/**
	 * visual size of a particle (uniform distribution)
	 */
	private int size = 4;
	/**
	 * random size value
	 */
	private int randomSize = 2;
	/**
	 * particles per update interval
	 */
	private int particlesPerInterval = 1;

	/**
	 * a source of Random numbers
	 */
	private Random rnd;

	/**
	 * a Paint object for drawing the particle
	 */
	private Paint paint;

	/**
	 * display density to be able to draw pixel independent
	 */
	private float scale;

	/**
	 * number of particles that have been emitted.
	 */
	private int count;

	/**
	 * max number of particles that you want to emit
	 */
	private int maxParticles = 0;

	/**
	 * fading speed of particles (min 0): number of percent to decrease the
	 * particle alpha each update interval
	 */
	private int fading = 0;

	private Handler handler;

	private ScheduledExecutorService executorService;

	/**
	 * Runs every INTERVAL_MS on the low-priority executor thread. invalidate() is posted to the
	 * handler because it must run on the UI thread. Exceptions are caught and logged because a
	 * fixed-rate task stops repeating after its first uncaught exception.
	 */
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			try {
				// update particles
				moveParticles();

				// let the emitter push new particles
				if (count < maxParticles)
					emitParticles();
				handler.post(new Runnable() {

					@Override
					public void run() {
						invalidate();
					}
				});
			} catch (Exception e) {
				Log.e(this.getClass().getSimpleName(), "Exception", e);
			}

		}
	};

	private class Particle {
		float alpha = 1;
		float x;
		float y;
		float vx;
		float vy;
		long life;
		long lifetime;
		float size;
		int color;
	}

	public enum ParticleType {
		POINT, CONFETTI, FLAME
	}

	public ParticleView(Context context) {
		super(context);
		init();
	}

	public ParticleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ParticleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		rnd = new Random();
		// A concurrent queue, because the executor thread adds and removes particles while onDraw
		// iterates on the UI thread. Its iterators never throw ConcurrentModificationException.
		particles = new ConcurrentLinkedQueue<ParticleView.Particle>();
		// Bound to the looper of the thread that constructs the view; every invalidate() is posted
		// there.
		handler = new Handler();
		executorService = newExecutor();
		scale = getResources().getDisplayMetrics().density;
		paint = new Paint();
		paint.setAntiAlias(true);

	}

	private static ScheduledExecutorService newExecutor() {
		return Executors
				.newSingleThreadScheduledExecutor(new ThreadFactory() {

					@Override
					public Thread newThread(Runnable r) {
						Thread t = new Thread(r);
						t.setPriority(Thread.MIN_PRIORITY);
						return t;
					}
				});
	}

	/**
	 * create a firework effect
	 */
	public void fireworks() {
		count = 0;
		setGravityY(0);
		setStartVX(0);
		setStartVY(0);
		setRandomStartV(1600);
		setType(ParticleType.POINT);
		setMaxParticles(MAX_CONCURRENT_PARTICLES);
		// 64 particles per tick, so the 256-particle budget is spent in 4 ticks (200 ms).
		setParticlesPerInterval(MAX_CONCURRENT_PARTICLES / 4);
		// Alpha is multiplied by 0.88 each tick, so after 20 ticks (1 s) about 0.08 remains.
		// Fading shows only for POINT particles.
		setFading(12);
	}

	/**
	 * create a confetti effect
	 */
	public void confetti() {
		count = 0;
		setGravityY(10);
		setStartVX(0);
		setStartVY(-40);
		setParticlesPerInterval(MAX_CONCURRENT_PARTICLES / 4);
		setFading(0);
		setRandomStartV(32);
		setMaxParticles(1024);
		setType(ParticleType.CONFETTI);
	}

	private void emitParticles() {
		if (count >= maxParticles)
			return;

		if (emitterX < 0)
			return;

		// The cap is checked once per batch, so the queue can exceed MAX_CONCURRENT_PARTICLES by
		// up to particlesPerInterval - 1.
		if (particles.size() >= MAX_CONCURRENT_PARTICLES)
			return;
		for (int i = 0; i < particlesPerInterval; i++) {
			Particle p = new Particle();
			p.x = emitterX;
			p.y = emitterY;
			// randomStartV, randomLifetime and randomSize must be at least 1, since Random.nextInt
			// throws for smaller bounds. Offsets range over ±(bound - 1): with startVY -40 and
			// randomStartV 32, vy lies in -71..-9 px/s.
			p.vx = startVX + rnd.nextInt(randomStartV)
					* (rnd.nextBoolean() ? 1 : -1);
			p.vy = startVY + rnd.nextInt(randomStartV)
					* (rnd.nextBoolean() ? 1 : -1);
			// With 7500 and 1000 the lifetime lies in 6501..8499 ms.
			p.lifetime = lifetime
					+ rnd.nextInt(randomLifetime)
					* (rnd.nextBoolean() ? 1 : -1);
			// With size 4 and randomSize 2 this gives 3..5, multiplied by display density.
			p.size = (size + rnd.nextInt(randomSize)
					* (rnd.nextBoolean() ? 1 : -1))
					* scale;
			p.color = rnd.nextBoolean() ? color1 : color2;

			particles.add(p);
			count++;
		}

	}

	/**
	 * Velocities are in pixels per second and each tick covers 50 ms, so vy -40 moves a particle 2
	 * px up and gravity 10 adds 0.5 to vy per tick. Position moves before gravity changes the
	 * velocity.
	 */
	private void moveParticles() {
		for (Iterator<Particle> iterator = particles.iterator(); iterator
				.hasNext();) {
			Particle p = iterator.next();
			// update life counter
			p.life += INTERVAL_MS;

			// remove dead particles
			if (p.life > p.lifetime) {
				iterator.remove();
				Log.v(this.getClass().getSimpleName(), "a particle died at "
						+ p.x + "/" + p.y + " total=" + particles.size());
				continue;
			}

			// apply particle's velocity
			p.x += p.vx * INTERVAL_MS * 0.001f;
			p.y += p.vy * INTERVAL_MS * 0.001f;

			// apply gravity
			p.vy += gravityY * INTERVAL_MS * 0.001f;

			// apply fading
			p.alpha *= 1.0f - 0.01f * fading;
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Skipped in the layout editor, so the preview starts no thread.
		if (!isInEditMode()) {
			// clear old particles
			particles.clear();

			if (executorService.isShutdown()) {
				executorService = newExecutor();
			}

			// The first tick runs one interval after attaching.
			executorService.scheduleAtFixedRate(runnable, INTERVAL_MS,
					INTERVAL_MS, TimeUnit.MILLISECONDS);
			Log.d(this.getClass().getSimpleName(), "starting particles");
			invalidate();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		Log.d(this.getClass().getSimpleName(), "stopping particles");
		// Cancels the periodic task. A tick already running still finishes and may post one more
		// invalidate.
		executorService.shutdown();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (getWidth() == 0 || getHeight() == 0)
			return;

		// The emitter defaults to the view centre, resolved on the first draw with a real size.
		// Until then emitterX is -1 and emitParticles emits nothing.
		if (emitterX < 0)
			emitterX = getWidth() / 2;
		if (emitterY < 0)
			emitterY = getHeight() / 2;
		for (Particle p : particles) {
			paint.setColor(p.color);

			if (type.equals(ParticleType.CONFETTI)) {
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(CONFETTI_STROKE_WIDTH * scale);
				// Each frame picks a new diagonal, so confetti lines flip direction between
				// frames.
				canvas.drawLine(
						p.x,
						p.y,
						p.x + p.size * (rnd.nextBoolean() ? 1 : -1),
						p.y + p.size * (rnd.nextBoolean() ? 1 : -1),
						paint);
			}
			if (type.equals(ParticleType.POINT)) {
				paint.setStyle(Paint.Style.FILL);
				// setColor also resets alpha, so the particle alpha must be applied after it.
				// CONFETTI keeps the colour's own alpha.
				paint.setAlpha(Math.round(p.alpha * 255));
				canvas.drawCircle(p.x, p.y, POINT_SIZE * scale, paint);
			}

		}
	}

	public void setColor1(int color) {
		this.color1 = color;
	}

	public void setColor2(int color) {
		this.color2 = color;
	}

	public void setType(ParticleType type) {
		this.type = type;
	}

	public void setEmitterX(int startX) {
		this.emitterX = startX;
	}

	public void setEmitterY(int startY) {
		this.emitterY = startY;
	}

	public void setStartVX(int velocityX) {
		this.startVX = velocityX;
	}

	public void setStartVY(int velocityY) {
		this.startVY = velocityY;
	}

	public void setRandomStartV(int randomVelocity) {
		this.randomStartV = randomVelocity;
	}

	public void setGravityY(int gravityY) {
		this.gravityY = gravityY;
	}

	public void setLifetime(int lifetime) {
		this.lifetime = lifetime;
	}

	public void setRandomLifetime(int randomLifetime) {
		this.randomLifetime = randomLifetime;
	}

	public void setParticlesPerInterval(int particlesPerInterval) {
		this.particlesPerInterval = particlesPerInterval;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setRandomSize(int randomSize) {
		this.randomSize = randomSize;
	}

	/**
	 * max number of particles that you want to emit
	 */
	public void setMaxParticles(int maxParticles) {
		this.maxParticles = maxParticles;
	}

	/**
	 * fading speed of particles (min 0): number of percent to decrease the
	 * particle alpha each update interval
	 */
	public void setFading(int fading) {
		this.fading = fading;
	}

}
