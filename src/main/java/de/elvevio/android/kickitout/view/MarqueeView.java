/*
 * A TextView that scrolls its text leftwards forever, redrawn from a background thread. Setting
 * text wraps it in a Text that holds its own paint and offset. Attaching starts the thread and
 * detaching stops it. Each thread tick posts a redraw and then shifts the offset.
 */
package de.elvevio.android.kickitout.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class MarqueeView extends TextView implements Runnable {

	class Text {
		private Paint paint;
		private String content;
		private int mAscent;
		private float x = 0;
		private float stepX;
		private float contentWidth;

		public Text(String content, float step) {
			paint = new Paint();
			// The paint takes the view's colour, size and typeface at creation, so later style
			// changes show only after the next setText.
			paint.setColor(MarqueeView.this.getCurrentTextColor());
			paint.setTextSize(MarqueeView.this.getTextSize());
			paint.setTypeface(MarqueeView.this.getTypeface());
			paint.setAntiAlias(true);
			contentWidth = paint.measureText(content);
			this.content = content;
			stepX = step * scale;
			mAscent = (int) paint.ascent();
		}

		public void move() {
			x -= stepX;
			// Once the text has fully left the left edge, it restarts 10 scale units in from the
			// left padding.
			if (x < -contentWidth)
				x = 10 * scale;
		}

		public void draw(Canvas canvas) {
			// Ascent is negative, so subtracting it puts the text's top at the top padding.
			canvas.drawText(content, getPaddingLeft() + x, getPaddingTop() - mAscent, paint);
		}
	}

	private float scale = 1;
	private Text text;
	private volatile Thread thread;
	private volatile boolean threadKill;

	public MarqueeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scale = context.getResources().getDisplayMetrics().density;
		text = new Text("", 1);
	}

	public void setText(Text text) {
		this.text = text;
		// A detached view gets no thread; onAttachedToWindow starts it.
		if (isAttachedToWindow())
			startMove();
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(text, type);
		setText(new Text(text == null ? "" : text.toString(), 0.1f));
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		startMove();
	}

	@Override
	protected void onDetachedFromWindow() {
		stopMove();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// TextView's own text drawing is replaced, so only the scrolled copy appears.
		text.draw(canvas);
	}

	public synchronized void startMove() {
		stopMove();
		threadKill = false;
		thread = new Thread(MarqueeView.this);
		thread.setPriority(Thread.MAX_PRIORITY);
		thread.start();
	}

	public synchronized void stopMove() {
		if (thread != null && thread.isAlive()) {
			// Polls every 30 ms until run() clears thread on exit, and an interrupt ends the wait
			// early. Being synchronized, startMove cannot start a new thread meanwhile.
			threadKill = true;
			while (thread != null) {
				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
	}

	@Override
	public void run() {
		try {
			while (!threadKill) {
				this.postInvalidate();
				// With the 0.1 step from setText, each 4 ms tick moves 0.1 density pixels, at most
				// about 25 per second.
				Thread.sleep(4);
				text.move();
			}
		} catch (Exception e) {

		}
		// Clearing thread is the signal that stopMove waits for.
		thread = null;
	}

}
