package de.elvevio.android.tools;

import android.view.MotionEvent;
import android.view.View;

/**
 * activates swiping in the view which uses this class
 */
public class SwipeDetector implements View.OnTouchListener {

	static final String logTag = "SwipeDetector";
	static final int MIN_DISTANCE = 25;
	private float downX, downY, upX, upY;
	private SwipeInterface activity;

	/**
	 * interface for activities using this swipe detector
	 */
	public static interface SwipeInterface {
		public void right2left(View v);

		public void left2right(View v);

		public void top2bottom(View v);

		public void bottom2top(View v);

		public void tap(View v);

	}

	public SwipeDetector(SwipeInterface act) {
		activity = act;
	}

	/**
	 * handles swiping gesture right to left
	 */
	public void onRightToLeftSwipe(View v) {
		activity.right2left(v);
	}

	/**
	 * handles swiping gesture left to right
	 */
	public void onLeftToRightSwipe(View v) {
		activity.left2right(v);

	}

	/**
	 * handles swiping gesture top to bottom
	 */
	public void onTopToBottomSwipe(View v) {
		activity.top2bottom(v);
	}

	/**
	 * handles swiping gesture bottom to top
	 */
	public void onBottomToTopSwipe(View v) {
		activity.bottom2top(v);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		switch (event.getAction()) {
		// Returning true for DOWN is what makes the UP event of the same gesture arrive here.
		case MotionEvent.ACTION_DOWN: {
			downX = event.getX();
			downY = event.getY();
			return true;
		}
		case MotionEvent.ACTION_UP: {
			upX = event.getX();
			upY = event.getY();

			// Only horizontal movement is judged; onTouch never calls top2bottom or bottom2top.
			float deltaX = downX - upX;

			// horizontal
			if (Math.abs(deltaX) > MIN_DISTANCE) {
				// left or right
				if (deltaX < 0) {
					this.onLeftToRightSwipe(v);
					return true;
				} else if (deltaX > 0) {
					this.onRightToLeftSwipe(v);
					return true;
				}
			} else {
				// After a tap the event is reported as not consumed.
				activity.tap(v);
			}

			return false;
		}
		}
		return false;
	}

}
