/*
 * Holds a color as three channel ints in the range 0 to 255. It is built either from explicit
 * values or from a string that is one of a fixed list of names, a six-digit hex code, or anything
 * else, which falls back to grey 160,160,160. toInt packs the channels as 0xRRGGBB with no alpha,
 * and getBrightness averages them.
 */
package de.elvevio.android.tools;

public class RGB {
	public int red;
	public int blue;
	public int green;

	public RGB(int red, int green, int blue) {
		this.red = red;
		this.green = green;
		this.blue = blue;
	}

	/**
	 * Names are matched case-sensitively and checked before hex; a null code falls through to the
	 * grey default.
	 */
	public RGB(String colorCode) {
		red = 0;
		green = 0;
		blue = 0;
		if ("red".equals(colorCode)) {
			red = 255;
			green = 20;
		} else if ("green".equals(colorCode)) {
			green = 200;
			red = 50;
		} else if ("darkred".equals(colorCode)) {
			red = 130;
			blue = 50;
		} else if ("lightred".equals(colorCode)) {
			red = 0xff;
			blue = 0x88;
			green = 0x88;
		} else if ("darkgreen".equals(colorCode)) {
			green = 100;
			red = 10;
		} else if ("blue".equals(colorCode)) {
			blue = 200;
			green = 20;
			red = 10;
		} else if ("lightblue".equals(colorCode)) {
			blue = 255;
			green = 200;
			red = 150;
		} else if ("white".equals(colorCode)) {
			red = 255;
			green = 255;
			blue = 255;
		} else if ("black".equals(colorCode)) {
			red = 20;
			green = 20;
			blue = 25;
		} else if ("yellow".equals(colorCode)) {
			green = 200;
			red = 255;
		} else if ("purple".equals(colorCode)) {
			red = 0x88;
			blue = 0xaa;
		} else if ("orange".equals(colorCode)) {
			red = 0xff;
			green = 0x66;
		} else if ("grey".equals(colorCode)) {
			red = 100;
			green = 100;
			blue = 100;
		} else
		// hex
		if (colorCode != null && colorCode.length() == 6) {
			// Example: "1a2b3c" gives red 26, green 43 and blue 60; six characters that are not
			// hex make parseInt throw NumberFormatException.
			red = Integer.parseInt(colorCode.substring(0, 2), 16);
			green = Integer.parseInt(colorCode.substring(2, 4), 16);
			blue = Integer.parseInt(colorCode.substring(4, 6), 16);
		} else {
			red = 160;
			green = 160;
			blue = 160;
		}
	}

	public int g() {
		return green;
	}

	public int r() {
		return red;
	}

	public int b() {
		return blue;
	}

	public int toInt() {
		// Example: red 255, green 20, blue 0 gives 255*65536 + 20*256 = 16716800, which is
		// 0xFF1400.
		return blue + 256 * green + 256 * 256 * red;
	}

	public int getBrightness() {
		// Integer division truncates, so 255, 20, 0 averages to 91.
		return (red + green + blue) / 3;
	}

}
