/*
 * Holds a map's ordered layer array and map-wide settings, and fills them by parsing a line-based
 * text map file. load stores the path and calls loadFromFile, which reads a header and then takes
 * one of two branches. In one branch it configures the shared DataProvider with grid index files;
 * in the other it registers label styles on the MapControl. It then reads the extent and one block
 * per layer, and parseSymbol reads each renderer's symbols, calling itself for nested symbols.
 * Adding or deleting a layer replaces the whole array, while moveLayer reorders the existing array
 * in place. A MapControl must be set before loading a file whose label branch declares any styles.
 */
package cn.braverex.gridgis.gridMap;

import android.graphics.Color;

import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.display.FeatureRenderer;
import cn.braverex.gridgis.display.FillSymbol;
import cn.braverex.gridgis.display.IFillSymbol;
import cn.braverex.gridgis.display.ILineSymbol;
import cn.braverex.gridgis.display.IMarkerSymbol;
import cn.braverex.gridgis.display.ISimpleLineSymbol;
import cn.braverex.gridgis.display.ISymbol;
import cn.braverex.gridgis.display.LineSymbol;
import cn.braverex.gridgis.display.MarkerLineSymbol;
import cn.braverex.gridgis.display.MarkerSymbol;
import cn.braverex.gridgis.display.MultiLayerSymbol;
import cn.braverex.gridgis.display.PictureMarkerSymbol;
import cn.braverex.gridgis.display.SVGFillSymbol;
import cn.braverex.gridgis.display.SVGLineSymbol;
import cn.braverex.gridgis.display.SVGMarkerSymbol;
import cn.braverex.gridgis.display.SimpleLineSymbol;
import cn.braverex.gridgis.display.SimpleRenderer;
import cn.braverex.gridgis.display.UniqueValueRenderer;
import cn.braverex.gridgis.geodatabase.DataProvider;
import cn.braverex.gridgis.geodatabase.IDataProvider;
import cn.braverex.gridgis.geodatabase.ISet;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IClone;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.mapLayer.ILayer;
import cn.braverex.gridgis.shapefile.FixedShapefileLayer;
import cn.braverex.gridgis.shapefile.IShapefileLayer;
import cn.braverex.gridgis.shapefile.ShapefileLayer;
import cn.braverex.gridgis.util.BufferedReader;
import cn.braverex.gridgis.util.Image;
import cn.braverex.ucmap.OpenSourceMapLayer;
import cn.braverex.ucmap.RasterLayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Vector;

public final class Map implements IMap {
	private String name;
	/**
	 * Layer order is array order. This stays null until a layer is added or a file is loaded, and
	 * loadFromFile discards any earlier layers by assigning a new array.
	 */
	private ILayer[] layers;
	private float mapScale;
	private ISet featureSelection;
	private int distanceUnits;
	private int mapUnits;
	/**
	 * Set by init, by the grid file header, or lazily by getFullExtent. getFullExtent keeps
	 * growing this same object by union rather than rebuilding it.
	 */
	private IEnvelope fullExtent;
	private float defaultZoom;
	private int dicSizePerFile;
	private int dicIndSizePerFile;
	private float eagleZoom;
	private float eagleSizeGene;
	/**
	 * Always opaque, because loadFromFile builds it with Color.rgb from the label color line.
	 */
	private int labelColor;
	/**
	 * Set by load(fileName, 1) and not cleared anywhere in this class. While it is true, each load
	 * records the layer built at index 0 in firstLayer.
	 */
	private boolean firstLayerEnabled = false;
	private ILayer firstLayer;
	private String iniPathName;
	private MapControl mapControl;
	/**
	 * The value ShapefileLayer.init() returns during loadFromFile; every shapefile layer built
	 * afterwards is passed this value.
	 */
	private int id;


	/**
	 * The raw first line of the last loaded map file, kept unparsed.
	 */
	public String data;

	// 不带数据提供者!!
	public Map(String name, ILayer[] layers, float mapScale, int distanceUnits, int mapUnits) {
		// Keeps the caller's array itself rather than a copy. featureSelection starts null here
		// and in the no-argument constructor, so clearSelection needs setFeatureSelection to be
		// called first.
		this.name = name;

		this.layers = layers;

		this.mapScale = mapScale;

		this.distanceUnits = distanceUnits;

		this.mapUnits = mapUnits;

	}

	public Map() {

	}

	@Override
	public int getID() {
		return id;
	}

	@Override
	public float[] getZooms() {
		return null;
	}

	@Override
	public float getEagleZoom() {
		return eagleZoom;
	}

	@Override
	public float getEagleSizeGene() {
		return eagleSizeGene;
	}

	@Override
	public int getDicSizePerFile() {
		return dicSizePerFile;
	}

	@Override
	public void init(IEnvelope fullExtent) {
		// Stores a clone, so later changes the caller makes to its envelope do not reach this map.
		// The argument must implement IClone or the cast fails.
		this.fullExtent = (IEnvelope) ((IClone) fullExtent).Clone();
	}

	@Override
	public int getDicIndSizePerFile() {
		return dicIndSizePerFile;
	}

	@Override
	public final float getDefaultZoom() {
		return defaultZoom;
	}

	@Override
	public final IEnvelope getFullExtent() {
		// With no layer array there is no extent. Otherwise the stored envelope is widened by each
		// shapefile, fixed shapefile and raster layer. The result is null as soon as an
		// OpenSourceMapLayer is met, and also when the array is empty.
		if (this.layers == null) {
			return null;
		}
		if (this.fullExtent == null) {
			// When neither init nor a grid header supplied an extent, the envelope is seeded with
			// ±Double.MAX_VALUE bounds before the unions below.
			this.fullExtent = Envelope.createEnvelope(Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE);
		}

		ILayer layer;
		int length;
		if ((length = this.layers.length) > 0) {
			for (int i = 0; i < length; i++) {
				// Layers of any other type, including null slots left by clearLayers, add nothing
				// to the extent.
				if ((layer = this.layers[i]) instanceof OpenSourceMapLayer) {
					return null;
				} else if (layer instanceof ShapefileLayer) {
					fullExtent.union(((ShapefileLayer) layer).getFullExtent());
				} else if (layer instanceof FixedShapefileLayer) {
					fullExtent.union(((FixedShapefileLayer) layer).getFullExtent());
				} else if (layer instanceof RasterLayer) {
					fullExtent.union(((RasterLayer) layer).getFullExtent());
				}
			}

			// Returns a clone so callers cannot alter the accumulated extent. The cast assumes the
			// stored envelope is an Envelope.
			return (IEnvelope) ((Envelope) (this.fullExtent)).Clone();
		}
		return null;
	}

	@Override
	public final void addLayer(ILayer layer) {
		if (layer == null) {
			return;
		}

		int numLayers;
		// Works when layers is null because getLayerCount then gives 0. For example, three layers
		// become a new array of four, with the new layer at index 3, the end of the order.
		ILayer[] tmpLayers = new ILayer[(numLayers = getLayerCount()) + 1];

		int i = 0;
		for (; i < numLayers; i++) {
			tmpLayers[i] = this.layers[i];
		}
		tmpLayers[i] = layer;

		this.layers = null;
		this.layers = tmpLayers;
	}

	@Override
	public final void addLayers(ILayer[] layers) {
		if (this.layers == null) {
			// With no layers yet, the caller's array is adopted as is and not copied. Otherwise
			// the new layers are appended after the existing ones in a fresh array.
			this.layers = layers;
		} else {
			ILayer[] tmpLayers = new ILayer[this.layers.length + layers.length];
			System.arraycopy(this.layers, 0, tmpLayers, 0, this.layers.length);
			System.arraycopy(layers, 0, tmpLayers, this.layers.length, layers.length);

			this.layers = null;
			this.layers = tmpLayers;
		}
	}

	@Override
	public final void clearLayers() {
		if (this.layers == null) {
			return;
		}

		// Only empties the slots: the array keeps its length, so getLayerCount still reports the
		// old count and getLayer(int) returns null for each index.
		int size = this.layers.length;
		for (int i = 0; i < size; i++) {
			if (this.layers[i] != null) {
				this.layers[i] = null;
			}
		}
	}

	@Override
	public int getLabelColor() {
		return this.labelColor;
	}

	@Override
	public final void clearSelection() {

		// Calls removeAll without a null check, so a selection set must already be in place.
		this.featureSelection.removeAll();

	}

	/**
	 * @param layer
	 *            delete the input layer from this map;
	 */
	@Override
	public final void deleteLayer(ILayer layer) {
		if (getLayerCount() == 0) {
			return;
		}

		// Vector.remove drops only the first element equal to the argument. If the layer is not
		// present, the array is left untouched; otherwise it is rebuilt one slot shorter with the
		// order of the rest kept.
		Vector vector = new Vector();
		for (int i = 0; i < layers.length; i++) {
			vector.addElement(layers[i]);
		}

		if (vector.remove(layer)) {
			layers = null;
			layers = new ILayer[vector.size()];
			vector.copyInto(layers);
		}
	}

	@Override
	public final int getDistanceUnits() {
		return distanceUnits;
	}

	/**
	 * 
	 * @return feature selection set of this map;
	 */
	@Override
	public final ISet getFeatureSelection() {
		return featureSelection;
	}

	@Override
	public final ILayer getLayer(int index) {
		// No bounds or null check. An index outside the array throws
		// ArrayIndexOutOfBoundsException, and a null array throws NullPointerException.
		return layers[index];
	}

	@Override
	public final ILayer getLayer(String name) {
		if (this.layers == null) {
			return null;
		}
		// Returns the first layer whose name matches without regard to case. Null slots and
		// unnamed layers are skipped, and a null argument never matches.
		int size = this.layers.length;
		for (int i = 0; i < size; i++) {

			if (this.layers[i] != null) {
				if ((this.layers[i].getName() != null) && (this.layers[i].getName().equalsIgnoreCase(name)))
					return this.layers[i];
			}
		}
		return null;
	}

	/**
	 * 
	 * @return count of layers of this map;
	 */
	@Override
	public final int getLayerCount() {
		if (this.layers == null) {
			return 0;
		}

		return layers.length;
	}

	/**
	 * 
	 * @return array of layers of this map;
	 */
	@Override
	public final ILayer[] getLayers() {
		// Returns the live internal array, so writes into it change the map directly.
		return layers;
	}

	@Override
	public final float getMapScale() {
		return mapScale;
	}

	@Override
	public final int getMapUnits() {
		return mapUnits;
	}

	@Override
	public final String getName() {
		return name;
	}

	/**
	 * 
	 * @param layer
	 * @param index
	 *            using this function, you can move a existing layer to a new
	 *            index;
	 */
	@Override
	public final void moveLayer(ILayer layer, int index) {
		if (layers == null)
			return;

		// The layer is found by reference identity, not equals. An absent layer, or a move to its
		// own index, leaves the order unchanged.
		int oldIndex = -1;
		int length = layers.length;
		for (int i = 0; i < layers.length; i++) {
			if (layers[i] == layer) {
				oldIndex = i;
				break;
			}
		}
		if (oldIndex == -1 || oldIndex == index)
			return;

		ILayer[] tmpLayers = new ILayer[length];

		// Moving toward the front shifts the layers between the two positions back by one.
		// Example: [A,B,C,D] with D moved to index 1 copies A, places D at 1, then copies B and C
		// into slots 2 and 3, giving [A,D,B,C].
		if (oldIndex > index) {
			int i = 0;
			for (; i < index; i++) {
				tmpLayers[i] = layers[i];
			}
			tmpLayers[i++] = layers[oldIndex];
			for (; i < oldIndex + 1; i++) {
				tmpLayers[i] = layers[i - 1];
			}
			for (; i < length; i++) {
				tmpLayers[i] = layers[i];
			}
		} else {
			// Moving toward the back shifts the layers between the two positions forward by one.
			// Example: [A,B,C,D] with A moved to index 2 copies B and C into slots 0 and 1 and
			// places A at 2, giving [B,C,A,D].
			int i = 0;
			for (; i < oldIndex; i++) {
				tmpLayers[i] = layers[i];
			}
			for (; i < index; i++) {
				tmpLayers[i] = layers[i + 1];
			}
			tmpLayers[i++] = layers[oldIndex];
			for (; i < length; i++) {
				tmpLayers[i] = layers[i];
			}
		}

		// Copies back into the existing array rather than replacing it, so an array obtained
		// earlier from getLayers sees the new order.
		for (int i = 0; i < length; i++) {
			layers[i] = tmpLayers[i];
		}
	}

	@Override
	public final void setDistanceUnits(int units) {
		distanceUnits = units;
	}

	@Override
	public final void setFeatureSelection(ISet featureSelection) {
		// The previous set is emptied before it is replaced. Passing the set that is already held
		// therefore clears it.
		if (this.featureSelection != null) {
			this.featureSelection.removeAll();
			this.featureSelection = null;
		}
		this.featureSelection = featureSelection;
	}

	@Override
	public final void setMapScale(float scale) {
		mapScale = scale;
	}

	@Override
	public final void setMapUnits(int units) {
		mapUnits = units;
	}

	@Override
	public final void setName(String name) {
		this.name = name;
	}

	@Override
	public byte getStartZoomIndex() {
		return 0;
	}

	@Override
	public final IEnvelope load(String fileName) {
		iniPathName = fileName;
		// Remembers the path for getIniPathName before parsing. A null result means the file was
		// missing, the grid data provider failed to initialise, or parsing threw.
		return loadFromFile(fileName, 0);
	}

	public ILayer getFirstLayer() {
		return firstLayer;
	}

	public String getIniPathName() {
		return iniPathName;
	}

	// mode == 1: remember the first loaded layer (see getFirstLayer)
	@Override
	public final IEnvelope load(String fileName, int mode) {
		iniPathName = fileName;
		// mode only switches on first-layer tracking; loadFromFile is always given 0 either way.
		if (mode == 1)
			firstLayerEnabled = true;
		return loadFromFile(fileName, 0);
	}

	private ISymbol parseSymbol(BufferedReader mapFileReader, String mapPath) {
		ISymbol symbol = null;
		int symbolType;

		// The header line picks the symbol kind. Any header not listed here, already consumed by
		// this read, is treated as a plain fill symbol.
		String line = mapFileReader.readLine();
		if (line.equalsIgnoreCase("[MarkerSymbol]"))
			symbolType = 1;
		else if (line.equalsIgnoreCase("[LineSymbol]"))
			symbolType = 2;
		else if (line.equalsIgnoreCase("[SimpleLineSymbol]"))
			symbolType = 3;
		else if (line.equalsIgnoreCase("[PictureMarkerSymbol]"))
			symbolType = 4;
		else if (line.equalsIgnoreCase("[SVGMarkerSymbol]"))
			symbolType = 5;
		else if (line.equalsIgnoreCase("[SVGLineSymbol]"))
			symbolType = 6;
		else if (line.equalsIgnoreCase("[SVGFillSymbol]"))
			symbolType = 7;
		else if (line.equalsIgnoreCase("[MultiLayerSymbol]"))
			symbolType = 8;
		else if (line.equalsIgnoreCase("[MarkerLineSymbol]"))
			symbolType = 9;
		else
			symbolType = 0;// default:fill symbol;

		switch (symbolType) {
		case 1:// marker symbol:
			{

				line = mapFileReader.readLine();
				// Every value in a symbol block is the text after the first '=' on its line. The
				// key before it is not checked, so lines must appear in exactly the order read
				// here.
				float width = Float.parseFloat(line.substring(line.indexOf('=') + 1, line.length()));

				line = mapFileReader.readLine();
				float height = Float.parseFloat(line.substring(line.indexOf('=') + 1, line.length()));

				line = mapFileReader.readLine();
				int alpha = 255;
				int underlineIndex;
				// A color line has the form key=R,G,B or key_A=R,G,B, where A is the alpha and
				// defaults to 255. The text is split at its first and last comma, so it needs
				// exactly three parts. Example: "Color_128=255,0,0" packs to 0x80FF0000.
				if ((underlineIndex = line.indexOf('_')) != -1) {
					alpha = Integer.parseInt(line.substring(underlineIndex + 1, line.indexOf('=')));
				}

				String colorStr = line.substring(line.indexOf('=') + 1, line.length());
				int r = colorStr.indexOf(',');
				int g = colorStr.lastIndexOf(',');
				int red = Integer.parseInt(colorStr.substring(0, r));
				int green = Integer.parseInt(colorStr.substring(r + 1, g));
				int blue = Integer.parseInt(colorStr.substring(g + 1, colorStr.length()));

				line = mapFileReader.readLine();// xOffset
				float xOffset = Float.parseFloat(line.substring(line.indexOf('=') + 1, line.length()));

				line = mapFileReader.readLine();// yOffset
				float yOffset = Float.parseFloat(line.substring(line.indexOf('=') + 1, line.length()));

				symbol = new MarkerSymbol(width, height, 0, xOffset, yOffset);
				((IMarkerSymbol) symbol).setColor((alpha << 24) | (red << 16) | (green << 8) | blue);
			}
			break;
		case 2:// line symbol:
			{

				line = mapFileReader.readLine();
				float width = Float.parseFloat(line.substring(line.indexOf('=') + 1, line.length()));

				line = mapFileReader.readLine();
				int alpha = 255;
				int underlineIndex;
				if ((underlineIndex = line.indexOf('_')) != -1) {
					alpha = Integer.parseInt(line.substring(underlineIndex + 1, line.indexOf('=')));
				}

				String colorStr = line.substring(line.indexOf('=') + 1, line.length());
				int r = colorStr.indexOf(',');
				int g = colorStr.lastIndexOf(',');
				int red = Integer.parseInt(colorStr.substring(0, r));
				int green = Integer.parseInt(colorStr.substring(r + 1, g));
				int blue = Integer.parseInt(colorStr.substring(g + 1, colorStr.length()));

				symbol = new LineSymbol(width, 0);
				((ILineSymbol) symbol).setColor((alpha << 24) | (red << 16) | (green << 8) | blue);
			}
			break;
		case 3:// simple line symbol:
			{

				line = mapFileReader.readLine();
				float width = Float.parseFloat(line.substring(line.indexOf('=') + 1, line.length()));

				line = mapFileReader.readLine();
				int alpha = 255;
				int underlineIndex;
				if ((underlineIndex = line.indexOf('_')) != -1) {
					alpha = Integer.parseInt(line.substring(underlineIndex + 1, line.indexOf('=')));
				}

				String colorStr = line.substring(line.indexOf('=') + 1, line.length());
				int r = colorStr.indexOf(',');
				int g = colorStr.lastIndexOf(',');
				int red = Integer.parseInt(colorStr.substring(0, r));
				int green = Integer.parseInt(colorStr.substring(r + 1, g));
				int blue = Integer.parseInt(colorStr.substring(g + 1, colorStr.length()));

				line = mapFileReader.readLine();
				String strStyle = line.substring(line.indexOf('=') + 1, line.length());

				int style = 0;
				if (strStyle.equalsIgnoreCase("Road"))
					style = 0;
				else if (strStyle.equalsIgnoreCase("Railway"))
					style = 1;
				else if (strStyle.equalsIgnoreCase("DashDot"))
					style = 2;
				else if (strStyle.equalsIgnoreCase("Dash"))
					style = 3;
				else if (strStyle.equalsIgnoreCase("CarStorageBracket"))
					style = 4;
				else if (strStyle.equalsIgnoreCase("TrafficBarrier"))
					style = 5;
				else if (strStyle.equalsIgnoreCase("FloodControlWall"))
					style = 6;
				else {
					// Reads one more line, the second color, before returning null, so the reader
					// stays aligned with the next block. A multi-layer parent then receives the
					// null as one of its layers.
					System.out.println("不支持的SimpleLineStyle");
					mapFileReader.readLine();
					return null;
				}

				symbol = new SimpleLineSymbol(width, 0, (byte) style, 0);
				((ILineSymbol) symbol).setColor((alpha << 24) | (red << 16) | (green << 8) | blue);

				// The second color line is handed to setColor2 after the main color has been
				// applied.
				line = mapFileReader.readLine();
				alpha = 255;
				if ((underlineIndex = line.indexOf('_')) != -1) {
					alpha = Integer.parseInt(line.substring(underlineIndex + 1, line.indexOf('=')));
				}

				colorStr = line.substring(line.indexOf('=') + 1, line.length());
				r = colorStr.indexOf(',');
				g = colorStr.lastIndexOf(',');
				red = Integer.parseInt(colorStr.substring(0, r));
				green = Integer.parseInt(colorStr.substring(r + 1, g));
				blue = Integer.parseInt(colorStr.substring(g + 1, colorStr.length()));

				((ISimpleLineSymbol) symbol).setColor2((alpha << 24) | (red << 16) | (green << 8) | blue);
			}
			break;
		case 4:// picture marker symbol:
			{

				line = mapFileReader.readLine();
				float width = Float.parseFloat(line.substring(line.indexOf('=') + 1, line.length()));

				line = mapFileReader.readLine();
				float height = Float.parseFloat(line.substring(line.indexOf('=') + 1, line.length()));

				line = mapFileReader.readLine();
				int alpha = 255;
				int underlineIndex;
				if ((underlineIndex = line.indexOf('_')) != -1) {
					alpha = Integer.parseInt(line.substring(underlineIndex + 1, line.indexOf('=')));
				}

				String colorStr = line.substring(line.indexOf('=') + 1, line.length());
				int r = colorStr.indexOf(',');
				int g = colorStr.lastIndexOf(',');
				int red = Integer.parseInt(colorStr.substring(0, r));
				int green = Integer.parseInt(colorStr.substring(r + 1, g));
				int blue = Integer.parseInt(colorStr.substring(g + 1, colorStr.length()));

				line = mapFileReader.readLine();// xoffset:
				float xOffset = Float.parseFloat(line.substring(line.indexOf('=') + 1, line.length()));

				line = mapFileReader.readLine();// yoffset:
				float yOffset = Float.parseFloat(line.substring(line.indexOf('=') + 1, line.length()));

				line = mapFileReader.readLine();// bitmap
				String fileName = line.substring(line.indexOf('=') + 1, line.length());
				// Bitmap names are resolved in the lib folder beside the map file. For example,
				// mapPath "/data/maps/city/" and "pin.png" give "/data/maps/city/lib/pin.png".
				fileName = String.format("%slib/%s", mapPath, fileName);

				symbol = new PictureMarkerSymbol(width, height, 0, xOffset, yOffset, new Image(fileName, -1));
				((IMarkerSymbol) symbol).setColor(red, green, blue);
			}
			break;
		case 5:// svg marker symbol:
			{

				line = mapFileReader.readLine();
				float width = Float.parseFloat(line.substring(line.indexOf('=') + 1, line.length()));

				line = mapFileReader.readLine();
				float height = Float.parseFloat(line.substring(line.indexOf('=') + 1, line.length()));

				line = mapFileReader.readLine();
				float angle = Float.parseFloat(line.substring(line.indexOf('=') + 1, line.length()));

				line = mapFileReader.readLine();
				float xOffset = Float.parseFloat(line.substring(line.indexOf('=') + 1, line.length()));

				line = mapFileReader.readLine();
				float yOffset = Float.parseFloat(line.substring(line.indexOf('=') + 1, line.length()));

				line = mapFileReader.readLine();
				int alpha = 255;
				int underlineIndex;
				if ((underlineIndex = line.indexOf('_')) != -1) {
					alpha = Integer.parseInt(line.substring(underlineIndex + 1, line.indexOf('=')));
				}

				String colorStr = line.substring(line.indexOf('=') + 1, line.length());
				int r = colorStr.indexOf(',');
				int g = colorStr.lastIndexOf(',');
				int red = Integer.parseInt(colorStr.substring(0, r));
				int green = Integer.parseInt(colorStr.substring(r + 1, g));
				int blue = Integer.parseInt(colorStr.substring(g + 1, colorStr.length()));
				int color1 = (alpha << 24) | (red << 16) | (green << 8) | blue;

				line = mapFileReader.readLine();
				alpha = 255;
				if ((underlineIndex = line.indexOf('_')) != -1) {
					alpha = Integer.parseInt(line.substring(underlineIndex + 1, line.indexOf('=')));
				}

				colorStr = line.substring(line.indexOf('=') + 1, line.length());
				r = colorStr.indexOf(',');
				g = colorStr.lastIndexOf(',');
				red = Integer.parseInt(colorStr.substring(0, r));
				green = Integer.parseInt(colorStr.substring(r + 1, g));
				blue = Integer.parseInt(colorStr.substring(g + 1, colorStr.length()));
				int color2 = (alpha << 24) | (red << 16) | (green << 8) | blue;

				line = mapFileReader.readLine();
				String strFile = line.substring(line.indexOf('=') + 1, line.length());

				// Both offsets are applied after creation because createFromLib takes size, angle
				// and colors but no offsets.
				SVGMarkerSymbol tmpSymbol = SVGMarkerSymbol.createFromLib(strFile, width, height, angle, color1, color2);
				tmpSymbol.setXOffset(xOffset);
				tmpSymbol.setYOffset(yOffset);
				symbol = tmpSymbol;
			}
			break;
		case 6:// svg line symbol:
			{

				line = mapFileReader.readLine();
				int alpha = 255;
				int underlineIndex;
				if ((underlineIndex = line.indexOf('_')) != -1) {
					alpha = Integer.parseInt(line.substring(underlineIndex + 1, line.indexOf('=')));
				}

				String colorStr = line.substring(line.indexOf('=') + 1, line.length());
				int r = colorStr.indexOf(',');
				int g = colorStr.lastIndexOf(',');
				int red = Integer.parseInt(colorStr.substring(0, r));
				int green = Integer.parseInt(colorStr.substring(r + 1, g));
				int blue = Integer.parseInt(colorStr.substring(g + 1, colorStr.length()));
				int color1 = (alpha << 24) | (red << 16) | (green << 8) | blue;

				line = mapFileReader.readLine();
				alpha = 255;
				if ((underlineIndex = line.indexOf('_')) != -1) {
					alpha = Integer.parseInt(line.substring(underlineIndex + 1, line.indexOf('=')));
				}

				colorStr = line.substring(line.indexOf('=') + 1, line.length());
				r = colorStr.indexOf(',');
				g = colorStr.lastIndexOf(',');
				red = Integer.parseInt(colorStr.substring(0, r));
				green = Integer.parseInt(colorStr.substring(r + 1, g));
				blue = Integer.parseInt(colorStr.substring(g + 1, colorStr.length()));
				int color2 = (alpha << 24) | (red << 16) | (green << 8) | blue;

				line = mapFileReader.readLine();
				String strFile = line.substring(line.indexOf('=') + 1, line.length());

				symbol = SVGLineSymbol.createFromLib(strFile, color1, color2);
			}
			break;
		case 7:// svg fill symbol:
			{

				line = mapFileReader.readLine();
				float width = Float.parseFloat(line.substring(line.indexOf('=') + 1, line.length()));

				line = mapFileReader.readLine();
				float height = Float.parseFloat(line.substring(line.indexOf('=') + 1, line.length()));

				line = mapFileReader.readLine();
				float angle = Float.parseFloat(line.substring(line.indexOf('=') + 1, line.length()));

				line = mapFileReader.readLine();
				int alpha = 255;
				int underlineIndex;
				if ((underlineIndex = line.indexOf('_')) != -1) {
					alpha = Integer.parseInt(line.substring(underlineIndex + 1, line.indexOf('=')));
				}

				String colorStr = line.substring(line.indexOf('=') + 1, line.length());
				int r = colorStr.indexOf(',');
				int g = colorStr.lastIndexOf(',');
				int red = Integer.parseInt(colorStr.substring(0, r));
				int green = Integer.parseInt(colorStr.substring(r + 1, g));
				int blue = Integer.parseInt(colorStr.substring(g + 1, colorStr.length()));
				int color1 = (alpha << 24) | (red << 16) | (green << 8) | blue;

				line = mapFileReader.readLine();
				alpha = 255;
				if ((underlineIndex = line.indexOf('_')) != -1) {
					alpha = Integer.parseInt(line.substring(underlineIndex + 1, line.indexOf('=')));
				}

				colorStr = line.substring(line.indexOf('=') + 1, line.length());
				r = colorStr.indexOf(',');
				g = colorStr.lastIndexOf(',');
				red = Integer.parseInt(colorStr.substring(0, r));
				green = Integer.parseInt(colorStr.substring(r + 1, g));
				blue = Integer.parseInt(colorStr.substring(g + 1, colorStr.length()));
				int color2 = (alpha << 24) | (red << 16) | (green << 8) | blue;

				line = mapFileReader.readLine();
				// The outline width and color are read between the second fill color and the file
				// name, and they build the LineSymbol passed as the outline.
				float linewidth = Float.parseFloat(line.substring(line.indexOf('=') + 1, line.length()));

				line = mapFileReader.readLine();
				alpha = 255;
				if ((underlineIndex = line.indexOf('_')) != -1) {
					alpha = Integer.parseInt(line.substring(underlineIndex + 1, line.indexOf('=')));
				}

				colorStr = line.substring(line.indexOf('=') + 1, line.length());
				r = colorStr.indexOf(',');
				g = colorStr.lastIndexOf(',');
				red = Integer.parseInt(colorStr.substring(0, r));
				green = Integer.parseInt(colorStr.substring(r + 1, g));
				blue = Integer.parseInt(colorStr.substring(g + 1, colorStr.length()));
				int linecolor = (alpha << 24) | (red << 16) | (green << 8) | blue;

				line = mapFileReader.readLine();
				String strFile = line.substring(line.indexOf('=') + 1, line.length());

				symbol = SVGFillSymbol.createFromLib(strFile, width, height, angle, color1, color2, new LineSymbol(linewidth, linecolor));
			}
			break;
		case 8:// MultiLayerSymbol
			{
				line = mapFileReader.readLine();
				// The count gives how many complete nested symbol blocks follow. Each recursive
				// call consumes its own header line and fields.
				int symbolCount = Integer.parseInt(line.substring(line.indexOf('=') + 1, line.length()));

				MultiLayerSymbol leafSymbol = new MultiLayerSymbol();
				ISymbol symbolLayer;
				for (int i = 0; i < symbolCount; i++) {
					symbolLayer = parseSymbol(mapFileReader, mapPath);
					leafSymbol.addLayer(symbolLayer);
				}

				symbol = leafSymbol;
			}
			break;
		case 9:// MarkerLineSymbol
			{
				line = mapFileReader.readLine();
				float gap = Float.parseFloat(line.substring(line.indexOf('=') + 1, line.length()));

				line = mapFileReader.readLine();
				float xOffset = Float.parseFloat(line.substring(line.indexOf('=') + 1, line.length()));

				line = mapFileReader.readLine();
				// Boolean.parseBoolean yields true only for "true" in any case; any other text,
				// such as "1", means false.
				boolean isReversed = Boolean.parseBoolean(line.substring(line.indexOf('=') + 1, line.length()));

				// Exactly one nested symbol block follows the three settings, and it becomes the
				// marker repeated along the line.
				ISymbol leafsymbol = parseSymbol(mapFileReader, mapPath);
				symbol = new MarkerLineSymbol(leafsymbol, gap, xOffset, isReversed);
			}
			break;
		case 0:// fill symbol:
			{

				line = mapFileReader.readLine();
				int alpha = 255;
				int underlineIndex;
				if ((underlineIndex = line.indexOf('_')) != -1) {
					alpha = Integer.parseInt(line.substring(underlineIndex + 1, line.indexOf('=')));
				}

				String colorStr = line.substring(line.indexOf('=') + 1, line.length());
				int r = colorStr.indexOf(',');
				int g = colorStr.lastIndexOf(',');
				int red = Integer.parseInt(colorStr.substring(0, r));
				int green = Integer.parseInt(colorStr.substring(r + 1, g));
				int blue = Integer.parseInt(colorStr.substring(g + 1, colorStr.length()));

				line = mapFileReader.readLine();
				float outerlineWidth = Float.parseFloat(line.substring(line.indexOf('=') + 1, line.length()));

				// The outline is created with color 0 and recolored a few lines below from the
				// last line of the block.
				symbol = new FillSymbol(0, new LineSymbol(outerlineWidth, 0));
				((IFillSymbol) symbol).setColor((alpha << 24) | (red << 16) | (green << 8) | blue);

				line = mapFileReader.readLine();
				alpha = 255;
				if ((underlineIndex = line.indexOf('_')) != -1) {
					alpha = Integer.parseInt(line.substring(underlineIndex + 1, line.indexOf('=')));
				}

				colorStr = line.substring(line.indexOf('=') + 1, line.length());
				r = colorStr.indexOf(',');
				g = colorStr.lastIndexOf(',');
				red = Integer.parseInt(colorStr.substring(0, r));
				green = Integer.parseInt(colorStr.substring(r + 1, g));
				blue = Integer.parseInt(colorStr.substring(g + 1, colorStr.length()));

				((IFillSymbol) symbol).getOutline().setColor((alpha << 24) | (red << 16) | (green << 8) | blue);
			}
			break;
		}

		return symbol;
	}

	private final IEnvelope loadFromFile(String fileName, int mode) {
		FileInputStream fis = null;
		try {
			File mapFile;

			// A missing file returns null before any state changes. Once parsing begins, fields
			// are updated as they are read, so a failure partway leaves earlier changes in place.
			if (!(mapFile = new File(fileName)).exists())
				return null;

			// The directory of the map file, with its trailing slash; relative paths below are
			// joined to it. A name with no '/' gives an empty prefix.
			String path = fileName.substring(0, fileName.lastIndexOf('/') + 1);

			fis = new FileInputStream(mapFile);
			InputStreamReader isr = new InputStreamReader(fis);
			// The file length is passed as the reader's buffer size.
			BufferedReader mapFileReader = new BufferedReader(isr, (int)mapFile.length());

			data = mapFileReader.readLine();
			String line = mapFileReader.readLine();// label color
			String colorStr = line.substring(line.indexOf('=') + 1, line.length());
			int r = colorStr.indexOf(',');
			int g = colorStr.lastIndexOf(',');
			int red = Integer.parseInt(colorStr.substring(0, r));
			int green = Integer.parseInt(colorStr.substring(r + 1, g));
			int blue = Integer.parseInt(colorStr.substring(g + 1, colorStr.length()));
			// Only R, G and B are read for the label color, so it is stored opaque.
			labelColor = Color.rgb(red, green, blue);

			String strValue;
			int dataSourceCount;
			int labelCount;
			line = mapFileReader.readLine();// eagle zoom
			// The third line chooses the format. An eagleZoom line starts the grid-index header;
			// any other line is read as a label style count.
			if (line.startsWith("eagleZoom=")) {
				line = line.substring(line.lastIndexOf('=') + 1, line.length());
				eagleZoom = Float.parseFloat(line);

				line = mapFileReader.readLine();// eagle size gene
				line = line.substring(line.lastIndexOf('=') + 1, line.length());
				eagleSizeGene = Float.parseFloat(line);

				line = mapFileReader.readLine();// default zoom
				line = line.substring(line.lastIndexOf('=') + 1, line.length());
				defaultZoom = Float.parseFloat(line);

				line = mapFileReader.readLine();// data source count
				line = line.substring(line.lastIndexOf('=') + 1, line.length());
				dataSourceCount = Integer.parseInt(line);

				line = mapFileReader.readLine();// dictionary size per file
				line = line.substring(line.lastIndexOf('=') + 1, line.length());
				dicSizePerFile = Integer.parseInt(line);

				line = mapFileReader.readLine();// dictionary index size per file
				line = line.substring(line.lastIndexOf('=') + 1, line.length());
				dicIndSizePerFile = Integer.parseInt(line);

				// Configures the shared provider object. The data source path is relative to the
				// map folder, and dataSourceCount is passed along with it.
				IDataProvider provider = DataProvider.getDataProvider();
				line = mapFileReader.readLine();// data source
				strValue = line.substring(line.indexOf('=') + 1, line.length());
				provider.setDataSource(path + strValue, dataSourceCount);

				line = mapFileReader.readLine();// grid index count
				line = line.substring(line.lastIndexOf('=') + 1, line.length());
				int gridIndexCount = Integer.parseInt(line);

				float[] minScales = new float[gridIndexCount];
				float[] maxScales = new float[gridIndexCount];
				String[] dataFiles = new String[gridIndexCount];
				// Each grid index line holds min;max;file after its '=', split at the first and
				// last semicolon. Example: "1000;50000;grid0.idx" gives min 1000, max 50000 and
				// path + "grid0.idx".
				for (int i = 0; i < gridIndexCount; i++) {
					line = mapFileReader.readLine();// grid index data
					strValue = line.substring(line.indexOf('=') + 1, line.length());
					int rMin = strValue.indexOf(';');
					int rMax = strValue.lastIndexOf(';');
					minScales[i] = Float.parseFloat(strValue.substring(0, rMin));
					maxScales[i] = Float.parseFloat(strValue.substring(rMin + 1, rMax));
					dataFiles[i] = path + strValue.substring(rMax + 1, strValue.length());
				}
				provider.setGridIndexs(dataFiles, minScales, maxScales);

				// The provider is initialised only when at least one grid index was listed, and a
				// failed init aborts the load. The header name stored here is replaced by the
				// folder name further down.
				if (gridIndexCount > 0) {
					if (!provider.init()) {
						return null;
					}
					DataProvider.FileHeader fh = provider.getFileHeader();
					this.fullExtent = fh.fullExtent;
					this.name = fh.mapName;
					this.distanceUnits = fh.distanceUnit;
				}
				id = ShapefileLayer.init();
			} else {
				// This format uses a fixed main.map data source in the map folder. Its count line
				// is the label style count.
				IDataProvider provider = DataProvider.getDataProvider();
				provider.setDataSource(path + "main.map", 1000);
				id = ShapefileLayer.init();
				labelCount = Integer.parseInt(line.substring(line.lastIndexOf('=') + 1, line.length()));
				MapControl mapControl = this.mapControl;
				for (int i = 0; i < labelCount; i++) {
					line = mapFileReader.readLine();// label style
					line = line.substring(line.lastIndexOf('=') + 1, line.length());
					String[] tmpStrings = line.split(",");
					// Each label line holds five comma-separated integers after its '='. The last
					// three are R, G and B, packed with full alpha 0xFF000000. This needs the
					// field set by setMapControl; a null control throws here and the load returns
					// null.
					mapControl.addLabelStyle(Integer.parseInt(tmpStrings[0]), Integer.parseInt(tmpStrings[1]), 0xFF000000 | (Integer.parseInt(tmpStrings[2]) << 16) | (Integer.parseInt(tmpStrings[3]) << 8) | Integer.parseInt(tmpStrings[4]));
				}
			}

			// The map name becomes the last folder of the path. For example, "/data/maps/city/"
			// finds the '/' at index 10 and takes "city".
			int sp = path.lastIndexOf('/', path.length() - 2);
			name = path.substring(sp + 1, path.length() - 1);

			// A local envelope that shadows the field. It is only returned, so this.fullExtent
			// keeps whatever the grid header or init gave it. Values are parsed as float, so
			// coordinates keep float precision.
			IEnvelope fullExtent = new Envelope();
			line = mapFileReader.readLine();// full extent:
			strValue = line.substring(line.indexOf('=') + 1, line.length());
			fullExtent.setXMin(Float.parseFloat(strValue));

			line = mapFileReader.readLine();// full extent:
			strValue = line.substring(line.indexOf('=') + 1, line.length());
			fullExtent.setYMin(Float.parseFloat(strValue));

			line = mapFileReader.readLine();// full extent:
			strValue = line.substring(line.indexOf('=') + 1, line.length());
			fullExtent.setXMax(Float.parseFloat(strValue));

			line = mapFileReader.readLine();// full extent:
			strValue = line.substring(line.indexOf('=') + 1, line.length());
			fullExtent.setYMax(Float.parseFloat(strValue));

			line = mapFileReader.readLine();// layer count
			line = line.substring(line.lastIndexOf('=') + 1, line.length());
			int numberLayers = Integer.parseInt(line);

			// The number of slots comes from the file. A block with an unknown header still
			// consumes its lines but leaves its slot null.
			layers = new ILayer[numberLayers];

			for (int i = 0; i < numberLayers; i++) {
				line = mapFileReader.readLine();// [ShapefileLayer],[FixedShapefileLayer],[RasterLayer]等
				// Only raster, shapefile and fixed shapefile headers are recognised; anything else
				// leaves layerType 0. A type-0 block is read without the two scale lines.
				int layerType = 0;
				if (line.startsWith("[RasterLayer]"))
					layerType = 2;
				else if (line.startsWith("[ShapefileLayer]"))
					layerType = 1;
				else if (line.startsWith("[FixedShapefileLayer]"))
					layerType = 3;

				if (layerType == 2) {
					line = mapFileReader.readLine();// layerPath:
					String layerPath = line.substring(line.lastIndexOf('=') + 1, line.length());
					boolean isAbsolutePath = false;
					String rasterPath = layerPath;
					String rasterName = layerPath;

					// A path starting with '/' is absolute, and its last segment becomes the
					// raster name. Otherwise the path is joined to the map folder and used as the
					// name as written. fileName keeps the path as it appears in the file.
					if (layerPath.startsWith("/")) {
						isAbsolutePath = true;
						rasterPath = layerPath;
						int lastPos = layerPath.lastIndexOf("/");
						rasterName = layerPath.substring(lastPos + 1, layerPath.length());
					} else {
						rasterPath = path + layerPath;
						rasterName = layerPath;
					}

					layers[i] = new RasterLayer(rasterPath, rasterName, 100000, 0, true, true, isAbsolutePath);
					((RasterLayer) layers[i]).fileName = layerPath;
					if (i == 0 && firstLayerEnabled) {
						firstLayer = layers[i];
					}
				} else {
					float maxLayerDrawingScale = 0;
					float minLayerDrawingScale = 0;

					if (layerType == 1 || layerType == 3) {
						line = mapFileReader.readLine();// maxLayerDrawingScale:
						strValue = line.substring(line.lastIndexOf('=') + 1, line.length());
						maxLayerDrawingScale = Float.parseFloat(strValue);

						line = mapFileReader.readLine();// minlayerDrawingScale:
						strValue = line.substring(line.lastIndexOf('=') + 1, line.length());
						minLayerDrawingScale = Float.parseFloat(strValue);
					}

					line = mapFileReader.readLine();// isVisible:true:1,false:0
					// Only a final character of '1' means true. For example, "isVisible=1" is
					// true, and "isVisible=0" or "isVisible=true" is false.
					boolean isVisible = (line.charAt(line.length() - 1) == '1') ? true : false;

					line = mapFileReader.readLine();// isSelectable:
					boolean isSelectable = (line.charAt(line.length() - 1) == '1') ? true : false;

					line = mapFileReader.readLine();// layer source:
					String layerPath = line.substring(line.indexOf('=') + 1, line.length());

					// two lines that are not used
					line = mapFileReader.readLine();
					line = mapFileReader.readLine();

					int rendererType = 0;
					FeatureRenderer renderer = null;
					ISymbol symbol = null;

					// renderer type
					line = mapFileReader.readLine(); // render
					// The match is exact and ignores case. Any other line leaves rendererType 0,
					// so no symbol lines are read and the layer gets a null renderer.
					if (line.equalsIgnoreCase("[SimpleRenderer]"))
						rendererType = 1;
					if (line.equalsIgnoreCase("[UniqueValueRenderer]"))
						rendererType = 2;

					switch (rendererType) {
					case 1:// SimpleRenderer
						symbol = parseSymbol(mapFileReader, path);
						renderer = new SimpleRenderer("", "", symbol);
						break;
					case 2:// UniqueValueRenderer
						{

							// The count line may carry a standard zoom between '_' and '=';
							// without one it stays 0. Example: "values_12=3" gives standard zoom
							// 12 and three values.
							float standardZoom = 0;
							line = mapFileReader.readLine();
							int underlineIndex;
							if ((underlineIndex = line.indexOf('_')) != -1) {
								standardZoom = Float.parseFloat(line.substring(underlineIndex + 1, line.indexOf('=')));
							}

							line = line.substring(line.lastIndexOf('=') + 1, line.length());
							int valueCount = Integer.parseInt(line);

							// Same pattern for the field line: an optional angle field index after
							// '_', defaulting to -1, and the value field index after '='.
							line = mapFileReader.readLine();
							int angleFieldIndex = -1;
							if ((underlineIndex = line.indexOf('_')) != -1) {
								angleFieldIndex = Integer.parseInt(line.substring(underlineIndex + 1, line.indexOf('=')));
							}
							line = line.substring(line.lastIndexOf('=') + 1, line.length());
							int fieldIndex = Integer.parseInt(line);

							renderer = new UniqueValueRenderer(null, null);
							((UniqueValueRenderer) renderer).setFieldIndex(fieldIndex);
							((UniqueValueRenderer) renderer).setAngleFieldIndex(angleFieldIndex);

							// Each unique value is a line whose text after the last '=' is the
							// key. A full symbol block follows it, and a repeated key is passed to
							// setSymbol again.
							for (int j = 0; j < valueCount; j++) {
								line = mapFileReader.readLine();// uniqueValue
								line = line.substring(line.lastIndexOf('=') + 1, line.length());

								symbol = parseSymbol(mapFileReader, path);
								((UniqueValueRenderer) renderer).setSymbol(line, symbol);
							}
							((UniqueValueRenderer) renderer).setStandardZoom(standardZoom);
						}
						break;
					}

					// The map id and the slot index, narrowed to short, are given to each
					// shapefile layer. Type 0 builds nothing, so the slot stays null.
					switch (layerType) {
					case 1: // ShapefileLayer
						layers[i] = new ShapefileLayer(this.id, (short) i, layerPath, minLayerDrawingScale, maxLayerDrawingScale, isVisible, isSelectable, renderer);
						break;
					case 3: // FixedShapefileLayer
						layers[i] = new FixedShapefileLayer(this.id, (short) i, layerPath, minLayerDrawingScale, maxLayerDrawingScale, isVisible, isSelectable, renderer);
						break;
					}
					if (i == 0 && firstLayerEnabled) {
						firstLayer = layers[i];
					}
					// The renderer is built before its layer, so the layer reference is attached
					// afterwards. For a type-0 slot the reference passed is null.
					if (renderer instanceof UniqueValueRenderer) {
						((UniqueValueRenderer) renderer).setLayer((IShapefileLayer) layers[i]);
					}
				}
			}

			mapFileReader.close();
			isr.close();
			fis.close();

			// When the centre of the parsed extent lies within ±180 and ±90, both unit fields are
			// set to 1; otherwise they keep their previous values. Example: x 113 to 114 and y 22
			// to 23 give centre 113.5, 22.5, so units become 1.
			double centerX = (fullExtent.getXMin() + fullExtent.getXMax()) / 2;
			double centerY = (fullExtent.getYMin() + fullExtent.getYMax()) / 2;
			// extent centre within longitude/latitude range: use degree units
			if (-180 <= centerX && centerX <= 180 && -90 <= centerY && centerY <= 90) {
				this.distanceUnits = 1;
				this.mapUnits = 1;
			}
			return fullExtent;
		} catch (Exception e) {
			// Any failure, including a malformed number or a missing line, is printed and turned
			// into a null result. Layers already built stay in the array.
			e.printStackTrace();
			return null;
		} finally {
			// Closes the stream when parsing stops on an exception or an early return. On success
			// the stream was already closed above, and the second close is ignored.
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	public void setMapControl(MapControl mapControl) {
		// Needed before loading a label-branch file that lists any styles, since loadFromFile adds
		// them to this control.
		this.mapControl = mapControl;
	}

}
