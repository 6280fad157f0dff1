package de.elvevio.android.kickitout.model;

/**
 * A point or direction in the plane, e.g. a position on the pitch (both axes -1..1).
 */
public class Vector2 {
	public float x;
	public float y;

	public Vector2() {
	}

	public Vector2(double x, double y) {
		this.x = (float) x;
		this.y = (float) y;
	}

	/**
	 * "x,y" as sent to the server, e.g. "-0.2,0.5".
	 */
	public String toStringRaw() {
		return x + "," + y;
	}

	@Override
	public String toString() {
		return "(" + toStringRaw() + ")";
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Vector2 && ((Vector2) o).x == x && ((Vector2) o).y == y;
	}

	@Override
	public int hashCode() {
		return Float.floatToIntBits(x) * 31 + Float.floatToIntBits(y);
	}
}
