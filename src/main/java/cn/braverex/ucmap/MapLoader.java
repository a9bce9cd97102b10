/*
 * Reads a map configuration XML file and builds the layers of a MapControl from it. The root
 * element gives the map extent, the layer count, and an optional center and zoom. Each child
 * element describes one layer: its first child's text names the kind, and the child elements after
 * it are read strictly by position, not by name. The loop fills an array of layers, then either
 * adds them all to the map or places them around the layers a local map brought in. Last, the view
 * is zoomed, rotated and centered. Loading first waits for the refresh manager's thread to stop,
 * and it writes static fields that other code can read.
 */
package cn.braverex.ucmap;

import android.os.Environment;
import android.telephony.TelephonyManager;

import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.display.DisplayTransformation;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IClone;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.mapLayer.ILayer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class MapLoader
{
	static native double[] initLayer(MapControl arg0, double arg1, double arg2, double arg3, double arg4, double[] arg5, int arg6, int arg7, int arg8, double arg9, byte arg10, byte[] arg11, String arg12, TelephonyManager arg13, String arg14, String arg15, int arg16);
	
	/**
	 * Set to the given path before parsing starts, so it keeps that path even when parsing then
	 * fails.
	 */
	public static String XMLPathName;
	/**
	 * Read only when the root has a center attribute; zero means no rotation is applied.
	 */
	public static double MapAngle = 0;

	/**
	 * Nothing in this class assigns it, so every layer set up here gets the value 1 as its id
	 * argument.
	 */
	private static int initialLayerId = 1;
	
	/**
	 * Returns false if parsing fails, if maxExtent or numberOfLayers is missing, if the extent
	 * does not have four parts, or if a layer setup or local map load fails. Number parsing and
	 * node access after the parse step are not caught, so their exceptions reach the caller.
	 * dataMapPath, hiddenLayer, zoomRate and offlineMode are used only by OpenSourceMap layers.
	 */
	public static final boolean loadMapXML(final MapControl paramMapControl, String paramString, final String dataMapPath, final int hiddenLayer, final float zoomRate, final boolean offlineMode) {
		try {
			// Polls every 200 ms until the refresh thread stops, so the map is not rebuilt while
			// that thread runs. An interrupt is only printed, and loading then goes on.
			while(paramMapControl.getRefreshManager().isThreadRunning())
				Thread.sleep(200);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		XMLPathName = paramString;
		Document xmlDoc = null;
		
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				// If the parser rejects these features, the exception is swallowed and parsing
				// goes on with the factory's defaults.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// the parser does not support these features; it is used as it is
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			// Any parse or file error returns false before the map control has been changed.
			xmlDoc = builder.parse(new File(paramString));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		Element root = xmlDoc.getDocumentElement();
		if (root != null) {
			Node node = root.getAttributeNode("maxExtent");
			if (node == null)
				return false;
			// Needs exactly four comma-separated numbers: "0,0,100,50" splits into four parts,
			// while "0,0,100" gives three and returns false before initMap is called.
			String[] envelope = node.getNodeValue().split(",");
			if(envelope.length != 4){
				return false;
			}
			IEnvelope maxExtent = Envelope.createEnvelope(Float.parseFloat(envelope[0]), Float.parseFloat(envelope[1]), Float.parseFloat(envelope[2]), Float.parseFloat(envelope[3]));
			// This separate copy is what WMTS and WMSWithCache layers receive, rather than the
			// object handed to initMap.
			IEnvelope fullMapExtent = (IEnvelope)((IClone)maxExtent).Clone();
			paramMapControl.initMap(maxExtent);
			envelope[0] = null;
			envelope[1] = null;
			envelope[2] = null;
			envelope[3] = null;
			
			
			node = root.getAttributeNode("numberOfLayers");
			if (node == null)
				return false;
			// Sets both the array size and the loop count; layer elements beyond this count are
			// never read.
			int numberOfLayers = Integer.parseInt(node.getNodeValue());
			
			Point center = null;			
			node = root.getAttributeNode("center");
			if (node != null) {
				// Only the first two comma-separated values are used, as x then y.
				String[] cen = node.getNodeValue().split(",");
				center = new Point(Float.parseFloat(cen[0]), Float.parseFloat(cen[1]));
				cen[0] = null;
				cen[1] = null;
			}
			// -1 means the root has no zoom attribute; the final positioning step checks for this
			// value.
			float zoom = -1f;
			node = root.getAttributeNode("zoom");
			if (node != null) {
				zoom = Float.parseFloat(node.getNodeValue());
			}
			
			Node layerNode;
			// hasLocalMap is set only by LocalMap entries that decide where the other layers are
			// inserted. loadFrom is the index of that entry, and countOfAdded is the map's layer
			// count right after the local map loads.
			boolean hasLocalMap = false;
			boolean loadedLocalMap = false;
			int loadFrom = 0;
			int countOfAdded = 0;
			ILayer[] layers = new ILayer[numberOfLayers];
			layerNode = GMLReader.DomUtil.firstElement(root);
			boolean visible;
			for (int i = 0; i < numberOfLayers; i++) {
				visible = true;
				node = layerNode.getAttributes().getNamedItem("visible");
				if(node != null) {
					// Any value other than exactly "0" leaves the layer visible.
					visible = !node.getNodeValue().equals("0");
				}
				
				node = layerNode.getAttributes().getNamedItem("cacheName");
				String cacheName =null;
				if(node != null) {
					cacheName = node.getNodeValue();
				}
				
				// child elements of the layer are read one after another
				Node fieldNode = GMLReader.DomUtil.firstElement(layerNode);
				// Compared without regard to case; a kind matching none of the branches leaves
				// layers[i] null.
				String tag = fieldNode.getFirstChild().getNodeValue();
				// Fields in order: layer name, real layer, prefix, namespace, version, envelope,
				// zoom list, then xy levels and tile origin for WMTS only, then cs, styles, rows,
				// cols, and up to two optional elements. Prefix, namespace and version may be
				// empty elements, and then stay null.
				if (tag.equalsIgnoreCase("WMTS") || tag.equalsIgnoreCase("WMSWithCache")) {
					paramMapControl.getMap().setMapUnits(1);
					
					fieldNode = GMLReader.DomUtil.nextElement(fieldNode);
					String layerName = fieldNode.getFirstChild().getNodeValue();
					fieldNode = GMLReader.DomUtil.nextElement(fieldNode);
					String realLayer = fieldNode.getFirstChild().getNodeValue();
					fieldNode = GMLReader.DomUtil.nextElement(fieldNode);
					String prefix = null;
					if(fieldNode.getFirstChild() != null)
						prefix = fieldNode.getFirstChild().getNodeValue();
					fieldNode = GMLReader.DomUtil.nextElement(fieldNode);
					String nameSpace = null;
					if(fieldNode.getFirstChild() != null)
						nameSpace = fieldNode.getFirstChild().getNodeValue();
					fieldNode = GMLReader.DomUtil.nextElement(fieldNode);
					String version = null;
					if(fieldNode.getFirstChild() != null)
						version = fieldNode.getFirstChild().getNodeValue();
					
					fieldNode = GMLReader.DomUtil.nextElement(fieldNode);
					envelope = fieldNode.getFirstChild().getNodeValue().split(",");
					IEnvelope env = Envelope.createEnvelope(Float.parseFloat(envelope[0]), Float.parseFloat(envelope[1]), Float.parseFloat(envelope[2]), Float.parseFloat(envelope[3]));
					envelope[0] = null;
					envelope[1] = null;
					envelope[2] = null;
					envelope[3] = null;
					
					fieldNode = GMLReader.DomUtil.nextElement(fieldNode);
					// A negative entry marks its index and is stored as positive. For "8,4,-2,1"
					// the result is {8,4,2,1} with first2Down 2. If several entries are negative,
					// the last one's index wins.
					String[] zooms = fieldNode.getFirstChild().getNodeValue().split(",");
					float[] newZooms = new float[zooms.length];
					byte first2Down=0;
					for(int index=0; index<newZooms.length; index++) {
						newZooms[index] = Float.parseFloat(zooms[index]);
						if(newZooms[index] < 0) {
							first2Down = (byte)index;
							newZooms[index] *= -1;
						}
						zooms[index] = null;
					}
					// The display transformation gets this copy, while the layer keeps newZooms.
					float[] temp = new float[newZooms.length];
					System.arraycopy(newZooms, 0, temp, 0, newZooms.length);
					float[] oldZooms = paramMapControl.getDisplay().getDisplayTransformation().getZooms();
					// The existing list is replaced only when there is none or the new one is
					// longer. With 5 existing levels, a list of 8 replaces them, but a list of 3
					// leaves them as they are.
					if(oldZooms == null || oldZooms.length < temp.length)
						paramMapControl.getDisplay().getDisplayTransformation().setZooms(temp, first2Down);
					
					String[] xyLevels = null;
					String tileOriginStr = null;
 					if(tag.equalsIgnoreCase("WMTS")) {						
						fieldNode = GMLReader.DomUtil.nextElement(fieldNode);
						xyLevels = fieldNode.getFirstChild().getNodeValue().split(",");
						fieldNode = GMLReader.DomUtil.nextElement(fieldNode);
						tileOriginStr = fieldNode.getFirstChild().getNodeValue();						
					}
 					
					fieldNode = GMLReader.DomUtil.nextElement(fieldNode);
					String cs = fieldNode.getFirstChild().getNodeValue();
					fieldNode = GMLReader.DomUtil.nextElement(fieldNode);
					String styles = fieldNode.getFirstChild().getNodeValue();
					fieldNode = GMLReader.DomUtil.nextElement(fieldNode);
					short rows = Short.parseShort(fieldNode.getFirstChild().getNodeValue());
					fieldNode = GMLReader.DomUtil.nextElement(fieldNode);
					short cols = Short.parseShort(fieldNode.getFirstChild().getNodeValue());

					layers[i] = new WMSLayer(layerName, 0, 100000, true, true);
					WMSLayer wms = (WMSLayer)layers[i];
					wms.setCacheName(cacheName);
					// WMTS layers also get the tile grid fields and the envelope from the file;
					// WMSWithCache layers get neither. A false result ends the whole load, and
					// layers built earlier in this call are not added to the map.
					if(tag.equalsIgnoreCase("WMTS")) {		
						if(wms.configure(initialLayerId, realLayer, fullMapExtent, newZooms, newZooms.length, cs, styles, rows, cols, xyLevels, tileOriginStr,env)==false)
							return false;
					} else {
						if(wms.initWithDefaults(initialLayerId, realLayer, fullMapExtent, newZooms, newZooms.length, cs, styles, rows, cols)==false)
							return false;
					}
					wms.parseServerUrl(prefix);
					wms.setNamespace(nameSpace, version);
					wms.mapControl = paramMapControl;
					
					// Optional trailing elements follow; up to two are read, each found with
					// nextElement.
					fieldNode = GMLReader.DomUtil.nextElement(fieldNode);
					// The first optional element may be transparent, AxisOrderWFS11, IDField or
					// LocalMap. The second may be any of these except transparent. Elements with
					// other names are skipped.
					if(fieldNode != null) {
						String nodeName = fieldNode.getNodeName();
						if(fieldNode.getNodeName().equalsIgnoreCase("transparent")) {
							wms.setTransparent(fieldNode.getFirstChild().getNodeValue().equalsIgnoreCase("true"));
						}
						else if(fieldNode.getNodeName().equalsIgnoreCase("AxisOrderWFS11")) {
							String value = fieldNode.getFirstChild().getNodeValue();
							// The text "latlong" anywhere in the value sets the flag; nothing here
							// ever clears it.
							if(value.indexOf("latlong") != -1)
								wms.lonLatOrder = true;
						} else if(fieldNode.getNodeName().equalsIgnoreCase("IDField")) {
							wms.idField = fieldNode.getFirstChild().getNodeValue();
							wms.resetPending();
						} else if(fieldNode.getNodeName().equalsIgnoreCase("LocalMap")) { 
							String localMapPath = fieldNode.getFirstChild().getNodeValue();
							paramMapControl.getMap().setMapControl(paramMapControl);
							// A local map named inside a web layer entry is loaded with the extra
							// argument 1, unlike a top-level LocalMap entry.
							if(paramMapControl.getMap().load(localMapPath, 1) == null)
								return false;
							
							paramMapControl.getDisplay().setLabelColor(paramMapControl.getMap().getLabelColor());
							
							// The other layers are placed around it as around a top-level LocalMap entry.
							hasLocalMap = loadedLocalMap = true;
							// Records where the local map sits among the entries and how many map
							// layers exist after it loads; both are used when the other layers are
							// inserted.
							loadFrom = i;
							countOfAdded = paramMapControl.getMap().getLayerCount();
						}
						
						fieldNode = GMLReader.DomUtil.nextElement(fieldNode);
						if(fieldNode != null) {
							if(fieldNode.getNodeName().equalsIgnoreCase("AxisOrderWFS11")) {
								String value = fieldNode.getFirstChild().getNodeValue();
								if(value.indexOf("latlong") != -1)
									wms.lonLatOrder = true;
							} else if(fieldNode.getNodeName().equalsIgnoreCase("IDField")) {
								wms.idField = fieldNode.getFirstChild().getNodeValue();
								wms.resetPending();
							} else if(fieldNode.getNodeName().equalsIgnoreCase("LocalMap")) {
								String localMapPath = fieldNode.getFirstChild().getNodeValue();
								paramMapControl.getMap().setMapControl(paramMapControl);
								if(paramMapControl.getMap().load(localMapPath, 1) == null)
									return false;
								
								paramMapControl.getDisplay().setLabelColor(paramMapControl.getMap().getLabelColor());
								
								// The other layers are placed around it as around a top-level LocalMap entry.
								hasLocalMap = loadedLocalMap = true;
								loadFrom = i;
								countOfAdded = paramMapControl.getMap().getLayerCount();
							}
						}
					}
				} else if(tag.equalsIgnoreCase("LocalMap")){
					fieldNode = GMLReader.DomUtil.nextElement(fieldNode);
					String mapName = fieldNode.getFirstChild().getNodeValue();
					// The token is replaced with the external storage path, so
					// "[sdcard0]/maps/a.map" becomes that directory followed by "/maps/a.map".
					if(mapName.indexOf("[sdcard0]") != -1) {
						mapName = mapName.replace("[sdcard0]", Environment.getExternalStorageDirectory().getPath());
					}
					paramMapControl.getMap().setMapControl(paramMapControl);
					if(paramMapControl.getMap().load(mapName) == null)
						return false;
					
					paramMapControl.getDisplay().setLabelColor(paramMapControl.getMap().getLabelColor());
					hasLocalMap = loadedLocalMap = true;
					loadFrom = i;
					countOfAdded = paramMapControl.getMap().getLayerCount();
				} else if(tag.equalsIgnoreCase("WMSWithDynamicIP")) {
					// Stays empty if the request fails for any reason; the error is printed and
					// loading goes on, with "[IP]" simply removed from the strings below.
					String ip = "";
					try {
						URL url = new URL("http://registry.example/register.html");
						HttpURLConnection.setFollowRedirects(true);
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						conn.setRequestMethod("GET");
						conn.setUseCaches(false);
						conn.addRequestProperty("Accept", "*/*");
						conn.addRequestProperty("User-Agent","Mozilla/4.0 (compatible; MSIE)");
						conn.connect();
						int response = conn.getResponseCode();
						if(response == HttpURLConnection.HTTP_OK){
							InputStream input = conn.getInputStream();
							try {
								int length = conn.getContentLength();
								// A missing or unknown length, such as -1, ends the whole load
								// with false rather than falling back to an empty ip.
								if(length <= 0) {
									return false;
								}
								byte[] buffer = new byte[length];
								int offset = 0;
								// Reads until exactly length bytes have arrived. A body that ends
								// early throws, the catch below handles it, and ip stays empty
								// because it is assigned only after this loop.
								while(offset < length) {
									int count = input.read(buffer, offset, length - offset);
									if(count < 0)
										throw new IOException("Response body ended early");
									offset += count;
								}
								// Decoded with the platform default charset; the whole body,
								// including any trailing whitespace, becomes the replacement text.
								ip = new String(buffer);
							} finally {
								input.close();
								conn.disconnect();
							}
						} else {
							throw new IOException("Response code not ok");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					fieldNode = GMLReader.DomUtil.nextElement(fieldNode);
					String layerName = fieldNode.getFirstChild().getNodeValue();
					fieldNode = GMLReader.DomUtil.nextElement(fieldNode);
					String realLayer = fieldNode.getFirstChild().getNodeValue().replace("[IP]", ip);
					fieldNode = GMLReader.DomUtil.nextElement(fieldNode);
					String prefix = fieldNode.getFirstChild().getNodeValue().replace("[IP]", ip);
					fieldNode = GMLReader.DomUtil.nextElement(fieldNode);
					String nameSpace = fieldNode.getFirstChild().getNodeValue();
					fieldNode = GMLReader.DomUtil.nextElement(fieldNode);
					String version = fieldNode.getFirstChild().getNodeValue();
					
					fieldNode = GMLReader.DomUtil.nextElement(fieldNode);
					envelope = fieldNode.getFirstChild().getNodeValue().split(",");
					IEnvelope env = Envelope.createEnvelope(Float.parseFloat(envelope[0]), Float.parseFloat(envelope[1]), Float.parseFloat(envelope[2]), Float.parseFloat(envelope[3]));
					envelope[0] = null;
					envelope[1] = null;
					envelope[2] = null;
					envelope[3] = null;
					
					fieldNode = GMLReader.DomUtil.nextElement(fieldNode);
					String[] zooms = fieldNode.getFirstChild().getNodeValue().split(",");
					float[] newZooms = new float[zooms.length];
					byte first2Down=0;
					for(int index=0; index<newZooms.length; index++) {
						newZooms[index] = Float.parseFloat(zooms[index]);
						if(newZooms[index] < 0) {
							first2Down = (byte)index;
							newZooms[index] *= -1;
						}
						zooms[index] = null;
					}
					float[] temp = new float[newZooms.length];
					System.arraycopy(newZooms, 0, temp, 0, newZooms.length);
			
					// Unlike the WMTS branch, this always replaces the display's zoom list,
					// whatever its length.
					paramMapControl.getDisplay().getDisplayTransformation().setZooms(temp, first2Down);
						
					fieldNode = GMLReader.DomUtil.nextElement(fieldNode);
					String cs = fieldNode.getFirstChild().getNodeValue();
					fieldNode = GMLReader.DomUtil.nextElement(fieldNode);
					String styles = fieldNode.getFirstChild().getNodeValue();
					fieldNode = GMLReader.DomUtil.nextElement(fieldNode);
					short rows = Short.parseShort(fieldNode.getFirstChild().getNodeValue());
					fieldNode = GMLReader.DomUtil.nextElement(fieldNode);
					short cols = Short.parseShort(fieldNode.getFirstChild().getNodeValue());

					layers[i] = new WMSLayer(layerName, 0, 100000, true, true);
					WMSLayer wms = (WMSLayer)layers[i];
	
					// Receives the envelope read from this entry instead of the copy of the root
					// extent.
					if(wms.initWithDefaults(initialLayerId, realLayer, env, newZooms, newZooms.length, cs, styles, rows, cols)==false)
						return false;
					wms.parseServerUrl(prefix);
					wms.setNamespace(nameSpace, version);
					wms.mapControl = paramMapControl;
					
					fieldNode = GMLReader.DomUtil.nextElement(fieldNode);
					// Only AxisOrderWFS11 and IDField are recognised here, in either of the two
					// optional positions.
					if(fieldNode != null) {
						if(fieldNode.getNodeName().equalsIgnoreCase("AxisOrderWFS11")) {
							String value = fieldNode.getFirstChild().getNodeValue();
							if(value.indexOf("latlong") != -1)
								wms.lonLatOrder = true;
						} else if(fieldNode.getNodeName().equalsIgnoreCase("IDField")) {
							wms.idField = fieldNode.getFirstChild().getNodeValue();
							wms.resetPending();
						}
						
						fieldNode = GMLReader.DomUtil.nextElement(fieldNode);
						if(fieldNode != null) {
							if(fieldNode.getNodeName().equalsIgnoreCase("AxisOrderWFS11")) {
								String value = fieldNode.getFirstChild().getNodeValue();
								if(value.indexOf("latlong") != -1)
									wms.lonLatOrder = true;
							} else if(fieldNode.getNodeName().equalsIgnoreCase("IDField")) {
								wms.idField = fieldNode.getFirstChild().getNodeValue();
								wms.resetPending();
							}
						}
					}
				}
				// Reached only for the OpenSourceMap kind. Fields: maxLOD, screen DPI, a run of
				// MapType elements, then an optional LocalMap.
				if(tag.equalsIgnoreCase("OpenSourceMap")) {
					fieldNode = GMLReader.DomUtil.nextElement(fieldNode);
					int maxLOD = Integer.parseInt(fieldNode.getFirstChild().getNodeValue());
					fieldNode = GMLReader.DomUtil.nextElement(fieldNode);
					int screenDPI = Integer.parseInt(fieldNode.getFirstChild().getNodeValue());
					fieldNode = GMLReader.DomUtil.nextElement(fieldNode);
					
					Vector<OpenSourceMapLayer.MapType> types = new Vector<OpenSourceMapLayer.MapType>();
					layers[i] = new OpenSourceMapLayer("Google图层", (float)1e6, 0, true, true);
					OpenSourceMapLayer layer = (OpenSourceMapLayer)layers[i];
					// Reads consecutive MapType elements. Each holds a type and three version
					// elements, and a version element may be empty. A type other than GOOGLE or
					// BING leaves type.type unset.
					while (fieldNode != null && fieldNode.getNodeName().equalsIgnoreCase("MapType")) {
						OpenSourceMapLayer.MapType type = layer.new MapType();
						Node typeNode = GMLReader.DomUtil.firstElement(fieldNode);
											
						String typeStr = typeNode.getFirstChild().getNodeValue();
						if (typeStr.equalsIgnoreCase("GOOGLE")) {
							type.type = OpenSourceMapLayer.OpenSourceMapType.GOOGLE;
						} else if (typeStr.equalsIgnoreCase("BING")) {
							type.type = OpenSourceMapLayer.OpenSourceMapType.BING;
						}

						typeNode = GMLReader.DomUtil.nextElement(typeNode);
						if (typeNode.getFirstChild() != null) {
							type.version1 = typeNode.getFirstChild().getNodeValue();
						}
						typeNode = GMLReader.DomUtil.nextElement(typeNode);
						if (typeNode.getFirstChild() != null) {
							type.version2 = typeNode.getFirstChild().getNodeValue();
						}
						typeNode = GMLReader.DomUtil.nextElement(typeNode);
						if (typeNode.getFirstChild() != null) {
							type.version3 = typeNode.getFirstChild().getNodeValue();
						}
						
						fieldNode = GMLReader.DomUtil.nextElement(fieldNode);
						
						types.addElement(type);
					}
					
					// This sets loadedLocalMap but not hasLocalMap, so the insertion loop after
					// the main loop does not run for this case.
					if(fieldNode != null && fieldNode.getNodeName().equalsIgnoreCase("LocalMap")) {
						if(fieldNode.getFirstChild() != null) {
							String name = fieldNode.getFirstChild().getNodeValue();
							paramMapControl.getMap().setMapControl(paramMapControl);
							if(paramMapControl.getMap().load(name, 1) == null)
								return false;
							
							paramMapControl.getDisplay().setLabelColor(paramMapControl.getMap().getLabelColor());
							
							loadedLocalMap = true;
						}						
					}				
					
					// Nineteen levels, each half the previous one: 262144, 131072, … down to
					// 262144/2^18 = 1 at index 18. The configured maxLOD goes in as the byte
					// argument.
					float[] zooms = new float[19];
					zooms[0] = 256*1024;
					for(int j=1; j<zooms.length; j++) {
						zooms[j] = zooms[j-1]/2;
					}
					
					paramMapControl.getDisplay().getDisplayTransformation().setZooms(zooms, (byte)maxLOD);
					
					// Puts this layer into slot 0 of the map's layer array, in place of whatever
					// the local map loaded there.
					if(loadedLocalMap){
						if(paramMapControl.getMap().getLayers()[0] != null)
							paramMapControl.getMap().getLayers()[0] = null;
						paramMapControl.getMap().getLayers()[0] = layers[i];
					}
					
					layer.mapControl = paramMapControl;
					layer.setOfflineMode(offlineMode);
					if(layer.init(screenDPI, initialLayerId, zooms, types, dataMapPath, hiddenLayer) == false) {
						return false;
					}
					
					// The root center is taken as longitude then latitude and converted to layer
					// coordinates plus the layer's offset. A converted point of (100,200) with an
					// offset of (3,-4) gives (103,196).
					Point cen = layer.fromLonLat(center.getX(), center.getY());
					Point off = layer.getOffset(center.getX(), center.getY());
					center.setX(cen.getX()+off.getX());
					center.setY(cen.getY()+off.getY());
					
					// With a local map present, online mode sets the refresh manager's endLayerId
					// to 0. The layer is then installed as the display transformation's filter.
					if(loadedLocalMap){
						if(!offlineMode){
							paramMapControl.getRefreshManager().endLayerId =0;
						}
						layer.displayTransformation = (DisplayTransformation)paramMapControl.getDisplay().getDisplayTransformation();
						layer.displayTransformation.setFilter(layer);
						layer.filterEnabled = true;
					}
					
					layer.setZoomRate(zoomRate);
				}
				
				// Layers built from an entry get their visible flag here; LocalMap entries leave a
				// null slot, so nothing is set for them.
				if(layers[i]!=null)
					layers[i].setVisible(visible);
				// Moves on to the next sibling layer element.
				layerNode = GMLReader.DomUtil.nextElement(layerNode);
			}
			
			//添加所有矢量图层到地图	
			if(!loadedLocalMap)
				paramMapControl.getMap().addLayers(layers);
			else if(hasLocalMap){
				// Walks the entries backwards, adding each layer and then moving it. Entries
				// before loadFrom go to index loadFrom-1, and the others go to
				// loadFrom+countOfAdded-1. With loadFrom 2 and countOfAdded 3, layers[4] moves to
				// index 4 and layers[1] to index 1. A move is skipped when its target index is not
				// below the layer count.
				for(int i=numberOfLayers-1; i>=0; i--)
					if(layers[i] != null) {
						paramMapControl.getMap().addLayer(layers[i]);
						if(i < loadFrom) {
							if(loadFrom-1 < paramMapControl.getMap().getLayerCount())
								paramMapControl.getMap().moveLayer(layers[i], loadFrom-1);
						} else {
							if(loadFrom+countOfAdded-1 < paramMapControl.getMap().getLayerCount())
								paramMapControl.getMap().moveLayer(layers[i], loadFrom+countOfAdded-1);
						}
					}
			}

			//地图初始化（移动），有中心点时移动中心点
			if(center != null){
				// Zoom and angle are applied only when a center exists; -1 means the file gave no
				// zoom.
				if(zoom != -1f) {
					paramMapControl.getDisplay().getDisplayTransformation().setZoom(zoom);
				}
				if(MapAngle != 0) {
					paramMapControl.getDisplay().getDisplayTransformation().setAngle((float) MapAngle);
				}
				// The current extent is recentred on the point, then handed to the refresh manager
				// to set the first view.
				IEnvelope fullExtent = paramMapControl.getExtent();
				fullExtent.centerAt(center);
				paramMapControl.getRefreshManager().initMap(fullExtent);
			}
			return true;
		}
		else {
			// A missing root element counts as success and leaves the map as it was.
			return true;
		}
	}

	/**
	 * Uses no data path, 0 for hiddenLayer, a zoom rate of 1 and online mode.
	 */
	public static final boolean loadMapXML(final MapControl paramMapControl, String paramString) {
		return loadMapXML(paramMapControl,paramString,null, 0,1.0f,false);
	}
}
