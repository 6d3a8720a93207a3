package eu.aldevio.engine.gfx;

/**
 * A colour in 0..255 channels, used to tint sprites.
 */
public class SpriteColor {

	/** Opaque white: draws a texture unchanged. */
	public static final SpriteColor SPRITE_COLOR_SIMPLE = new SpriteColor(0xFF, 0xFF, 0xFF, 0xFF);

	public int red;
	public int green;
	public int blue;
	public int alpha;

	public SpriteColor(int red, int green, int blue, int alpha) {
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.alpha = alpha;
	}

	/**
	 * @param argb
	 *            a packed colour, alpha in the high byte (-1 is opaque white)
	 */
	public SpriteColor(int argb) {
		setColor(argb);
	}

	public void setColor(int argb) {
		alpha = (argb >>> 24) & 0xFF;
		red = (argb >> 16) & 0xFF;
		green = (argb >> 8) & 0xFF;
		blue = argb & 0xFF;
	}

	public void setColor(SpriteColor color) {
		red = color.red;
		green = color.green;
		blue = color.blue;
		alpha = color.alpha;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof SpriteColor)) {
			return false;
		}
		SpriteColor color = (SpriteColor) other;
		return red == color.red && green == color.green && blue == color.blue && alpha == color.alpha;
	}

	@Override
	public int hashCode() {
		return ((alpha * 256 + red) * 256 + green) * 256 + blue;
	}
}
