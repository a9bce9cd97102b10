package cn.braverex.gridgis.display;

/**
 * A round marker of the given size, shifted on screen by the offsets.
 */
public class MarkerSymbol extends Symbol implements IMarkerSymbol {
	protected float size;
	protected float angle;
	protected float xOffset;
	protected float yOffset;

	public MarkerSymbol(float size, float angle, int color, float xOffset, float yOffset) {
		this.size = size;
		this.angle = angle;
		this.color = color;
		this.xOffset = xOffset;
		this.yOffset = yOffset;
	}

	@Override
	public float getSize() {
		return size;
	}

	@Override
	public float getAngle() {
		return angle;
	}

	/** In degrees; picture markers are drawn turned by it. */
	public void setAngle(float angle) {
		this.angle = angle;
	}

	@Override
	public float getXOffset() {
		return xOffset;
	}

	public void setXOffset(float xOffset) {
		this.xOffset = xOffset;
	}

	@Override
	public float getYOffset() {
		return yOffset;
	}

	public void setYOffset(float yOffset) {
		this.yOffset = yOffset;
	}
}
