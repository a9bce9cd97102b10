package cn.braverex.ucmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.braverex.gridgis.controls.App;
import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.display.DisplayTransformation;
import cn.braverex.gridgis.display.IDisplay;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.geodatabase.DataProvider;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geodatabase.IFeatureClass;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.ILineString;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.IPolygon;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.LinearRing;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;
import cn.braverex.gridgis.mapLayer.Layer;
import cn.braverex.gridgis.util.Base64;
import cn.braverex.gridgis.util.FileReader;
import cn.braverex.gridgis.util.FileWriter;
import cn.braverex.gridgis.util.Image;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class WMSLayer extends Layer implements ITileLoadFinished {

    public class FeatureInfo{
        public Vector fields;
        public Vector values;
    }

    public boolean isOfflineMode() {
        return offlineMode;
    }

    void resetPending() {
    }

    public void setCacheName(String pCacheName) {
        cacheName = pCacheName;
    }

    public String getCacheName() {
        return cacheName;
    }

    public void setOfflineMode(boolean pMode) {
        offlineMode = pMode;
        if (offlineMode) {
            mapControl.getRefreshManager().endLayerId = -1;
        } else {
            mapControl.getRefreshManager().endLayerId = 0;
        }
    }
    
    public static void setCacheSize(int low, int high) {
    	cacheLowMark = low;
    	cacheHighMark = high;
    }

    boolean initWithDefaults(int pStoreTileAs, String pUrl, IEnvelope pExtent, float[] pResolutions,
            int pResCount, String pProjection, String pFormat, short pTileWidth, short pTileHeight) {
    	return configure(pStoreTileAs, pUrl, pExtent, pResolutions, pResCount, pProjection, pFormat,
                pTileWidth, pTileHeight, null, null, null);
    }

	public static boolean isContainChinese(String str) {
		String regEx = "[\u4e00-\u9fa5]";
        Pattern p = Pattern.compile(regEx); 
        Matcher m = p.matcher(str); 
        if (m.find()) {
            return true;
        }
        return false;
	}
    boolean configure(int pStoreTileAs, String pUrl, IEnvelope pExtent, float[] pResolutions,
            int pResCount, String pProjection, String pFormat, short pTileWidth, short pTileHeight,
            String names[], String styleName, IEnvelope lEnvelope) {
        try { // license check
	    	TelephonyManager tmMgr = (TelephonyManager)App.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
	    	byte[] licenseData = FileReader.readAll(App.getInstance().getLicensePath());
	    	if(licenseData == null) {
	    		String content = DataProvider.cxzvasf(tmMgr,App.getInstance().getPackageName(),1);
	    		String filaPath = App.getInstance().getLicensePath();
	    		String filePath = filaPath.substring(0, filaPath.lastIndexOf('/'));
	    		licenseData = FileReader.readAll(filePath + "/" + content + ".sn");
	    		if(licenseData == null) {
	    			content = DataProvider.cxzvasf(tmMgr,App.getInstance().getPackageName(),-1);
	    			licenseData = FileReader.readAll(filePath + "/" + content + ".sn");
	    		}
	    	}
   		    	
	    	int result = DataProvider.rewhnsgg(licenseData, tmMgr, App.getInstance().getPackageName(),1);
	    	if(result != 1) {
	    		String content = DataProvider.cxzvasf(tmMgr,App.getInstance().getPackageName(),0);
    			Message msg = new Message();
    			msg.what = 257;
    			Bundle data = new Bundle();
    			data.putString("key", content);
    			msg.setData(data);
    			msg.arg1 = 1;
    			App.getInstance().getMessageHandler().sendMessage(msg);

    			FileWriter licenseFile = new FileWriter();
    			String licensePath = Environment.getExternalStorageDirectory().getPath();
    			licensePath = licensePath + "/" + content;
    			licenseFile.open(licensePath, true);
    			licenseFile.write(content);
    			String productStr = DataProvider.aggewar();
    			if(productStr != null) {
    				licenseFile.write("_");
    				licenseFile.write(productStr);
    			}
    			licenseFile.close();

    			return false;
    		}
    	
        } catch(Exception ex) {
        	return false;
        }

        if (gridBitmap == null) {
            Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint p = new Paint();
            canvas.drawColor(Color.TRANSPARENT);
            p.setColor(Color.BLACK);
            p.setStrokeWidth(0);
            for (int i=0; i<256; i+=16) {
                canvas.drawLine(0, i, 256, i, p);
                canvas.drawLine(i, 0, i, 256, p);
            }
            gridBitmap = bitmap;
        }

        baseTileWidth = pTileWidth;
        baseTileHeight = pTileHeight;
        transparent = false;
        {
	    	String[] strSplitArr = pUrl.split("/");	    	
	    	StringBuilder finalPath = new StringBuilder();	    	
	    	for(int  i = 0;i < strSplitArr.length;i++){ 
	    		if(isContainChinese(strSplitArr[i]))
					try {
						strSplitArr[i] = URLEncoder.encode(strSplitArr[i], "utf-8");
		    		} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} 
	    		
	    		finalPath.append(strSplitArr[i]);
	    		if(i!=(strSplitArr.length-1)){
	    			finalPath.append("/");
	    		}
	        } 
	    	
	    	url = finalPath.toString();	    	
        }
        
        encodedLayerName = name;
		if(isContainChinese(encodedLayerName))
			try {
				encodedLayerName = URLEncoder.encode(encodedLayerName, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
        
        
        maxExtent = pExtent;
        resolutions = pResolutions;
        this.styleName = styleName;
        resolutionCount = pResCount;
        projection = pProjection;
        format = pFormat;
        tileWidth = pTileWidth;
        tileHeight = pTileHeight;
        initialTileWidth = pTileWidth; 
        initialTileHeight = pTileHeight;
        maximumScale = 100000;
        minimumScale = 0;
        visible = true;
        if (resolutionCount > 0) {
            grids = new TileGrid[pResCount];
            for (int i=0; i<pResCount; i++) {
                grids[i] = new TileGrid((float)pExtent.getXMin(), (float)pExtent.getYMin(),
                        (float)pExtent.getXMax(), (float)pExtent.getYMax(),
                        (float)(resolutions[i] * pTileWidth), (float)(resolutions[i] * pTileHeight));
                if(!(styleName==null)){
                	grids[i].setClip((float)lEnvelope.getXMin(), (float)lEnvelope.getYMin(),
                            (float)lEnvelope.getXMax(), (float)lEnvelope.getYMax());
                	grids[i].setName(names[i]);
                }                
            }
        } else {
            grids = null;
        }
        qr = null;

        isEditMode = false;
        WFSServerUrl = null;
        WMSServerUrl = null;
        curEditLayer = null;
        Namespace = null;
        namespaceURL = null;
        idField = null;
        fClass = null;
        geometryType = 0;
        shapeFieldName = null;
        getFeatureResult = null;
        username = null;
        password = null;        
        {
	        cacheDirectory = Environment.getExternalStorageDirectory().getPath();
	        cacheDirectory += "/";
	        cacheDirectory += "cache";
	        ensureDirectory(cacheDirectory);
	        if (cacheName == null) {
	            cacheDirectory = String.format("%s/%s", cacheDirectory, name);
	        } else {
	            cacheDirectory = String.format("%s/%s", cacheDirectory, cacheName);
	        }
	        cacheDirectory = cacheDirectory.replace(':', '_');
	        ensureDirectory(cacheDirectory);
        }
        pStorage = null;
        if (pStoreTileAs == 1) { // tiles are cached as files
            pStorage = new FileTileStorage();
            pStorage.init(cacheDirectory);
        }

        checked = false;
        lonLatOrder = false;
        server = null;
        page = null;


        tileWorker = new TileLoadPool();

        tileWorker.initExecutor(8, this);


        return true;
    }

    WMSLayer(String layerName,float minScale,float maxScale,boolean ReadOnly,boolean spatialOrder) {
		super(layerName, minScale, maxScale,ReadOnly,spatialOrder);
		new TileDownloadThread();
		 workQueue = new PriorityQueue(128);
		 backgroundLevel = 0;
		 styleName = null;
		 mWorking = new HashMap();
		 if (tileCache == null) {
			 cacheLowMark = 300;
			 cacheHighMark = 500;
			 tileCache = new LinkedList();
		 }
	}

	private static void ensureDirectory(String dir) {
        File file = new File(dir);
        if (file.exists())
            return;
        file.mkdir();
    }

    public FeatureInfo getFeatureInfo(IDisplayTransformation trans, int x, int y) {
        Point pt;
        int i, j = 0;
        IEnvelope mbr = null;
        boolean isContained = false;
        Tile[][] cells;

        if (qr == null)
            return null;

        cells = qr.cells;
        pt = new Point();
        trans.toMapPoint(x, y, pt);

        for (i=0; i<qr.rows; i++) {
            for (j=0; j<qr.cols; j++) {
                Tile t = cells[i][j];
                mbr = t.mbr;
                if (mbr == null)
                    continue;
                if (pt.getX() > mbr.getXMin() && pt.getX() < mbr.getXMax() &&
                    pt.getY() > mbr.getYMin() && pt.getY() < mbr.getYMax()) {
                    isContained = true;
                    break;
                }
            }
            if (isContained)
                break;
        }

        if (isContained) {
            int wmsWidth, wmsHeight;
            String info;
            wmsWidth = tileWidth;
            wmsHeight = tileHeight;
            int xpos = x - (qr.marginX + j * wmsWidth);
            int ypos = y - (qr.marginY - i * wmsHeight);
        	info = String.format(
                            "%s?LAYERS=%s&"
                            + "FORMAT=%s&SERVICE=WMS&VERSION=1.1.1&REQUEST=GetFeatureInfo&"
                            + "SRS=%s&BBOX=%f,%f,%f,%f&WIDTH=%d&HEIGHT=%d&"
                            + "STYLES=&QUERY_LAYERS=%s&X=%d&Y=%d",
                            WMSServerUrl, name,
                            format,
                            projection, mbr.getXMin(), mbr.getYMin(), mbr.getXMax(), mbr.getYMax(),
                            wmsWidth, wmsHeight,
                            name,
                            xpos, ypos
                            );

            isArcGis = false;
            
            FeatureInfoHandler handler = new FeatureInfoHandler(); 
            fetchWithHandler(info, username, password, (DefaultHandler)handler);
            
            FeatureInfo fi =  new FeatureInfo();
            
            fi.fields = handler.fields;
            fi.values = handler.values;
            
            return fi;
        }

        return null;
    }

    void parseServerUrl(String s) {
        if (s == null)
            return;
        
        {
	        String[] strSplitArr = s.split("/");	    	
	    	StringBuilder finalPath = new StringBuilder();	    	
	    	for(int  i = 0;i < strSplitArr.length;i++) { 
	    		if(isContainChinese(strSplitArr[i]))
	    			try {
	    				strSplitArr[i] = URLEncoder.encode(strSplitArr[i], "utf-8");
	    			} catch (UnsupportedEncodingException e) {
	    				e.printStackTrace();
	    			}
	    		
	    		finalPath.append(strSplitArr[i]);
	    		if(i!=(strSplitArr.length-1)){
	    			finalPath.append("/");
	    		}
	        } 
	    	
	    	WFSServerUrl = finalPath.toString();	    	
        }        
        char[] urlChar = WFSServerUrl.toCharArray();
        if (urlChar[WFSServerUrl.length()-2] == 'f') {
            urlChar[WFSServerUrl.length()-2] = 'm';
            WMSServerUrl = String.valueOf(urlChar);
        }
        else
            WMSServerUrl = url;
        int p = WFSServerUrl.indexOf(':', 5);
        if (p != -1) {
            server = WFSServerUrl.substring(7, p);
            int q = WFSServerUrl.indexOf('/', p);
            String ps = WFSServerUrl.substring(p+1, q);
            port = Integer.parseInt(ps);
            p = q;
        }
        else {
            p = WFSServerUrl.indexOf('/', 7);
            server = WFSServerUrl.substring(7, p);
            port = 80;
        }
        page = WFSServerUrl.substring(p+1, WFSServerUrl.length());
        isArcGis = page.startsWith("arcgis");
        if (isArcGis)
            ShapeFieldName = "Shape";
    }

    void setNamespace(String ns, String nsUrl) {
        Namespace = ns;
        namespaceURL = nsUrl;
        if (Namespace == null || namespaceURL == null){
            return;
        }
        
        {
	        String[] strSplitArr = nsUrl.split("/");	    	
	    	StringBuilder finalPath = new StringBuilder();	    	
	    	for(int  i = 0;i < strSplitArr.length;i++) { 	
	    		if(isContainChinese(strSplitArr[i]))
	    			try {
						strSplitArr[i] = URLEncoder.encode(strSplitArr[i], "utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} 	    		
	    		finalPath.append(strSplitArr[i]);
	    		if(i!=(strSplitArr.length-1)) {
	    			finalPath.append("/");
	    		}
	        } 	    	
	    	namespaceURL = finalPath.toString();	    	
        }        
    }

    public boolean beginEdit() {
        if (WFSServerUrl == null)
            return false;

        isEditMode = true;
        return true;
    }

    public void endEdit() {
        isEditMode = false;
    }

    public boolean setEditLayer(String s) {
        fieldNames.removeAllElements();
        if (s != null) {
            if (!getFieldNames(s))
                return false;
        }
        curEditLayer = null;
        if (s != null)
            curEditLayer = s;
        return true;
    }

    public IFeature select(IPoint pt, IDisplayTransformation trans) {
        if (curEditLayer == null)
            return null;

        GetFeatureResult fRes;
        IFeature f;
		QueryParam param;
		int i;
        // geometry type codes as set by getFieldNames
        switch(geometryType) {
			case 1:
			case 3:
			case 5:
			case 8:
			case 10:
			case 12:
		        param = new QueryParam();
		        int count = 1;
		        param.setMaxFeatures(count);
		        param.createAndAddQueryLayerParam(curEditLayer);
		        fRes = getFeatureByPoint(pt, param, trans);
		        if (fRes != null && fRes.getCount() > 0) {
		            if (fClass != null) {
		                int len;
		                String[] fs;
		                len = fClass.getFields().length;
		                fs = fClass.getFields();
		                for (i=0; i<len; i++) {
		                    fs[i] = null;
		                }
		                fClass = null;
		            }
		            fClass = fRes.getFeatureClass(0);
		            fRes.fClasses.removeAllElements();
		            if (fClass.getFeatureCount() > 0) {
		                f = (IFeature)fClass.getFeature(0);
		                return f;
		            }
		        }
		        return null;
			case 100:
			default:
				return null;
        }
    }

    public IFeature selectWithLock(IPoint pt, IDisplayTransformation trans) {
        if (curEditLayer == null)
            return null;

        String filter = null;
        double tol;
        switch(geometryType) {
			case 8:
			case 1:
		        tol = trans.getVisibleBounds().getWidth() / trans.getDeviceFrame().getWidth() * 6;
		        filter = String.format("%s?request=GetFeatureWithLock&srsname=%s&version=1.1.0&maxFeatures=1&typeName=%s&outputFormat=GML3&FILTER=<Filter><Within><PropertyName>the_geom</PropertyName><Polygon srsName=\"%s\"><outerBoundaryIs><LinearRing><coordinates>%f,%f %f,%f %f,%f %f,%f %f,%f</coordinates></LinearRing></outerBoundaryIs></Polygon></Within></Filter>",
		                WFSServerUrl, projection, curEditLayer, projection,
		                pt.getX() - tol, pt.getY() - tol,
		                pt.getX() - tol, pt.getY() + tol,
		                pt.getX() + tol, pt.getY() + tol,
		                pt.getX() + tol, pt.getY() - tol,
		                pt.getX() - tol, pt.getY() - tol);
		        break;
			case 3:
			case 12:
		        tol = trans.getVisibleBounds().getWidth() / trans.getDeviceFrame().getWidth() * 6;
		        filter = String.format("%s?request=GetFeatureWithLock&srsname=%s&version=1.1.0&maxFeatures=1&typeName=%s&outputFormat=GML3&FILTER=<Filter><Intersects><PropertyName>the_geom</PropertyName><LineString srsName=\"%s\"><coordinates>%f,%f %f,%f %f,%f %f,%f %f,%f</coordinates></LineString></Intersects></Filter>",
		                WFSServerUrl, projection, curEditLayer, projection,
		                pt.getX() - tol, pt.getY() - tol,
		                pt.getX() - tol, pt.getY() + tol,
		                pt.getX() + tol, pt.getY() + tol,
		                pt.getX() + tol, pt.getY() - tol,
		                pt.getX() - tol, pt.getY() - tol);
		    break;
			case 5:
			case 10:
		        filter = String.format("%s?request=GetFeatureWithLock&srsname=%s&version=1.1.0&maxFeatures=1&typeName=%s&outputFormat=GML3&FILTER=<Filter><Contains><PropertyName>the_geom</PropertyName><Point srsName=\"%s\"><coordinates>%f,%f</coordinates></Point></Contains></Filter>",
		                WFSServerUrl, projection, curEditLayer, projection,
		                pt.getX(), pt.getY());
		        break;
			case 100:
			default:
				return null;
        }

        int k = filter.indexOf("FILTER=") + 7;
        byte[] bs = fetchBytes(filter.substring(0, k) + URLEncoder.encode(filter.substring(k), java.nio.charset.StandardCharsets.UTF_8), null);
        if (bs == null)
            return null;
        int len = bs.length;
        if (len == 1)
            return null;

        GMLReader gmlRdr = new GMLReader(bs, len);
        int i;
        gmlRdr.readAllGML3();

        IFeature f;
        if (gmlRdr.fClasses.size() > 0) {
            if (fClass != null) {
                int len2;
                String[] fs;
                len2 = fClass.getFields().length;
                fs = fClass.getFields();
                for (i=0; i<len2; i++) {
                    fs[i] = null;
                }
                fClass = null;
            }
            fClass = (IFeatureClass)gmlRdr.fClasses.elements().nextElement();
            if (fClass.getFeatureCount() > 0) {
                f = (IFeature)fClass.getFeature(0);
                return f;
            }
        }

        return null;
    }

    public boolean insertFeature(IFeature value) {
        if (shapeFieldName == null || geometryType == 0 || value == null)
            return false;

        String xml = null;
        String locks;
        xml = GMLWriter.toGML3(fieldNames, value, shapeFieldName, projection, geometryType, lonLatOrder);

        value.getShape().recalcEnvelope();
        IEnvelope env = value.getExtent();

        byte[] resBytes;
        int num;
        xml = String.format(
                "<wfs:Transaction service=\"WFS\" version=\"1.1.0\" xmlns:wfs=\"http://www.opengis.net/wfs\" xmlns:gml=\"http://www.opengis.net/gml\"><wfs:Insert><%s>%s</%s></wfs:Insert></wfs:Transaction>",
                curEditLayer,
                xml,
                curEditLayer
                );
        if (env == null) {
            Point pt = (Point)value.getShape();
            locks = String.format(Locale.US, "%s;%s;%s;%f,%f,%f,%f",
                    name,
                    format,
                    projection,
                    pt.getX() - 9.999999974752427E-7,
                    pt.getY() - 9.999999974752427E-7,
                    pt.getX() + 9.999999974752427E-7,
                    pt.getY() + 9.999999974752427E-7
                    );
        }
        else {
            locks = String.format(Locale.US, "%s;%s;%s;%f,%f,%f,%f",
                    name,
                    format,
                    projection,
                    env.getXMin(),
                    env.getYMin(),
                    env.getXMax(),
                    env.getYMax()
                    );
        }
        resBytes = SendRequest(server, port, username, password, page, xml, "id", locks, null);
        num = parseWFSTResult(resBytes, WFSTransactionType.Insert);
        if (num == 0)
            return false;
        else
            return true;
    }

    public boolean updateFeature(IFeature value, IEnvelope env) {
        if (shapeFieldName == null || geometryType == 0 || value == null || env == null){
            return false;
        }
        int num = 0;
        byte[] resBytes;
        String locks;
        String xml = null;

        xml = GMLWriter.toGML3(value.getShape(),  projection, geometryType, lonLatOrder);

        value.getShape().recalcEnvelope();
        IEnvelope env0 = value.getExtent();
        xml = String.format(
                "<wfs:Transaction service=\"WFS\" version=\"1.1.0\" xmlns:wfs=\"http://www.opengis.net/wfs\" xmlns:gml=\"http://www.opengis.net/gml\" xmlns:ogc=\"http://www.opengis.net/ogc\" xmlns:%s=\"%s\"><wfs:Update typeName=\"%s:%s\"><wfs:Property><wfs:Name>%s</wfs:Name><wfs:Value>%s</wfs:Value></wfs:Property>",
                Namespace,
                namespaceURL,
                Namespace,
                curEditLayer,
                shapeFieldName,
                xml);
        if (idField == null) {
            String str = String.format("<ogc:Filter><ogc:FeatureId fid=\"%s.%d\"/></ogc:Filter></wfs:Update></wfs:Transaction>",
                    curEditLayer,
                    value.getOid());
            xml += str;
        }
        else{
            String str = String.format("<ogc:Filter><ogc:PropertyIsEqualTo><ogc:PropertyName>%s</ogc:PropertyName><ogc:Literal>%d</ogc:Literal></ogc:PropertyIsEqualTo></ogc:Filter></wfs:Update></wfs:Transaction>",
                    idField,
                    value.getOid());
            xml += str;
        }
        if (env0 == null){
            Point pt = (Point)value.getShape();
            IEnvelope lenv = Envelope.createEnvelope(pt.getX(), pt.getX(), pt.getY(), pt.getY());
            lenv.union(env);
            locks = String.format(Locale.US, "%s;%s;%s;%f,%f,%f,%f",
                    name,
                    format,
                    projection,
                    lenv.getXMin(),
                    lenv.getYMin(),
                    lenv.getXMax(),
                    lenv.getYMax()
                    );
        }
        else {
            env.union(env0);
            locks = String.format(Locale.US, "%s;%s;%s;%f,%f,%f,%f",
                    name,
                    format,
                    projection,
                    env.getXMin(),
                    env.getYMin(),
                    env.getXMax(),
                    env.getYMax()
                    );
        }
        resBytes = SendRequest(server, port, username, password, page, xml, "id", locks, null);
        num = parseWFSTResult(resBytes, WFSTransactionType.Update);
        if (num == 0)
            return false;
        else
            return true;
    }

    public boolean updateFeatureValues(IFeature value) {
        byte[] resBytes;
        if (shapeFieldName == null || value == null)
            return false;
        String xml = String.format("<wfs:Transaction service=\"WFS\" version=\"1.1.0\" xmlns:wfs=\"http://www.opengis.net/wfs\" xmlns:gml=\"http://www.opengis.net/gml\" xmlns:ogc=\"http://www.opengis.net/ogc\" xmlns:%s=\"%s\"><wfs:Update typeName=\"%s:%s\">",
                    Namespace,
                    namespaceURL,
                    Namespace,
                    curEditLayer);
        for(int i = 0 ; i < fieldNames.size() ; i++){
        	if(value.getValues()[i] != null && !value.getValues()[i].isEmpty() && value.getValues()[i].charAt(0) != '\u0000' && !((String)fieldNames.get(i)).equals(shapeFieldName)){
                String str = String.format("<wfs:Property><wfs:Name>%s</wfs:Name><wfs:Value>%s</wfs:Value></wfs:Property>",
                		fieldNames.get(i),
                		TextUtils.htmlEncode(value.getValue(i)));
                xml += str;
            }
        }
        
        if (idField == null) {
            String str = String.format("<ogc:Filter><ogc:FeatureId fid=\"%s.%d\"/></ogc:Filter></wfs:Update></wfs:Transaction>",
                    curEditLayer,
                    value.getOid());
            xml += str;
        }
        else{
            String str = String.format("<ogc:Filter><ogc:PropertyIsEqualTo><ogc:PropertyName>%s</ogc:PropertyName><ogc:Literal>%d</ogc:Literal></ogc:PropertyIsEqualTo></ogc:Filter></wfs:Update></wfs:Transaction>",
                    idField,
                    value.getOid());
            xml += str;
        }
        
        resBytes = SendRequest(server, port, username, password, page, xml, null, null, null);
        int num = parseWFSTResult(resBytes, WFSTransactionType.Update);
        if (num == 0)
            return false;
        else
            return true;
    }

    public boolean deleteFeature(IFeature value) {
        if (value == null)
            return false;
        String xml;
        String locks;

        value.getShape().recalcEnvelope();
        IEnvelope env = value.getExtent();

        if (idField == null) {
            xml = String.format("<wfs:Transaction service=\"WFS\" version=\"1.1.0\" xmlns:wfs=\"http://www.opengis.net/wfs\" xmlns:gml=\"http://www.opengis.net/gml\" xmlns:ogc=\"http://www.opengis.net/ogc\" xmlns:%s=\"%s\"><wfs:Delete typeName=\"%s:%s\"><ogc:Filter><ogc:FeatureId fid=\"%s.%d\"/></ogc:Filter></wfs:Delete></wfs:Transaction>",
                    Namespace,
                    namespaceURL,
                    Namespace,
                    curEditLayer,
                    curEditLayer,
                    value.getOid()
                    );
        }
        else
        {
            xml = String.format("<wfs:Transaction service=\"WFS\" version=\"1.1.0\" xmlns:wfs=\"http://www.opengis.net/wfs\" xmlns:gml=\"http://www.opengis.net/gml\" xmlns:ogc=\"http://www.opengis.net/ogc\" xmlns:%s=\"%s\"><wfs:Delete typeName=\"%s:%s\"><ogc:Filter><ogc:PropertyIsEqualTo><ogc:PropertyName>%s</ogc:PropertyName><ogc:Literal>%d</ogc:Literal></ogc:PropertyIsEqualTo></ogc:Filter></wfs:Delete></wfs:Transaction>",
                    Namespace,
                    namespaceURL,
                    Namespace,
                    curEditLayer,
                    idField,
                    value.getOid()
                    );
        }

        if (env == null) {
            Point pt = (Point)value.getShape();
            locks = String.format(Locale.US, "%s;%s;%s;%f,%f,%f,%f",
                    name,
                    format,
                    projection,
                    pt.getX() - 9.999999974752427E-7,
                    pt.getY() - 9.999999974752427E-7,
                    pt.getX() + 9.999999974752427E-7,
                    pt.getY() + 9.999999974752427E-7
                    );
        }
        else {
            locks = String.format(Locale.US, "%s;%s;%s;%f,%f,%f,%f",
                    name,
                    format,
                    projection,
                    env.getXMin(),
                    env.getYMin(),
                    env.getXMax(),
                    env.getYMax()
                    );
        }

        byte[] resBytes = SendRequest(server, port, username, password, page, xml, "id", locks, null);
        int num = parseWFSTResult(resBytes, WFSTransactionType.Delete);
        if (num == 0)
            return false;
        else
            return true;
    }

    public IFeatureClass getFeatureClass() {
        return fClass;
    }

    public String getEditLayer() {
        return curEditLayer;
    }

    public int getFieldCount() {
        return fieldNames.size();
    }

    public String getFieldName(int idx) {
        if (idx >= fieldNames.size())
            return null;
        return (String)fieldNames.get(idx);
    }

    public int getGeometryType() {
        return geometryType;
    }

    public void setGeometryType(int type) {
        geometryType = type;
    }

    public void setUserName(String u) {
        username = u;
    }

    public void setPassword(String p) {
        password = p;
    }

    public String getShapeFieldName() {
        return shapeFieldName;
    }

    public String getProjection() {
        return projection;
    }

    public String getWFSServerURL() {
        return WFSServerUrl;
    }

    public boolean NormalizeFeatureValues(IFeatureClass fClass, IFeature value) {
		int i = 0;
        int j = fieldNames.size();
        int k = fClass.getFields().length;
        if ((j > 0) && (k > 0)) {
            String[] arrayOfString = new String[j];
            for (i = 0; i < j; i++) {
                int i1 = 0;
                for (int m = 0; m < k; m++) {
                    if (((String)fieldNames.get(i)).equals(fClass.getFields()[m])) {
                        arrayOfString[i] = value.getValue(m);
                        i1 = 1;
                        break;
                    }
                }
                if (i1 == 0) {
                    arrayOfString[i] = "";
                }
            }
            value.setValues(arrayOfString);
            return true;
        }
        return false;

    }

    public boolean getFieldNames(String fClass) {
        setEditLayer(null);
        String getFieldStr = String.format("%s?request=DescribeFeatureType&typename=%s:%s&service=WFS&version=1.1.0",
                WFSServerUrl,
                Namespace,
                fClass);
        byte[] b = fetchBytes(getFieldStr, null);
        if (b == null)
            return false;
        int len = b.length;
        if (len == 1) {
            return false;
        }
        Document doc1;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // reject DTDs so that external entities are never resolved
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Exception ignored) {
                // the parser does not support this feature
            }
            DocumentBuilder db = factory.newDocumentBuilder();
            String content = new String(b, 0, b.length, "UTF-8");
            doc1 = db.parse(new InputSource(new StringReader(content)));
        }
        catch (Exception e) {
            return false;
        }
        Element element = doc1.getDocumentElement();
        if(element == null) 
        	return false;
        
        	
        Node dNode = null;
        Node dNode1 = null;
        Node dNode2 = null;
        Node dNode3 = null;
        Node dNode4 = GMLReader.DomUtil.firstChildElement(element);
        boolean b1 = false;
        while (dNode4 != null) {
            String nodeName = dNode4.getNodeName();
            int i = nodeName.indexOf("complexType");
            if (i != -1) {
                dNode = dNode4;
                b1 = true;
                break;
            }
            dNode4 = dNode4.getNextSibling();
        }
        if (b1 == false) {
            return false;
        }
        dNode1 = GMLReader.DomUtil.firstChildElement(dNode);
        if (dNode1 == null) {
            return false;
        }
        dNode2 = GMLReader.DomUtil.firstChildElement(dNode1);
        if (dNode2 == null) {
            return false;
        }
        dNode3 = GMLReader.DomUtil.firstChildElement(dNode2);
        if (dNode3 == null) {
            return false;
        }
        Node eNode;
        Node eNode1 = GMLReader.DomUtil.firstChildElement(dNode3);
        if (eNode1 == null) {
            return false;
        }
        do {
            String fieldName = "";
            eNode = eNode1;
            Node aNode = ((Element) eNode).getAttributeNode("name");
            if (aNode != null) {
                fieldName = aNode.getNodeValue();
            }
            aNode = ((Element) eNode).getAttributeNode("type");
            if (aNode != null) {
                String types = aNode.getNodeValue();
                if (types != null && (types.startsWith("gml") || types.startsWith("GML"))) {
                    if (shapeFieldName != null) {
                        shapeFieldName = null;
                    }
                    shapeFieldName = fieldName;
                    if (types.indexOf("Point") != -1 && types.indexOf("MultiPoint") == -1) {
                        geometryType = 1;
                    } else if (types.indexOf("MultiPoint") != -1) {
                        geometryType = 8;
                    } else if (types.indexOf("MultiLineString") != -1 || types.indexOf("MultiCurve") != -1) {
                        geometryType = 12;
                    } else if (types.indexOf("LineString") != -1 || types.indexOf("Curve") != -1) {
                        geometryType = 3;
                    } else if (types.indexOf("MultiSurface") != -1 || types.indexOf("MultiPolygon") != -1) {
                        geometryType = 10;
                    } else if (types.indexOf("Surface") != -1 || types.indexOf("Polygon") != -1) {
                        geometryType = 5;
                    } else if (types.indexOf("Geometry") != -1) {
                        geometryType = 100;
                    } else {
                        shapeFieldName = null;
                        geometryType = 0;
                        return false;
                    }
                }
            }
            fieldNames.addElement(fieldName);
        } while ((eNode1 = GMLReader.DomUtil.nextSiblingElement(eNode)) != null);
        return true;
    }

    public GetFeatureResult getFeature(QueryParam param) {
		int k;
        if (param == null || param.getParamCount() == 0)
            return null;

        String xml;
        xml = String.format("<wfs:GetFeature service=\"WFS\" version=\"1.1.0\" xmlns:wfs=\"http://www.opengis.net/wfs\" xmlns:gml=\"http://www.opengis.net/gml\" xmlns:ogc=\"http://www.opengis.net/ogc\" xmlns:%s=\"%s\" maxFeatures=\"%d\" srsName=\"%s\">",
                Namespace,
                namespaceURL,
                param.getMaxFeatures(),
                projection
                );
        int len = param.getParamCount();
        for (int i=0; i<len; i++) {
            QueryLayerParam QLPa = param.getParam(i);
            xml += String.format("<wfs:Query typeName=\"%s\">", QLPa.getLayerName());
            Vector rf = QLPa.getReturnFields();
            int j, len2 = rf.size();
            for (j=0; j<len2; j++) {
                xml += String.format("<ogc:PropertyName>%s</ogc:PropertyName>", rf.get(j));
            }
            Vector of = QLPa.getOrderbyFields();
            len2 = of.size();
            if (len2 > 0) {
                xml += "<ogc:SortBy>";
                k = 0;
                while (k < len2) {
                    xml += String.format("<ogc:SortProperty><ogc:PropertyName>%s</ogc:PropertyName></ogc:SortProperty>", of.get(k));
                    k++;
                }
                xml += "</ogc:SortBy>";
            }
            if (QLPa.getAttFilter() != "" && QLPa.getSpatialFilter() != "")
                xml += String.format("<ogc:Filter><ogc:And>%s%s</ogc:And></ogc:Filter>",
                        QLPa.getSpatialFilter(),
                        QLPa.getAttFilter());
            else if (QLPa.getSpatialFilter() != "")
                xml += String.format("<ogc:Filter>%s</ogc:Filter>", QLPa.getSpatialFilter());
            else if (QLPa.getAttFilter() != "")
                xml += String.format("<ogc:Filter>%s</ogc:Filter>", QLPa.getAttFilter());

            xml += "</wfs:Query>";
        }

        xml += "</wfs:GetFeature>";
        System.out.println("server="+server);
        System.out.println("port="+port);
        System.out.println("page="+page);
        System.out.println("content="+xml);
        WfsFeatureHandler handler = new WfsFeatureHandler(param.getParam(0).getLayerName(), shapeFieldName != null ? shapeFieldName : ShapeFieldName, true);
        SendRequest(server, port, username, password, page, xml, null, null, handler);

        IFeatureClass featureClass;
        featureClass = handler.getFeatureClass();
        if (featureClass != null) {
        	Vector n = new Vector();
        	n.addElement(handler.getFeatureName());
        	Vector v = new Vector();
    		v.addElement(featureClass);
            GetFeatureResult getFeatureResult2 = new GetFeatureResult(n, v);
            return getFeatureResult2;
        }
        return null;
    }

    public GetFeatureResult getFeatureByCircle(IPoint center, float radius, QueryParam param) {
    	int len;
        GetFeatureResult Res = null;
        if ((len = param.getParamCount()) <= 0)
            return null;

        IPoint[] pts = new IPoint[9];
        for (int i=0; i<8; i++) {
            pts[i] = (IPoint)new Point((float)(center.getX() + radius * Math.cos(i*Math.PI/4)),
            		(float)(center.getY() + radius * Math.sin(i*Math.PI/4)));
        }
        pts[8] = new Point(pts[0].getX(), pts[0].getY());
        LinearRing pLinearRing = new LinearRing(pts, 9);
        Polygon pPolygon = new Polygon(pLinearRing);

        for (int i=0; i<len; i++) {
            QueryLayerParam QLPa = param.getParam(i);
            if (QLPa.getLayerName() == null) {
                return null;
            }
            if (!getFieldNames(QLPa.getLayerName())) {
                return null;
            }
            QLPa.SpatialFilterInsert(SpatialOperator.Within, pPolygon, null, 0.0f, shapeFieldName, projection, 5, lonLatOrder);
        }
        Res = getFeature(param);

        return Res;
    }

    public static int updateFeature(String url, String name, IFeature value, Vector fieldNames, boolean includeShapeField, String shapeFieldName, String idField,
            int fidIndex, String prj, String namespace, String namespaceURL,
            String username, String password, boolean lonLatOrder) {
        if (value == null)
            return 0;
        byte geoType = (byte)value.getShape().getGeometryType();
        if (shapeFieldName == null)
            return 0;

        String xml, filter;
        xml = String.format("<wfs:Transaction service=\"WFS\" version=\"1.1.0\" xmlns:wfs=\"http://www.opengis.net/wfs\" xmlns:gml=\"http://www.opengis.net/gml\" xmlns:ogc=\"http://www.opengis.net/ogc\" xmlns:%s=\"%s\"><wfs:Update typeName=\"%s:%s\">",
                namespace,
                namespaceURL,
                namespace,
                name);

        if (includeShapeField) {
            String gml;
            gml = GMLWriter.toGML3(value.getShape(), prj, geoType, lonLatOrder);
            filter = String.format("<wfs:Property><wfs:Name>%s</wfs:Name><wfs:Value>%s</wfs:Value></wfs:Property>",
                    shapeFieldName,
                    gml);
            xml += filter;
        }

        if (fieldNames != null && value.getValues() != null) {
            int len = fieldNames.size();
            for (int i=0; i<len; i++) {
                if (value.getValues()[i] == null)
                    continue;
                if (((String)fieldNames.get(i)).equals(shapeFieldName))
                    continue;
                xml += String.format("<wfs:Property><wfs:Name>%s</wfs:Name><wfs:Value>%s</wfs:Value></wfs:Property>",
                        fieldNames.get(i),
                        TextUtils.htmlEncode(value.getValue(i))
                        );
            }
        }

        if (idField == null) {
            filter = String.format("<ogc:Filter><ogc:FeatureId fid=\"%s.%d\"/></ogc:Filter></wfs:Update></wfs:Transaction>",
                    name,
                    value.getOid());
        }
        else if (idField.equals("_fid")) {
            filter = String.format("<ogc:Filter><ogc:FeatureId fid=\"%s.%d\"/></ogc:Filter></wfs:Update></wfs:Transaction>",
                    name,
                    fidIndex);
        }
        else{
            filter = String.format("<ogc:Filter><ogc:PropertyIsEqualTo><ogc:PropertyName>%s</ogc:PropertyName><ogc:Literal>%s</ogc:Literal></ogc:PropertyIsEqualTo></ogc:Filter></wfs:Update></wfs:Transaction>",
                    idField,
                    value.getValue(fidIndex)
                    );
        }
        xml += filter;

        WMSLayer PWmsLayer = new WMSLayer("", 0, 0, false, false);	
        byte[] b = PWmsLayer.SendRequest(url, username, password, xml, null, null, null);

        int num = PWmsLayer.parseWFSTResult(b, WFSTransactionType.Update);
        return num;
    }

    public static int deleteFeature(String url, String name, IFeature value, String idField,
            int fidIndex, String prj, String namespace, String namespaceURL,
            String username, String password, boolean lonLatOrder) {
        if (value == null)
            return 0;

        String xml;

        value.getShape().recalcEnvelope();
        value.getExtent();

        if (idField == null) {
            xml = String.format("<wfs:Transaction service=\"WFS\" version=\"1.1.0\" xmlns:wfs=\"http://www.opengis.net/wfs\" xmlns:gml=\"http://www.opengis.net/gml\" xmlns:ogc=\"http://www.opengis.net/ogc\" xmlns:%s=\"%s\"><wfs:Delete typeName=\"%s:%s\"><ogc:Filter><ogc:FeatureId fid=\"%s.%d\"/></ogc:Filter></wfs:Delete></wfs:Transaction>",
                    namespace,
                    namespaceURL,
                    namespace,
                    name,
                    name,
                    value.getOid()
                    );
        }
        else if (idField.equals("_fid")) {
            xml = String.format("<wfs:Transaction service=\"WFS\" version=\"1.1.0\" xmlns:wfs=\"http://www.opengis.net/wfs\" xmlns:gml=\"http://www.opengis.net/gml\" xmlns:ogc=\"http://www.opengis.net/ogc\" xmlns:%s=\"%s\"><wfs:Delete typeName=\"%s:%s\"><ogc:Filter><ogc:FeatureId fid=\"%s.%d\"/></ogc:Filter></wfs:Delete></wfs:Transaction>",
                    namespace,
                    namespaceURL,
                    namespace,
                    name,
                    name,
                    fidIndex
                    );
        }
        else
        {
            xml = String.format("<wfs:Transaction service=\"WFS\" version=\"1.1.0\" xmlns:wfs=\"http://www.opengis.net/wfs\" xmlns:gml=\"http://www.opengis.net/gml\" xmlns:ogc=\"http://www.opengis.net/ogc\" xmlns:%s=\"%s\"><wfs:Delete typeName=\"%s:%s\"><ogc:Filter><ogc:PropertyIsEqualTo><ogc:PropertyName>%s</ogc:PropertyName><ogc:Literal>%s</ogc:Literal></ogc:PropertyIsEqualTo></ogc:Filter></wfs:Delete></wfs:Transaction>",
                    namespace,
                    namespaceURL,
                    namespace,
                    name,
                    idField,
                    value.getValue(fidIndex)
                    );
        }

        WMSLayer PWmsLayer = new WMSLayer("", 0, 0, false, false);
        byte[] b = PWmsLayer.SendRequest(url, username, password, xml, null, null, null);
        int num = PWmsLayer.parseWFSTResult(b, WFSTransactionType.Delete);
        return num;
    }

    public static int addFeature(String url, String name, IFeature value,
            String shapeFieldName, Vector fieldNames, String prj, String namespace, String namespaceURL,
            String username, String password, boolean lonLatOrder) {
        if (value == null)
            return 0;
        byte geoType = (byte)value.getShape().getGeometryType();
        if (shapeFieldName == null)
            return 0;

        String xml = null;
        xml = GMLWriter.toGML3(fieldNames, value, shapeFieldName, prj, geoType, lonLatOrder);

        value.getShape().recalcEnvelope();
        value.getExtent();

        xml = String.format(
                "<wfs:Transaction service=\"WFS\" version=\"1.1.0\" xmlns:wfs=\"http://www.opengis.net/wfs\" xmlns:gml=\"http://www.opengis.net/gml\" xmlns:%s=\"%s\"><wfs:Insert><%s:%s>%s</%s:%s></wfs:Insert></wfs:Transaction>",
                namespace,
                namespaceURL,
                namespace,
                name,
                xml,
                namespace,
                name
                );

        WMSLayer PWmsLayer = new WMSLayer("", 0, 0, false, false);
        byte[] b = PWmsLayer.SendRequest(url, username, password, xml, null, null, null);

        int num = PWmsLayer.parseWFSTResult(b, WFSTransactionType.Insert);
        return num;
    }

    public static GetFeatureResult2 getFeatureByEnvelope2(String url, String layer_name,
            IEnvelope env, String shapeFieldName, String prj, int geoType,
            String namespace, String namespace_url, String username, String password, int maxFeatures, int startindex) {

        IFeatureClass featureClass;

        String[] strSplitArr = url.split("/");	    	
    	StringBuilder finalPath = new StringBuilder();	    	
    	for(int  i = 0;i < strSplitArr.length;i++) { 
    		if(isContainChinese(strSplitArr[i]))
    			try {
					strSplitArr[i] = URLEncoder.encode(strSplitArr[i], "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} 
    		
    		finalPath.append(strSplitArr[i]);
    		if(i!=(strSplitArr.length-1)){
    			finalPath.append("/");
    		}
        } 
    	
    	url = finalPath.toString();

        String requestUrl = null;
        try {
	        requestUrl = String.format(Locale.US, "%s?service=WFS&version=2.0.0&count=%d&startIndex=%d&request=GetFeature&typenames=%s:%s&bbox=%f,%f,%f,%f,%s", url, maxFeatures, startindex,
	        		isContainChinese(namespace)?URLEncoder.encode(namespace, "utf-8"):namespace, isContainChinese(layer_name)?URLEncoder.encode(layer_name, "utf-8"):layer_name,
	                env.getXMin(), env.getYMin(), env.getXMax(), env.getYMax(), prj);
        } catch (Exception e) {
        	e.printStackTrace();
		}
        
        WfsCountingFeatureHandler handler = new WfsCountingFeatureHandler(namespace + ":" + layer_name, shapeFieldName, true);
        WMSLayer PWmsLayer = new WMSLayer("", 0, 0, false, false);
        PWmsLayer.fetchWithHandler(requestUrl, username, password, (DefaultHandler)handler);
        featureClass = handler.getFeatureClass();
        if (featureClass != null){
        	GetFeatureResult2 getFeatureResult2 = new GetFeatureResult2(handler.getFeatureName(), featureClass ,handler.numberMatched, handler.numberReturned);
            return getFeatureResult2;
        }
        
        return null;
    }

    public static GetFeatureResult getFeatureByEnvelope(String url, String layer_name,
            IEnvelope env, String shapeFieldName, String prj, int geoType,
            String namespace, String namespace_url, String username, String password) {
        QueryParam param = new QueryParam();
        int maxFeatures = 100000;
        param.setMaxFeatures(maxFeatures);
        param.createAndAddQueryLayerParam(namespace + ":" + layer_name);

        {
        	int n = param.getParamCount();
            if (n <= 0)
                return null;

            for (int i = 0; i < n; i++) {
                QueryLayerParam qParam = param.getParam(i);
                if (qParam.getLayerName() == null)
                    return null;

                qParam.SpatialFilterInsert(SpatialOperator.BBOX, null, env, 0.0f, shapeFieldName, prj, geoType, false);
            }
        }

        {
            if (param.getParamCount() == 0)
                return null;

            String xml = String.format("<wfs:GetFeature service=\"WFS\" version=\"1.1.0\" xmlns:wfs=\"http://www.opengis.net/wfs\" xmlns:gml=\"http://www.opengis.net/gml\" xmlns:ogc=\"http://www.opengis.net/ogc\" xmlns:%s=\"%s\" maxFeatures=\"%d\" srsName=\"%s\">",
                    namespace,
                    namespace_url,
                    param.getMaxFeatures(),
                    prj
                    );
            int len = param.getParamCount();
            for (int i = 0; i < len; i++) {
                QueryLayerParam QLPa = param.getParam(i);
                xml += String.format("<wfs:Query typeName=\"%s\">", QLPa.getLayerName());
                Vector rf = QLPa.getReturnFields();
                int len2 = rf.size();
                for (int j = 0; j < len2; j++) {
                    xml += String.format("<ogc:PropertyName>%s</ogc:PropertyName>", rf.get(j));
                }
                Vector of = QLPa.getOrderbyFields();
                len2 = of.size();
                if (len2 > 0) {
                    xml += "<ogc:SortBy>";
                    int j = 0;
                    while (j < len2) {
                        xml += String.format("<ogc:SortProperty><ogc:PropertyName>%s</ogc:PropertyName></ogc:SortProperty>", of.get(j));
                        j++;
                    }
                    xml += "</ogc:SortBy>";
                }
                if (QLPa.getAttFilter() != "" && QLPa.getSpatialFilter() != "")
                    xml += String.format("<ogc:Filter><ogc:And>%s%s</ogc:And></ogc:Filter>",
                            QLPa.getSpatialFilter(),
                            QLPa.getAttFilter());
                else if (QLPa.getSpatialFilter() != "")
                    xml += String.format("<ogc:Filter>%s</ogc:Filter>", QLPa.getSpatialFilter());
                else if (QLPa.getAttFilter() != "")
                    xml += String.format("<ogc:Filter>%s</ogc:Filter>", QLPa.getAttFilter());

                xml += "</wfs:Query>";
            }

            xml += "</wfs:GetFeature>";
            
            WfsFeatureHandler handler = new WfsFeatureHandler(namespace + ":" + layer_name, shapeFieldName, true);
            WMSLayer PWmsLayer = new WMSLayer("", 0, 0, false, false);
            PWmsLayer.SendRequest(url, username, password, xml, null, null, handler);
           
            IFeatureClass featureClass;
            featureClass = handler.getFeatureClass();
            if (featureClass != null) {
            	Vector n = new Vector();
            	n.addElement(handler.getFeatureName());

            	Vector v = new Vector();
        		v.addElement(featureClass);
                GetFeatureResult getFeatureResult2 = new GetFeatureResult(n, v);
                return getFeatureResult2;
            }
        }
        return null;
    }

    public GetFeatureResult getFeatureByRect(IEnvelope env, QueryParam param) {
        GetFeatureResult Res = null;
        int len = param.getParamCount();
        if (len <= 0)
            return null;

        for (int i = 0; i < len; i++) {
            QueryLayerParam QLPa = param.getParam(i);
            if (QLPa.getLayerName() == null)
                return null;
            if (!getFieldNames(QLPa.getLayerName())) {
                return null;
            }
            QLPa.SpatialFilterInsert(SpatialOperator.BBOX, null, env, 0.0f, shapeFieldName, projection, geometryType, lonLatOrder);
        }

        Res = getFeature(param);

        return Res;
    }

    public GetFeatureResult getFeatureByPoint(IPoint pt, QueryParam param, IDisplayTransformation trans) {
        int len = param.getParamCount();
        if (len <= 0)
            return null;

        double tol = 0.0;
        for (int i = 0; i < len; i++) {
            QueryLayerParam QLPa = param.getParam(i);
            if (QLPa.getLayerName() == null) {
                return null;
            }
            if (curEditLayer == null || !curEditLayer.equals(QLPa.getLayerName())) {
                if (!getFieldNames(QLPa.getLayerName())) {
                    return null;
                }
            }
            switch (geometryType) {
				case 1:
				case 8:
			        tol = trans.getVisibleBounds().getWidth() / trans.getDeviceFrame().getWidth() * 6;
                    IPoint[] plinearring = new IPoint[5];
                    plinearring[0] = new Point(pt.getX() - tol, pt.getY() - tol);
                    plinearring[1] = new Point(pt.getX() - tol, pt.getY() + tol);
                    plinearring[2] = new Point(pt.getX() + tol, pt.getY() + tol);
                    plinearring[3] = new Point(pt.getX() + tol, pt.getY() - tol);
                    plinearring[4] = new Point(pt.getX() - tol, pt.getY() - tol);
                    LinearRing pLinearRing = new LinearRing(plinearring, plinearring.length);
                    Polygon pPolygon = new Polygon(pLinearRing);
                    QLPa.SpatialFilterInsert(SpatialOperator.Within, pPolygon, null, 0.0f, shapeFieldName, projection, 5, lonLatOrder);
                    continue;
				case 3:
				case 12:
			        tol = trans.getVisibleBounds().getWidth() / trans.getDeviceFrame().getWidth() * 6;
                    IPoint[] ppline = new IPoint[5];
                    ppline[0] = new Point(pt.getX() - tol, pt.getY() - tol);
                    ppline[1] = new Point(pt.getX() - tol, pt.getY() + tol);
                    ppline[2] = new Point(pt.getX() + tol, pt.getY() + tol);
                    ppline[3] = new Point(pt.getX() + tol, pt.getY() - tol);
                    ppline[4] = new Point(ppline[0].getX(), ppline[0].getY());
                    LineString pLine = new LineString(ppline);
                    QLPa.SpatialFilterInsert(SpatialOperator.Intersects, pLine, null, 0.0f, shapeFieldName, projection, 3, lonLatOrder);
                    continue;
				case 5:
				case 10:
					QLPa.SpatialFilterInsert(SpatialOperator.Contains, (Point)pt, null, 0.0f, shapeFieldName, projection, 1, lonLatOrder);
                    continue;
				default:
					return null;
            }
        }

        GetFeatureResult result = getFeature(param);
        return result;
    }

    public GetFeatureResult getFeatureByPolygon(IPolygon pPolygon, QueryParam param) {
        int len = param.getParamCount();
        if (len <= 0)
            return null;
        for (int i = 0; i < len; i++) {
            QueryLayerParam QLPa = param.getParam(i);
            if (QLPa.getLayerName() == null)
                return null;
            if (!getFieldNames(QLPa.getLayerName()))
                return null;
            QLPa.SpatialFilterInsert(SpatialOperator.Within, (Polygon) pPolygon, null, 0.0f, shapeFieldName, projection, 5, lonLatOrder);
        }

        GetFeatureResult Res = getFeature(param);
        return Res;
    }

    public GetFeatureResult getFeatureByLine(ILineString pLine, QueryParam param) {
        int len = param.getParamCount();
        if (len <= 0)
            return null;

		for (int i = 0; i < len; i++) {
            QueryLayerParam QLPa = param.getParam(i);
            if (QLPa.getLayerName() == null)
                return null;
            if (!getFieldNames(QLPa.getLayerName())) {
                return null;
            }
            QLPa.SpatialFilterInsert(SpatialOperator.Intersects, (LineString) pLine, null, 0.0f, shapeFieldName, projection, 3, lonLatOrder);
        }

        GetFeatureResult result = getFeature(param);
        return result;
    }

    byte[] fetchWithHandler(final String url, final String username, final String password,final DefaultHandler handler) {
		final Semaphore sm = new Semaphore(1);
		try {
			sm.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		new Thread(new Runnable() {			
			public void run() {
				try {
		    		URL lUrl=new URL(url);
		    		HttpURLConnection.setFollowRedirects(true);
		    		HttpURLConnection uc = (HttpURLConnection)lUrl.openConnection();
		    		
		    		if(username!=null && username!=""){
		    			String auth = username + ":" + password;
		    			String encodedAuth = Base64.encode(auth.getBytes());
		    			uc.setRequestProperty("Authorization", "Basic " + encodedAuth); 
		    		}
		    					    		
		    		uc.setRequestMethod("GET");
		    		uc.setUseCaches(false);
					uc.addRequestProperty("Accept", "*/*");
					uc.addRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE)");		    		
		    		uc.connect();
		    		
		    		int responseCode= uc.getResponseCode();
		    		if (responseCode!=200)
					{
		    			uc.disconnect();
		    			sm.release();
						throw new IOException("Response code not ok");
					}
		    		InputStream in = uc.getInputStream();
		    		try {
					SAXParserFactory factory;
					SAXParser parser;

					factory = SAXParserFactory.newInstance();
					try {
						// reject DTDs so that external entities are never resolved
						factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					} catch (Exception ignored) {
						// the parser does not support this feature
					}
					parser = factory.newSAXParser();
					parser.parse(in, (DefaultHandler)handler);
		    		} finally {
		    		if (in!=null) 
		    			in.close();
		    		if(uc!=null) 
		    			uc.disconnect();
		    		}
		    		sm.release();
				}				
				catch (Exception e)
				{
					e.printStackTrace();
					sm.release();
				}
			}
		}).start();
		
		try {
			sm.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    		
    	return null;
    	
    }
    
    byte[] fetchBytes(final String url, Long IfModified) {
    	responseBytes = null;
    	final Semaphore sm = new Semaphore(1);
		try {
			sm.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		new Thread(new Runnable() {			
			public void run() {
				try {
		    		URL lUrl=new URL(url);
		    		HttpURLConnection.setFollowRedirects(true);
		    		HttpURLConnection uc = (HttpURLConnection)lUrl.openConnection();
		    		
		    		uc.setRequestMethod("GET");
		    		uc.setUseCaches(false);
					uc.addRequestProperty("Accept", "*/*");
					uc.addRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE)");		    		
		    		uc.connect();
		    		
		    		int responseCode= uc.getResponseCode();
		    		if (responseCode!=200)
					{
		    			sm.release();
						throw new IOException("Response code not ok");
					}
		    		InputStream in = uc.getInputStream();
		        	int size = uc.getContentLength();
		    		if (size <= 0)
		    			size = 256000;

		    		responseBytes = new byte[size];
		    
			     	int count = 0, realCount = 0;
			     	// never read past the end of the buffer
			     	while (realCount < size && (count = in.read(responseBytes, realCount, Math.min(1024, size - realCount))) != -1)
			     		realCount += count;

			     	if (size != realCount) {
		     			byte[] realBytes = responseBytes;
		        		responseBytes = new byte[realCount];
		        		System.arraycopy(realBytes, 0, responseBytes, 0, realCount);
		        	}
			     	
		    		if (in!=null) 
		    			in.close();
		    		if(uc!=null) 
		    			uc.disconnect();
		    		sm.release();
				}				
				catch (Exception e)
				{
					e.printStackTrace();
					sm.release();
				}
			}
		}).start();
		
		try {
			sm.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return responseBytes;
     	
    }

	public boolean getEditMode() {
		return isEditMode;
	}


    protected boolean cacheTile(int zoom, Tile tile, byte[] data, int iLen) {
        if (pStorage != null) {
            return pStorage.cacheTile(zoom, tile, data, iLen);
        }

        ensureDirectory(String.format("%s/%d", cacheDirectory, zoom));
        String filePath = String.format("%s/%d/%d.dat",
                cacheDirectory, zoom, tile.num);

        FileWriter file = new FileWriter();
        file.open(filePath, true);
        String lastModifiedString = String.format("%d", tile.lastModified);
        int len = lastModifiedString.length();
        file.write(len);
        file.write(lastModifiedString);
        file.write(data);
        file.close();
        return true;
    }

    protected byte[] loadTile(Tile tile, int zoom) {
        byte[] data = null;

        if (pStorage != null) {
            return pStorage.loadTile(tile, zoom);
        }

        String filePath = String.format("%s/%d/%d.dat",
                cacheDirectory, zoom, tile.num);
        data = FileReader.readAll(filePath);
        if (data == null)
        	return null;
        
        // first byte is the length of the last-modified string that follows it
        int len = data[0];
        tile.lastModified = Long.parseLong(new String(data, 1, len));
        byte[] tileData = new byte[data.length - (len+1)];
        System.arraycopy(data, len+1, tileData, 0, tileData.length);
        return tileData;
    }
    private void deleteRecursively(File file){
		if (file.exists()){  
            if (file.isFile()){  
                file.delete();  
            }  
            else if(file.isDirectory()){  
                File[] files = file.listFiles();  
                for(int i = 0; i < files.length; i++){  
                	deleteRecursively(files[i]);  
                }  
            }  
            file.delete();  
        }  
        else{  
            System.out.println("\u6240\u5220\u9664\u7684\u6587\u4ef6\u4e0d\u5b58\u5728\uff01\n");  
        }  
	}

    protected void clearCache(){
        if (pStorage != null) {
            pStorage.clearCache();
        }
        else
        {
        	String filePath = String.format("%s/",cacheDirectory);
        	deleteRecursively(new File(filePath));
        }
    }

    protected byte[] SendRequest(final String url0, final String userName, final String password, final String content, final String headName, final String headValue, final DefaultHandler handler) {
	responseBytes = null;
	final Semaphore sm = new Semaphore(1);
	try {
		sm.acquire();
	} catch (InterruptedException e) {
		e.printStackTrace();
	}
	
	new Thread(new Runnable() {			
		public void run() {
			try {
	    		URL lUrl=new URL(url0);
	    		HttpURLConnection conn = (HttpURLConnection) lUrl.openConnection();
	    		
	    		if(userName!=null && userName!=""){
	    			String auth = userName + ":" + password;
	    			String encodedAuth = Base64.encode(auth.getBytes());
	    			conn.setRequestProperty("Authorization", "Basic " + encodedAuth);
	    		}
	    		
	    		byte[] curContent = null;
        		curContent = content.getBytes("UTF-8");
        		conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        		conn.setRequestProperty("Content-Length", String.format("%d", curContent.length));
        		if (headName != null && headValue != null)
        			conn.setRequestProperty(headName, headValue);
        		conn.setDoOutput(true);
	    		OutputStream outputStream = conn.getOutputStream();
	    		outputStream.write(curContent);
	    		outputStream.flush();
	    		outputStream.close();

	    		int responseCode= conn.getResponseCode();
	    		if (responseCode!=200)
				{
	    			conn.disconnect();
	    			sm.release();
					throw new IOException("Response code not ok");
				}
	    		InputStream in = conn.getInputStream();
	    		try {
	    		
	    		if (handler == null) {
		        	int size = conn.getContentLength();
		    		if (size <= 0)
		    			size = 2048000;

		    		responseBytes = new byte[size];
		    
			     	int count = 0, realCount = 0;
			     	// never read past the end of the buffer
			     	while (realCount < size && (count = in.read(responseBytes, realCount, Math.min(1024, size - realCount))) != -1)
			     		realCount += count;

			     	if (size != realCount) {
		     			byte[] realBytes = responseBytes;
		        		responseBytes = new byte[realCount];
		        		System.arraycopy(realBytes, 0, responseBytes, 0, realCount);
		        	}
	    		}
				else {
					SAXParserFactory factory;
					SAXParser parser;

					factory = SAXParserFactory.newInstance();
					try {
						// reject DTDs so that external entities are never resolved
						factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					} catch (Exception ignored) {
						// the parser does not support this feature
					}
					parser = factory.newSAXParser();
					parser.parse(in, (DefaultHandler)handler);
				}
	    		} finally {
	    		if (in!=null) in.close();
	    		if(conn!=null) conn.disconnect();
	    		}
	    		sm.release();
			}				
			catch (Exception e)
			{
				e.printStackTrace();
				sm.release();
			}
		}
	}).start();
	
	try {
		sm.acquire();
	} catch (InterruptedException e) {
		e.printStackTrace();
	}

	return responseBytes; 
    }

    protected byte[] SendRequest(String server, int port, String username, String password, String path, String content, String headName, String headValue, DefaultHandler handler) {
        String address = String.format("http://%s:%d/%s", server, port, path);
        return SendRequest(address, username, password, content, headName, headValue, handler);
    }

    protected int parseWFSTResult(byte[] b, WFSTransactionType action) {
        if (b == null)
            return 0;

		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			try {
				// reject DTDs so that external entities are never resolved
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (Exception ignored) {
				// the parser does not support this feature
			}
			SAXParser parser = factory.newSAXParser();
			WFSTResultHandler handler = new WFSTResultHandler();
			String content = new String(b, 0, b.length, "UTF-8");
			parser.parse(new InputSource(new StringReader(content)), (DefaultHandler)handler);

			switch (action) {
				case Insert:
					return handler.totalInserted;
					
				case Update:
					return handler.totalUpdated;
					
				case Delete:
					return handler.totalDeleted;
					
				default:
					return 0;
			}
		}
		catch (Exception e){
				e.printStackTrace();
		}

		return 0;
    }

    @Override
    public void cancel() {
        cancelFlag = true;
        tileWorker.cancelAll();
        synchronized (mWorking) {
            mWorking.clear();
        }
        synchronized (workQueue) {
            workQueue.clear();
        }
    }
    
    @Override
    public void draw(IDisplay display) {
    	float cScale = display.getDisplayTransformation().getZoom();
        if (minimumScale > cScale || cScale > maximumScale)
            return;
        if (!getVisible())
            return;

        if (url == null)
            return;

        cancelFlag = false;
        this.display = display;

        int zoomIndex, i,j;
        byte level;
        Point pt;
        TileMatrix tm;

        DisplayTransformation trans = (DisplayTransformation)display.getDisplayTransformation();
        double zoom = trans.getZoom();
        float[] bkResolutions = resolutions;
        int bkResolutionCount = resolutionCount;

        // pick the finest resolution that is not finer than the current zoom
        scaleFactor = 0;
        for (zoomIndex=0; zoomIndex<bkResolutionCount; zoomIndex++) {
            scaleFactor = bkResolutions[zoomIndex] / trans.getZoom();
            if (zoomIndex == 0 && scaleFactor <= 1)
                break;
            if (scaleFactor < 1) {
                zoomIndex--;
                scaleFactor = bkResolutions[zoomIndex] / trans.getZoom();
                break;
            }
        }

        tileWidth = (int)(initialTileWidth * scaleFactor);
        tileHeight = (int)(initialTileHeight * scaleFactor);
        level = (byte)zoomIndex;
        if (zoomIndex == bkResolutionCount)
            level--;
        trans.setZoomIndexWithoutZoom(level);

        tm = grids[level].collectTiles(trans.getVisibleBounds());
        qr = tm;

        if (tm.cells == null)
            return;

        pt = new Point();

        if (tm.rows == 0 || tm.cols == 0)
            return;
        Point corner = new Point(tm.cells[0][0].mbr.getXMin(), tm.cells[0][0].mbr.getYMax());
        float angle = trans.getAngle();
        if (angle != 0) {
            trans.setAngle(0);
            trans.fromMapPoint(corner, pt);
            trans.setAngle(angle);
        }
        else
            trans.fromMapPoint(corner, pt);

        int dx = (int)pt.getX();
        int dy = (int)pt.getY();
        tm.marginX = (short)dx;
        tm.marginY = (short)dy;


        if (angle != 0) {
            display.getCanvas().save();
            display.getCanvas().rotate((float)(trans.getAngle() * 180 / Math.PI), (float)trans.getDeviceFrame().getWidth() / 2.0f,
                    (float)trans.getDeviceFrame().getHeight() / 2.0f);
        }
        tilePaint.setAlpha(alpha);
        if (clipMode) {
            display.getCanvas().save();
            display.getCanvas().clipRect(clipRect);
        }

        boolean loadImage = false;
        Tile curTile = null;
        tileCount = tm.rows * tm.cols;
        totalTileCount = tm.rows * tm.cols;
        int finishedTileCount = 0;
        if (backgroundLevel != 0) {
            // draw already loaded tiles of a neighbouring level as background
            int tmplevel = 0;
            if (backgroundLevel > 0 && level > 0)
                tmplevel = level - 1;
            else if (backgroundLevel < 0 && level < resolutionCount-1)
                tmplevel = level + 1;

            double scale = bkResolutions[tmplevel] / zoom;
            TileMatrix tmpTM = grids[tmplevel].collectTilesAlt(trans.getVisibleBounds());
            if (tmpTM.cells == null || tmpTM.rows == 0 || tmpTM.cols == 0) {
                if (clipMode)
                    display.getCanvas().restore();
                if (angle != 0)
                    display.getCanvas().restore();
                return;
            }
            Point tmpCorner = new Point(tmpTM.cells[0][0].mbr.getXMin(), tmpTM.cells[0][0].mbr.getYMax());
            if ((angle = trans.getAngle()) != 0) {
                trans.setAngle(0);
                trans.fromMapPoint(tmpCorner, pt);
                trans.setAngle(angle);
            }
            else
                trans.fromMapPoint(tmpCorner, pt);
            dx = (int)pt.getX();
            dy = (int)pt.getY();
            tmpTM.marginX = (short)dx;
            tmpTM.marginY = (short)dy;

            int tileDrawWidth = (int)(initialTileWidth * scale);
            int tileDrawHeight = (int)(initialTileHeight * scale);
            for (i=0; i<tmpTM.rows; i++) {
                int yPos = tmpTM.marginY - i * tileDrawHeight;
                int xPos = tmpTM.marginX;
                for (j=0; j<tmpTM.cols; j++) {
                    curTile = tmpTM.cells[i][j];
                    if (curTile.image != null)
                        tileLoaded(curTile, null, 0, null, 0, xPos, yPos, false, null,
                                tileDrawWidth, tileDrawHeight);
                    xPos += tileDrawWidth;
                }
            }
        }

        if (pStorage != null)
            pStorage.beginCacheTile();
        for (i=0; i<tm.rows; i++) {
            int yPos = tm.marginY - i * tileHeight;
            int xPos = tm.marginX;
            for (j=0; j<tm.cols; j++) {
                byte[] data;
                loadImage = false;
                curTile = tm.cells[i][j];
                data = null;
                if (curTile.image == null) {
                    loadImage = pStorage != null && pStorage.has(curTile, level);
                    if (offlineMode)
                        data = pngTemplate;
                    if (!loadImage) {
                        curTile.zoom = level;
                        if(styleName==null){
                        	curTile.makeURL(url, encodedLayerName, format, projection, baseTileWidth, baseTileHeight, transparent);
                        }else{
	                        curTile.makeURL(url, encodedLayerName, format, styleName, grids[level].getName());
                        }
                        
                        if (cancelFlag) {
                        	xPos += tileWidth;
                        	continue;
                        }
                        synchronized (mWorking) {
                            if (mWorking.containsKey(curTile.toString())) {
                            	xPos += tileWidth;
                            	continue;
                            }
                        }
                        synchronized (mWorking) {
                            if (mWorking.containsKey(curTile.toString())) {
                            	xPos += tileWidth;
                            	continue;
                            }
                            tileWorker.requestTile(curTile, 0, xPos, yPos);
                            mWorking.put(curTile.toString(), (Object)curTile);
                        }
                    }
                    else {
                        if (mapControl.drawOnScreen) {
                            synchronized (mWorking) {
                                if (mWorking.containsKey(curTile.toString())) {
                                	xPos += tileWidth;
                                	continue;
                                }
                            }
                            synchronized (mWorking) {
                                if (mWorking.containsKey(curTile.toString())) {
                                	xPos += tileWidth;
                                	continue;
                                }
                                tileWorker.loadFromStorage(curTile, pStorage, level);
                                mWorking.put(curTile.toString(), (Object)curTile);
                            }
                        }
                        else {
                            data = loadTile(curTile, level);
                            tileLoaded(curTile, data, data == null ? 0 : data.length, null, 0, xPos, yPos, false, null, 0, 0);
                        }
                    }
                }
                else {
                    finishedTileCount++;
                    tileLoaded(curTile, null, 0, null, 0, xPos, yPos, false, null, 0, 0);
                }
                xPos += tileWidth;
            }

        }
        loadedTileCount = finishedTileCount;
        if (loadedTileCount == totalTileCount)
            mapControl.needRefresh--;

        if (clipMode) {
            display.getCanvas().restore();
        }
        if (angle != 0) {
            display.getCanvas().restore();
        }
    }

    @Override
    public synchronized void tileLoaded(Tile tile, byte[] b, int len, byte[] orgData, int orgDataLen, int x, int y, boolean working, TileDownloadThread curThread, int drawWidth, int drawHeight) {
        if (working && b == null) {
            int zoom = tile.zoom;
            cancel();
            return;
        }

        if (b != null) {
            if (tile.image != null)
                tile.image = null;
            if (curThread != null) {
                if (curThread.cancelled) {
                    System.out.println("cancel");
                    return;
                }
            }
            tile.image = new Image();
            long t = System.currentTimeMillis();
            boolean ret = tile.image.parse(b, 0, len);
            t = System.currentTimeMillis() - t;
            
            tile.decodeTime = t;
            
            if (curThread != null) {
                if (curThread.cancelled) {
                    System.out.println("cancel");
                    return;
                }
            }

            if (working) {
                synchronized (mWorking) {
                    mWorking.remove(tile.toString());
                    if (curThread != null)
                    	cacheTile(tile.zoom, tile, b, len);
                }
            }
            if (ret == false) {
                if (tile.image != null)
                    tile.image = null;
            }
            else {
                // keep at most cacheHighMark decoded tiles, trimming down to cacheLowMark
                synchronized (tileCache) {
                    tileCache.offer(tile);
                    if (tileCache.size() > cacheHighMark) {
                        while (tileCache.size() > cacheLowMark) {
                            Tile evicted = (Tile)tileCache.poll();
                            if (evicted == null)
                                break;
                            if (evicted.image != null) {
                                evicted.image.clear();
                                evicted.image = null;
                                evicted.lastModified = -1;
                            }
                        }
                    }
                }
            }
        }

        if (curThread != null) {
            if (curThread.cancelled) {
                System.out.println("cancel");
                return;
            }
        }

        if (tile.image != null && !working) {
            if (scaleFactor != 1)
                tile.image.draw(display.getCanvas(), x, y,
                        drawWidth == 0 ? tileWidth : drawWidth, drawHeight == 0 ? tileHeight : drawHeight, tilePaint);
            else
                tile.image.draw(display.getCanvas(), x, y, tilePaint);
        }

        if (curThread != null) {
            if (curThread.cancelled) {
                System.out.println("cancel");
                return;
            }
        }

        tileCount--;

        if (working) {
            IEnvelope mapVisBounds = mapControl.getDisplay().getDisplayTransformation().getVisibleBounds();
            if (tile.mbr.getXMax() > mapVisBounds.getXMin() && tile.mbr.getXMin() < mapVisBounds.getXMax() &&
                    tile.mbr.getYMax() > mapVisBounds.getYMin() && tile.mbr.getYMin() < mapVisBounds.getYMax()) {
                if (mapControl.isMoving == false) {
                    if (mapControl.drawOnScreen)
                        mapControl.refresh2();
                    else
                        mapControl.refresh();
                }
            }
        }

        if (tileCount == 0 && pStorage != null)
            pStorage.endCacheTile();
    }

    @Override
    public boolean delete() {
        return false;
    }

    public void setTransparent(boolean transarent) {
        this.transparent = transarent;
    }

    public boolean getTransparent() {
        return transparent;
    }

    public void setBackgroudFlag(int backgroundLevel) {
        this.backgroundLevel = backgroundLevel;
    }







    private boolean isArcGis;
    protected String username;
    protected String password;
    protected String server;
    protected int port;
    protected String page;
    protected String WMSServerUrl;
    protected String WFSServerUrl;
    protected String Namespace;
	protected String namespaceURL;
    protected int geometryType;
    protected String curEditLayer;
    protected Vector fieldNames = new Vector();
    protected String idField;
    protected IFeatureClass fClass;
    protected String shapeFieldName;
    protected GetFeatureResult getFeatureResult; 
    protected boolean isEditMode;
	protected IGetFeatureListener gfListener;
	public static String ShapeFieldName = "the_geom";
	private boolean transparent;

    protected String url;
    private String encodedLayerName;
    protected TileGrid[] grids;
    protected String projection;
    protected IEnvelope maxExtent;
    protected float[] resolutions;
    protected int resolutionCount;
    boolean lonLatOrder;
    private String styleName;
    protected String format;
    private int baseTileWidth;
    private int baseTileHeight;
    private int tileWidth;
    private int tileHeight;
    private int initialTileWidth; 
    private int initialTileHeight;
    private double scaleFactor;
    private int backgroundLevel;
    private IDisplay display;

    private String cacheDirectory;
    protected TileMatrix qr;
    protected int tileCount;
    private int loadedTileCount;
    private int totalTileCount;
    protected ITileStorage pStorage;
    private String cacheName;
    protected boolean checked;

	protected final HashMap mWorking;
    private byte[] responseBytes;
    private TileLoadPool tileWorker;
    private PriorityQueue workQueue;

    MapControl mapControl;

    private boolean offlineMode = false;

    private Paint tilePaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private static int cacheLowMark;
    private static int cacheHighMark;
    private static Queue tileCache;
    private static Bitmap gridBitmap;
    // PNG image data
    private static byte pngTemplate[] = {
        (byte)0x89, (byte)0x50, (byte)0x4E, (byte)0x47, (byte)0x0D, (byte)0x0A, (byte)0x1A, (byte)0x0A, // signature
        (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x0D, (byte)0x49, (byte)0x48, (byte)0x44, (byte)0x52,
        (byte)0x00, (byte)0x00, (byte)0x01, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x01, (byte)0x00,
        (byte)0x08, (byte)0x03, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x6B, (byte)0xAC, (byte)0x58,
        (byte)0x54, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x03, (byte)0x50, (byte)0x4C, (byte)0x54,
        (byte)0x45, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0xA7, (byte)0x7A, (byte)0x3D, (byte)0xDA,
        (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x01, (byte)0x74, (byte)0x52, (byte)0x4E, (byte)0x53,
        (byte)0x00, (byte)0x40, (byte)0xE6, (byte)0xD8, (byte)0x66, (byte)0x00, (byte)0x00, (byte)0x00,
        (byte)0x09, (byte)0x70, (byte)0x48, (byte)0x59, (byte)0x73, (byte)0x00, (byte)0x00, (byte)0x0E,
        (byte)0xC4, (byte)0x00, (byte)0x00, (byte)0x0E, (byte)0xC4, (byte)0x01, (byte)0x95, (byte)0x2B,
        (byte)0x0E, (byte)0x1B, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x54, (byte)0x49, (byte)0x44,
        (byte)0x41, (byte)0x54, (byte)0x78, (byte)0x9C, (byte)0xED, (byte)0xC1, (byte)0x01, (byte)0x01,
        (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x80, (byte)0x90, (byte)0xFE, (byte)0xAF, (byte)0xEE,
        (byte)0x08, (byte)0x0A, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
        (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
        (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
        (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
        (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
        (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
        (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
        (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
        (byte)0x00, (byte)0x18, (byte)0x01, (byte)0x0F, (byte)0x00, (byte)0x01, (byte)0x4D, (byte)0xF6,
        (byte)0xCA, (byte)0x06, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x49, (byte)0x45,
        (byte)0x4E, (byte)0x44, (byte)0xAE, (byte)0x42, (byte)0x60, (byte)0x82
    };
}
