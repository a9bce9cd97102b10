package cn.braverex.gridgis.display;

/**
 * Repeats a marker along a line every interval pixels, starting offset pixels in, optionally
 * turned with the line.
 */
public class MarkerLineSymbol extends LineSymbol {
	private ISymbol marker;
	private float interval;
	private float offset;
	private boolean rotateMarker;

	public MarkerLineSymbol(ISymbol marker, float interval, float offset, boolean rotateMarker) {
		super(0, 0);
		this.marker = marker;
		this.interval = interval;
		this.offset = offset;
		this.rotateMarker = rotateMarker;
	}

	public ISymbol getMarker() {
		return marker;
	}

	public float getInterval() {
		return interval;
	}

	public float getOffset() {
		return offset;
	}

	public boolean getRotateMarker() {
		return rotateMarker;
	}
}
