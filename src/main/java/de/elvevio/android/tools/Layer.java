package de.elvevio.android.tools;

/**
 * A drawable resource layer of {@link MultiLayerBitmapFactory}; inactive layers are not drawn.
 */
public class Layer {
	private final int resId;
	private final boolean active;

	public Layer(int resId, boolean active) {
		this.resId = resId;
		this.active = active;
	}

	public int getResId() {
		return resId;
	}

	public boolean isActive() {
		return active;
	}
}
