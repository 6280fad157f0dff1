/*
 * Runs a timed tap-the-ball minigame on its own thread: each cycle posts a new ball, double ball
 * or beer through the handler at a random spot in the field, sleeps the current delay in ten steps
 * while shaking the ball, then shortens the delay. Taps run on the UI thread, changing hits and
 * sending TM_ADD_BALL or TM_REMOVE_BALL messages. The loop ends when balls run out, stop is
 * called, the thread is interrupted or hits reach HITS_NEEDED, and then sends TM_SUCCESS or
 * TM_FAIL.
 */
package de.elvevio.android.kickitout.game;

import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.Settings;

import java.util.Random;

public class TrainingMinigame implements Runnable {

	public static final int HITS_NEEDED = 20;
	public static final int SOCKS_BONUS = 11;

	private int hits;
	private Handler handler;
	private int propBeer;
	private int drunkBeer;
	private boolean cancel;
	private Random rnd=new Random();
	private FrameLayout field;

	private int availBalls;

	/** Number of milliseconds to show next ball */
	private int nextBallDelay;
	private int nextBallAccel=3;
	private int propDoubleBalls;

	private static final float ADD_SHIVERING_PER_BEER = .005f;

	/**
	 * Fraction of the field size the ball jumps per shake step; grows by ADD_SHIVERING_PER_BEER
	 * with each beer tapped.
	 */
	private float shivering=0;

	public static final int BASE_PROP_BEER = 5;
	public static final int NEXT_BALL_DELAY_FACTOR = 15;
	public static final int NEXT_BALL_DELAY_DECR = 200;
	public static final int BASE_NEXT_BALL_DELAY = 1600;

	private ImageView ballView;

	private Thread thread;

	public TrainingMinigame(FrameLayout field, int nextBallDelay, Handler handler, int propBeer, int propDoubleBalls, int availBalls,
	    int hits, int nextBallAccel) {

		this.field=field;
		this.nextBallDelay=nextBallDelay;
		this.handler = handler;
		this.cancel=false;
		this.propBeer=propBeer;
		this.propDoubleBalls=propDoubleBalls;
		this.hits=hits;
		this.availBalls=availBalls;
		this.nextBallAccel=nextBallAccel;
	}

	public void start() {
		thread=new Thread(this);
		thread.start();
	}

	public int getHits() {
		return hits;
	}


	public void stop(){
		this.cancel=true;
		// The run loop sends its own result message once it sees cancel.
		if(thread==null)
			handler.sendEmptyMessage(TM_FAIL);
	}

	public void run() {

		while(!this.cancel) {

			try {
				// availBalls drops when a non-beer target is shown, so the loop ends one full
				// delay after the last ball appears.
				if(this.availBalls<=0)
					break;

				showBallUsingHandler();

				for(int i=0; i<10; i++) {
					// Ten sleeps of a tenth each, e.g. 1600 ms gives ten 160 ms steps with a shake
					// after each.
					Thread.sleep(nextBallDelay/10);
					doShivering();
				}

				// Shrinks the delay by the factor 100/(100+accel) with integer division, e.g. 1600
				// with accel 3 gives 1553, then 1507; accel 0 keeps it constant.
				nextBallDelay=(nextBallDelay*100)/(nextBallAccel+100);
			} catch (InterruptedException e) {
				// An interrupt ends the game early, but a result message is still sent below.
				break;
			}
		}

		// done
		if(this.hits>=HITS_NEEDED){
			handler.sendEmptyMessage(TM_SUCCESS);
		} else {
			handler.sendEmptyMessage(TM_FAIL);
		}

	}

	private void doShivering() {
		if(ballView==null)
			return;
		if(shivering<=0)
			return;

		handler.post(new Runnable() {
			public void run() {
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ballView.getLayoutParams();
				lp.gravity=(Gravity.LEFT|Gravity.TOP);
				// Each step moves the ball by shivering times the field size in a random
				// direction, e.g. one beer on an 800 px wide field shifts it 4 px sideways.
				lp.leftMargin+=(rnd.nextBoolean()?1:-1)*Math.round(shivering*field.getWidth());
				lp.topMargin+=(rnd.nextBoolean()?1:-1)*Math.round(shivering*field.getHeight());
				ballView.setLayoutParams(lp);
			}
		});
	}

	private void showBallUsingHandler() {
		handler.post(new Runnable() {
			public void run() {
				// Only one target is visible at a time; an untapped ball is replaced and counts as
				// missed.
				field.removeAllViews();
				ballView = new ImageView(field.getContext());

				// Beer appears with propBeer percent chance and uses up no ball; of the other
				// draws, propDoubleBalls percent are double balls.
				if(rnd.nextInt(100)<propBeer) {
					ballView.setImageResource(R.drawable.trainingbeer);
					ballView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							v.setOnClickListener(null);
							v.setVisibility(View.GONE);
							hitBeer();
						}
					});
				} else {
					availBalls--;

					// normal or double ball?
					if(rnd.nextInt(100)<propDoubleBalls) {
						ballView.setImageResource(R.drawable.trainingballs);
						ballView.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								v.setOnClickListener(null);
								v.setVisibility(View.GONE);
								hitBall(2);
							}
						});
					} else {
						ballView.setImageResource(R.drawable.trainingball);
						ballView.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								v.setOnClickListener(null);
								v.setVisibility(View.GONE);
								hitBall(1);
							}
						});
					}
				}

				// The target is a sixth of the field wide and a third high, and the random margins
				// keep it inside; the field must already have a size, since nextInt rejects a
				// bound of zero.
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(field.getWidth() / 6, field.getHeight() / 3);
				lp.gravity=(Gravity.LEFT|Gravity.TOP);
				lp.leftMargin=rnd.nextInt(field.getWidth()-(field.getWidth()/6));
				lp.topMargin=rnd.nextInt(field.getHeight()-(field.getHeight()/3));
				ballView.setLayoutParams(lp);
				field.addView(ballView);
			}

		});
	}

	private void hitBeer(){
		// Removes up to two hits without going below zero, e.g. 1 hit becomes 0 and sends one
		// TM_REMOVE_BALL.
		int lost=Math.min(2, hits);
		hits=hits - 2;
		if(hits < 0) {
			hits=0;
		}
		drunkBeer++;
		this.shivering+=ADD_SHIVERING_PER_BEER;
		for(int i=0; i<lost; i++)
			handler.sendEmptyMessage(TM_REMOVE_BALL);
	}

	private void hitBall(int nr){
		hits+=nr;

		for(int i=0; i<nr; i++)
			handler.sendEmptyMessage(TM_ADD_BALL);

		// Setting cancel ends the loop after the current delay, which then reports TM_SUCCESS.
		if(hits>=HITS_NEEDED)
			this.cancel=true;
	}

	public static final int TM_SUCCESS = 2;
  public static final int TM_FAIL = 3;
  public static final int TM_ADD_BALL = 4;
  public static final int TM_REMOVE_BALL = 5;

  public int getDrunkBeer() {
	  return drunkBeer;
	}

	public boolean isRunning() {
		return thread!=null && thread.isAlive() && !cancel;
	}

	/**
	 * Subtracts 200 ms from 1600 for each of the first three PLAYER_CLASS_MAX_Q thresholds that q
	 * exceeds, giving 1600, 1400, 1200 or 1000.
	 */
	public static int calcInitialBallDelay(int q) {
		int nextBall = BASE_NEXT_BALL_DELAY;
    if(q>Settings.PLAYER_CLASS_MAX_Q[0])
      nextBall-=NEXT_BALL_DELAY_DECR;
    if(q>Settings.PLAYER_CLASS_MAX_Q[1])
      nextBall-=NEXT_BALL_DELAY_DECR;
    if(q>Settings.PLAYER_CLASS_MAX_Q[2])
      nextBall-=NEXT_BALL_DELAY_DECR;
    return nextBall;
  }

	/**
	 * Counts the same thresholds, giving an accel of 0 to 3.
	 */
	public static int calcAccel(int q) {
		int nextBallAccel=0;
        if(q>Settings.PLAYER_CLASS_MAX_Q[0])
          nextBallAccel++;
        if(q>Settings.PLAYER_CLASS_MAX_Q[1])
          nextBallAccel++;
        if(q>Settings.PLAYER_CLASS_MAX_Q[2])
          nextBallAccel++;
        return nextBallAccel;
	}
}
