/*
 * Loads map features from a grid-indexed vector data set on demand and keeps a running byte count
 * of what it holds in memory. init runs a native license check, builds one grid index per
 * configured grid file and reads the data header through a native parser. refreshNodes then finds
 * the grid cells covering a view envelope at a given scale, decodes their records into Feature
 * objects and exposes them flattened through getNodeCount and getNode. A background LoadDataThread
 * prefetches cells for the envelope given to beginBackground, while clearup and ClearupThread
 * empty cells when the shared loadedBytes counter grows. setDataSource and setGridIndexs must run
 * before init, and init before refreshNodes.
 */
package cn.braverex.gridgis.geodatabase;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.telephony.TelephonyManager;

import cn.braverex.gridgis.controls.App;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IClone;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.LinearRing;
import cn.braverex.gridgis.geometry.MultiLineString;
import cn.braverex.gridgis.geometry.MultiPoint;
import cn.braverex.gridgis.geometry.MultiPolygon;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;
import cn.braverex.gridgis.indexing.GridIndex;
import cn.braverex.gridgis.indexing.GridIndex2;
import cn.braverex.gridgis.indexing.GridNode;
import cn.braverex.gridgis.indexing.IGridIndex;
import cn.braverex.gridgis.indexing.IGridNode;
import cn.braverex.gridgis.util.Base64;
import cn.braverex.gridgis.util.Converter;
import cn.braverex.gridgis.util.FileReader;
import cn.braverex.gridgis.util.FileWriter;
import cn.braverex.gridgis.util.SplitFileJumpReader;
import cn.braverex.gridgis.util.SplitFileReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.UUID;
import java.util.Vector;

/**
 * One shared instance comes from getDataProvider. Its constructor starts both worker threads,
 * which then read grids, the scale arrays and header and update the static loadedBytes counter
 * alongside the calling thread.
 */
public final class DataProvider implements IDataProvider {
	/**
	 * Created lazily by getDataProvider; every later call returns this same object.
	 */
	private static IDataProvider instance;
	/**
	 * Base path of the cell data. The split block files are named this path plus a block number
	 * ("0", "1", ...), while LoadDataThread opens the path itself as one stream.
	 */
	private String dataSourcePath;
	/**
	 * One index per entry of gridNames, at the same position as its gridMinScales and
	 * gridMaxScales entries. An entry is null when createGridIndex failed for that file.
	 */
	public IGridIndex[] grids;
	private float[] gridMinScales;
	private float[] gridMaxScales;
	/**
	 * Set by setGridIndexs and set to null by init once grids has been built from it.
	 */
	private String[] gridNames;
	private String dicPath;
	/**
	 * Flattened cells from the last refreshNodes call, grid by grid and in ascending file offset
	 * within each grid; read through getNodeCount and getNode.
	 */
	private IGridNode[] gridNodes;
	protected int featureClassType;
	/**
	 * Byte size of each split block file. ByteRangeReader, SplitFileJumpReader and SplitFileReader
	 * all use it to turn an absolute offset into a file number and a position inside that file.
	 */
	private int splitBlockSize;
	private LoadDataThread loadDataThread =new LoadDataThread();
	private ClearupThread clearupThread;
	FileHeader header;
	/**
	 * Sum of getLength() of the cells counted as loaded, so it tracks record bytes, not heap use.
	 * The thresholds are 3,000,000 (refreshNodes calls clearup), 2,000,000 (background loading
	 * stops) and 1,000,000 (clearing stops).
	 */
	static int loadedBytes=0;
	/**
	 * These synchronized static helpers take the class lock, so the caller thread and both workers
	 * can change the counter without losing updates.
	 */
	static synchronized int addLoadedBytes(int length){
		loadedBytes+=length;
		return loadedBytes;
	}
	static synchronized int subtractLoadedBytes(int length){
		loadedBytes-=length;
		return loadedBytes;
	}
	static synchronized int getLoadedBytes(){
		return loadedBytes;
	}
	/**
	 * Both threads start at once but park in wait() until something activates them, so
	 * construction loads no data.
	 */
	private DataProvider() {
		loadDataThread.start();
		clearupThread=new ClearupThread();
		clearupThread.start();
	}
	/**
	 * Worker that empties loaded cells until the byte counter falls below 1,000,000, then runs the
	 * garbage collector and parks again. It waits on its own monitor while running is false.
	 */
	final class ClearupThread  extends Thread{
		private boolean running;
		private DataProvider owner=DataProvider.this;
		ClearupThread() {
			super("DataProvider.clearupThread thread");
			setPriority(Thread.MAX_PRIORITY);
		}
		@Override
		public void run() {
			while(true){
				if(!running){
					synchronized(ClearupThread.this){
						try {
							wait();
						} catch (Exception e) {
							e.printStackTrace();
						}
						continue;
					}
				}
				try{
					System.out.println("clearupThread is running");
					boolean isEnouth=false;
					// Visits grids in index order and stops at the first cell whose clearing
					// brings the counter under the limit, so cells in lower-numbered grids are
					// emptied first.
					for(byte i=0;i<owner.grids.length;i++){
						IGridNode[] nodes1;
						// A grid whose scale range contains 0 gives up only the nodes from
						// getOtherNodes(true); any other grid gives up every node it has.
						if(0>=owner.gridMinScales[i] && 0<=owner.gridMaxScales[i])
							nodes1=owner.grids[i].getOtherNodes(true);
						else
							nodes1=owner.grids[i].getNodes();
						if(nodes1!=null){
							for(short j=0;j<nodes1.length;j++){
								// Cells that hold no features are skipped, so their length is
								// never subtracted here.
								if(!nodes1[j].getIsLoaded())continue;
								nodes1[j].clearFeatures();
								subtractLoadedBytes(nodes1[j].getLength());
								loadedBytes=getLoadedBytes();
								if(loadedBytes<1*1000000){
									isEnouth=true;
									break;
								}
							}
							if(isEnouth)
								break;
						}
					}
					// Runs after a full or partial pass, so freed feature objects can be collected
					// before new cells are loaded.
					System.gc();
					running=false;
				}catch(OutOfMemoryError e){
					e.printStackTrace();
					
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			
		}
	}
	/**
	 * Low-priority prefetcher. beginBackground gives it an envelope and a scale, and it fills
	 * cells of the matching grids until the byte counter passes 2,000,000, running becomes false,
	 * or no more load orders produce cells.
	 */
	final class LoadDataThread extends Thread{
		private boolean running;
		/**
		 * Private copies of the last envelope and scale passed to setEnvelope; the run loop reads
		 * them on each pass.
		 */
		private IEnvelope envelope;
		private float scale;
		private DataProvider owner=DataProvider.this;
		LoadDataThread() {
			super("DataProvider.loadDataThread thread");
			setPriority(Thread.MIN_PRIORITY);
		}
		/**
		 * When r is true, wakes the run loop that is blocked in wait() on this thread's monitor.
		 */
		public final void setActive(boolean r){
			running=r;
			running=false;
			if(r)
				synchronized(LoadDataThread.this){
					// notify Worker thread to process it.
					notify();
				}
		}
		/**
		 * Keeps the result of Clone() rather than the caller's object, so the caller can keep
		 * changing its envelope while this thread works.
		 */
		public final void setEnvelope(IEnvelope envelope,float scale){
			if (this.envelope != null){
				this.envelope = null;
			}
			this.envelope = (IEnvelope)((IClone)envelope).Clone();
			this.scale=scale;
		}
		@Override
		public void run() {
			while(true){
				// Parks the loop. After a notify or an interrupt-free wake-up it goes back to the
				// top and checks running again.
				if(!running){
					synchronized(LoadDataThread.this){
						try {
							wait();
						} catch (Exception e) {
							e.printStackTrace();
						}
						continue;
					}
				}
				// Over the 2,000,000-byte budget nothing is loaded, and the thread asks to be
				// deactivated instead.
				if(getLoadedBytes()>2*1000000){
					owner.loadDataThread.setActive(false);
					continue;
				}
				
				for(byte i=0;i<grids.length;i++){
					// Example with scale 1000: a grid qualifies if its max scale is above 800 or
					// its min scale is below 1200.
					if(gridMaxScales[i]>0.8*scale || gridMinScales[i]<1.2*scale){
						IGridNode[] nodes1= grids[i].recCoverGrids(envelope.getXMin(), envelope.getYMin(),
								envelope.getXMax(), envelope.getYMax());
						if(nodes1!=null){
							// Bubble sort by ascending file offset, for example offsets
							// [300,100,200] become [100,200,300]. fillNodesFromStream only skips
							// forward, so cells must arrive in file order.
							for(int m=1;m<=nodes1.length-1;m++){
								for(int o=nodes1.length-1;o>=m;o--){
									if(nodes1[o].getOffset()<nodes1[o-1].getOffset()){
										IGridNode nd=nodes1[o];
										nodes1[o]=nodes1[o-1];
										nodes1[o-1]=nd;
									}
								}
							}
							// Each call opens a new stream at the start of the file, because
							// fillNodesFromStream skips relative to position 0 and closes the
							// stream itself.
							try{
								File f=new File(dataSourcePath);
								fillNodesFromStream(new FileInputStream(f), grids[i], nodes1);
							}catch(Exception e){
								System.out.println("DataProvider.refreshNodes error"+e.getMessage());
								e.printStackTrace();
							}
							if(!running)
								break;
						}
					}
				}
				if(running){
					// Second pass that walks load-order values 1 to 99, each time filling the
					// cells that getOutGridsByLayerId returns for that value. These calls use only
					// grids whose range strictly contains the scale.
					byte tmpLoadOrd=1;
					while(tmpLoadOrd<100){
						boolean bIsLoaded=true;
						for(byte i=0;i<grids.length;i++){
							if(gridMinScales[i]<scale && gridMaxScales[i]>scale){
								IGridNode[] nodes1 =grids[i].getOutGridsByLayerId(tmpLoadOrd, false);
								if(nodes1!=null){
									bIsLoaded=false;
									for(int m=1;m<=nodes1.length-1;m++){
										for(int o=nodes1.length-1;o>=m;o--){
											if(nodes1[o].getOffset()<nodes1[o-1].getOffset()){
												IGridNode nd=nodes1[o];
												nodes1[o]=nodes1[o-1];
												nodes1[o-1]=nd;
											}
										}
									}
									try{
										File f=new File(dataSourcePath);
										fillNodesFromStream(new FileInputStream(f), grids[i], nodes1);
									}catch(Exception e){
										System.out.println("DataProvider.refreshNodes error"+e.getMessage());
										e.printStackTrace();
									}
									if(!running)
										break;
								}
							}
						}
						if(!running)
							break;
						// The order value advances only while at least one grid still returned
						// cells for it. The first value for which no grid returns cells ends
						// prefetching and deactivates the thread.
						if(!bIsLoaded)
							tmpLoadOrd++;
						else{
							setActive(false);
							break;
						}
					}
				}
			}
		}
		/**
		 * Decodes cell records from a single stream of the whole data file. Each feature holds, in
		 * order: an optional binary serial number, an object offset, a fixed-width name text,
		 * optional serial-number and code texts, and then the geometry. The bytes of each layer
		 * follow one another in the order given by getLayerIds.
		 */
		private void fillNodesFromStream(InputStream stream,IGridIndex grid,IGridNode[] nodes){
			byte[] layerIds=grid.getLayerIds();
			try{
				// Absolute stream position after the last cell read. Skipped or empty cells read
				// nothing, so the next skip is still measured from here.
				int offsetMoved=0;
				for(int i=0;i<nodes.length;i++){
					if(nodes[i].getIsLoaded())
						continue;
					// A cell with no features is marked loaded without reading any bytes and
					// without adding to the counter.
					if(nodes[i].getFeatureCount()==0){
						nodes[i].setIsLoaded(true);
						continue;
					}
					// Skips forward from the current position to the cell start. For example,
					// offsetMoved 1000 and offset 1500 skip 500 bytes.
					stream.skip(nodes[i].getOffset()-offsetMoved);
					byte[] content=new byte[nodes[i].getLength()];
					stream.read(content);
					int pos=0;
					for(byte j=0;j<layerIds.length;j++){
						LayerParameter lp=owner.header.layers[layerIds[j]];
						byte fieldCount=lp.propertyFieldCount;
						// Layer types 3, 4 and 12 carry name, serial and code fields; types 5 and
						// 10 carry name and serial; any other type carries only the name. Serial
						// and code are stored as text in this layout.
						int keyFieldCount=1;
						switch(lp.type){
							case 3:
							case 4:
							case 12:
								keyFieldCount=3;
								break;
							case 5:
							case 10:
								keyFieldCount=2;
								break;
						}
						for(short k=0;k<nodes[i].getFeatureCountByLayerId(j);k++){
							int serialNumber=0;
							// Only single-key layers store the serial number as a 4-byte
							// little-endian int in front of the object offset.
							if(keyFieldCount==1)
							{
								serialNumber= Converter.bytesToIntLittleEndian(content, pos);
								pos+=4;
							}
							int objectOffset=Converter.bytesToIntLittleEndian(content, pos);
							pos+=4;
							// The key fields are the last keyFieldCount property fields. For
							// example, with 6 fields and 3 keys, field 3 is the name, field 4 the
							// serial text and field 5 the code text.
							int index=fieldCount-keyFieldCount;
							String objectName=new String(content,pos,lp.fields[index].length,"UTF-8").trim();
							pos+=lp.fields[index].length;
							
							if(keyFieldCount>1){
								
								serialNumber=Integer.parseInt(new String(content,pos,lp.fields[index+1].length,"UTF-8").trim());
								pos+=lp.fields[index+1].length;
							}
							int code=0;
							if(keyFieldCount>2){
								code=Integer.parseInt(new String(content,pos,lp.fields[index+2].length,"UTF-8").trim());
								pos+=lp.fields[index+2].length;
							}
							IGeometry feature=null;
							// Types 1, 3, 5 and 8 are decoded here; any other type leaves feature
							// null, and it is added that way.
							switch(lp.type){
								case 1:
									feature=new Point();
									((IPoint)feature).setX(Converter.bytesToFloatLittleEndian(content, pos));
									if(((IPoint)feature).getX()<0)
										System.out.println("-----");
									pos+=4;
									((IPoint)feature).setY(Converter.bytesToFloatLittleEndian(content, pos));
									pos+=4;
									break;
								// Line layer layout: an envelope of four floats, partCount,
								// totalPointCount, then partCount start indexes, then 8 bytes (x,
								// y) per point.
								case 3:
									IEnvelope e=new Envelope();
									e.setXMin(Converter.bytesToFloatLittleEndian(content, pos));
									pos+=4;
									e.setYMin(Converter.bytesToFloatLittleEndian(content, pos));
									pos+=4;
									e.setXMax(Converter.bytesToFloatLittleEndian(content, pos));
									pos+=4;
									e.setYMax(Converter.bytesToFloatLittleEndian(content, pos));
									pos+=4;
									int partCount=Converter.bytesToIntLittleEndian(content, pos);
									pos+=4;
									int totalPointCount=Converter.bytesToIntLittleEndian(content, pos);
									pos+=4;
									// Adding totalPointCount as the last entry lets part p span
									// partInd[p] to partInd[p+1]. For example, starts [0,4] with a
									// total of 10 give parts of 4 and 6 points.
									int[] partInd=new int[partCount+1];
									for(int p1=0;p1<partCount;p1++){
										partInd[p1]=Converter.bytesToIntLittleEndian(content, pos);
										pos+=4;
									}
									partInd[partCount]=totalPointCount;
									MultiLineString ms=new MultiLineString(partCount,e);
									for(int p1=0;p1<partCount;p1++){
										LineString ls=new LineString(partInd[p1+1]-partInd[p1],e);
										int p2=0;
										for(int p3=partInd[p1];p3<partInd[p1+1];p3++){
											IPoint pt1=new Point();
											pt1.setX(Converter.bytesToFloatLittleEndian(content, pos));
											pos+=4;
											pt1.setY(Converter.bytesToFloatLittleEndian(content, pos));
											pos+=4;
											ls.setPoint(p2++, pt1);
										}
										ms.setGeometry(p1, ls);
									}
									// A single-part line is stored as its LineString rather than a
									// one-element MultiLineString.
									if(ms.getNumGeometries()==1){
										feature=ms.getGeometry(0);
									}else{
										feature=ms;
									}
									break;
								// Polygon layer layout: the same as the line layout, except that
								// each part is read as a LinearRing.
								case 5:
									IEnvelope envelope=new Envelope();
									envelope.setXMin(Converter.bytesToFloatLittleEndian(content, pos));
									pos+=4;
									envelope.setYMin(Converter.bytesToFloatLittleEndian(content, pos));
									pos+=4;
									envelope.setXMax(Converter.bytesToFloatLittleEndian(content, pos));
									pos+=4;
									envelope.setYMax(Converter.bytesToFloatLittleEndian(content, pos));
									pos+=4;
									partCount=Converter.bytesToIntLittleEndian(content, pos);
									pos+=4;
									totalPointCount=Converter.bytesToIntLittleEndian(content, pos);
									pos+=4;
									partInd=new int[partCount+1];
									for(int p1=0;p1<partCount;p1++){
										partInd[p1]=Converter.bytesToIntLittleEndian(content, pos);
										pos+=4;
									}
									partInd[partCount]=totalPointCount;
									LinearRing[] ps=new LinearRing[partCount];
									for(int p1=0;p1<partCount;p1++){
										LinearRing poly1=new LinearRing(partInd[p1+1]-partInd[p1],envelope);
										int p2=0;
										for(int p3=partInd[p1];p3<partInd[p1+1];p3++){
											IPoint pt1=new Point();
											pt1.setX(Converter.bytesToFloatLittleEndian(content, pos));
											pos+=4;
											pt1.setY(Converter.bytesToFloatLittleEndian(content, pos));
											pos+=4;
											poly1.setPoint(p2++, pt1);
										}
										ps[p1]=poly1;
									}
									
									// A ring whose isCCW() is false starts a new polygon, and each
									// later ring with isCCW() true becomes a hole of the latest
									// such polygon. For example, [false, true, false, true, true]
									// gives flag 2 with ringCount [1,2].
									boolean[] isCcw=new boolean[partCount];
									int flag=0;
									int[] ringCount=new int[partCount];//记录内插环的个数
									if(partCount>1){
										for(int p1=0;p1<partCount;p1++){
											isCcw[p1]=ps[p1].isCCW();
											if(!isCcw[p1])
												flag++;
											else{
												if(flag>0)
													ringCount[flag-1]++;
											}
										}
									}else{
										// A single ring is taken as one polygon without testing
										// its orientation.
										flag=1;
									}
									if(flag==1){
										if(partCount>1){
											Polygon p=new Polygon(ps[0],partCount-1);
											for(int p1=1;p1<partCount;p1++){
												p.setInteriorRing(p1-1, ps[p1]);
											}
											feature=p;
										}else{
											feature=new Polygon(ps[0]);
										}
									}else{
										// Builds flag polygons in ring order. ps[0] opens the
										// first one, and each later ring with isCCW() false stores
										// the current polygon and opens the next one, which is
										// sized by ringCount.
										MultiPolygon mp=new MultiPolygon(flag,envelope);
										ps[0].recalcEnvelope();
										Polygon pl=new Polygon(ps[0],ringCount[0]);
										int p1=0;
										int p2=0;
										for(int p3=1;p3<partCount;p3++){
											if(!isCcw[p3]){
												mp.setGeometry(p1++, pl);
												ps[p3].recalcEnvelope();
												pl=new Polygon(ps[p3],ringCount[p1]);
												p2=0;
											}else{
												pl.setInteriorRing(p2++, ps[p3]);
											}
										}
										mp.setGeometry(p1, pl);
										feature=mp;
									}
									break;

								// Multipoint layout: an envelope of four floats, a point count,
								// then 8 bytes per point.
								case 8:
									IEnvelope ee=new Envelope();
									ee.setXMin(Converter.bytesToFloatLittleEndian(content, pos));
									pos+=4;
									ee.setYMin(Converter.bytesToFloatLittleEndian(content, pos));
									pos+=4;
									ee.setXMax(Converter.bytesToFloatLittleEndian(content, pos));
									pos+=4;
									ee.setYMax(Converter.bytesToFloatLittleEndian(content, pos));
									pos+=4;
									
									int numPt=Converter.bytesToIntLittleEndian(content, pos);
									pos+=4;
									MultiPoint points=new MultiPoint(numPt,ee);
									for(int m=0;m<numPt;m++){
										Point pt=new Point();
										pt.setX(Converter.bytesToFloatLittleEndian(content, pos));
										pos+=4;
										pt.setY(Converter.bytesToFloatLittleEndian(content, pos));
										pos+=4;
										points.setGeometry(m, pt);
									}
									feature=points;
									break;
							}
							// Stored under layer position j and feature index k within that layer.
							nodes[i].addFeature(new Feature(feature,objectName,serialNumber,code,objectOffset),j, k);
						}
					}
					// Diagnostic only: it prints when the bytes consumed differ from the cell
					// length, but it still marks the cell loaded.
					if(nodes[i].getLength()!=pos)
						System.out.println("!==");
					offsetMoved=nodes[i].getOffset()+nodes[i].getLength();
					nodes[i].setIsLoaded(true);
					// When this cell pushes the counter past 2,000,000, prefetching stops at once
					// and the remaining cells stay unloaded.
					int tmpLoadedBytes=addLoadedBytes(nodes[i].getLength());
					if(tmpLoadedBytes>2*1000000){
						owner.loadDataThread.setActive(false);
						stream.close();	
						return;
					}
					if(!running){
						stream.close();	
						return;
					}
				}
				stream.close();	
			}catch(OutOfMemoryError e){
				System.out.println("fillNodesThreaduse error:"+e.toString());
				e.printStackTrace();
			}catch(Exception e){
				System.out.println("fillNodesThreaduse error:"+e.getMessage());
				e.printStackTrace();
			}
		}
	}
	/**
	 * Built by setDataSource; null until that has been called.
	 */
	public final String getDicPath(){
		return dicPath;
	}
	/**
	 * Empties cells synchronously until the counter drops below 1,000,000. Grids whose scale range
	 * contains the given scale give up only the nodes from getOtherNodes(true), while other grids
	 * give up all their nodes.
	 */
	public void clearup(float scale) {
		System.out.println("clearup");
		boolean isEnouth=false;
		for(byte i=0;i<grids.length;i++){
			IGridNode[] nodes;
			if(scale>=gridMinScales[i] && scale<=gridMaxScales[i])
				nodes=grids[i].getOtherNodes(true);
			else
				nodes=grids[i].getNodes();
			if(nodes==null || nodes.length==0)
				continue;
			for(short j=0,length=(short)nodes.length;j<length;j++){
				// Null slots, such as cells with zero length in a GridIndex, are skipped.
				if(nodes[j]==null)continue;
				nodes[j].clearFeatures();
				subtractLoadedBytes(nodes[j].getLength());
				loadedBytes=getLoadedBytes();
				// Stops at the first cell that brings the counter below the limit, even partway
				// through a grid.
				if(loadedBytes<1*1000000){
					isEnouth=true;
					break;
				}
			}
			if(isEnouth)
				break;
		}
		// Asks the runtime to reclaim the feature objects that were just released.
		System.gc();
	}
	/**
	 * Lazily creates the instance on first call, which also starts both worker threads.
	 */
	public static final IDataProvider getDataProvider() {
		if (instance == null) {
			instance = new DataProvider();
		}
		return instance;
	}
	/**
	 * Implemented in native code. init and the helpers below rely only on their results: 1 means
	 * accepted, -1 leads to the permission message, and a device code string "-1" leads to the
	 * same message.
	 */
	private native static int yhrghgkohfdasug(byte[] license, TelephonyManager tele, String packageName, int key1, String key2, int key2sign);
	public native static String oyjhnd(TelephonyManager tele, String packageName);
	public native static String cxzvasf0(TelephonyManager tele, String packageName, String uuid, int uuidsign);
	/**
	 * Passes the result of drtfbxfdg as the uuid argument, which is null when one of the two .sn
	 * files already exists.
	 */
	public static String cxzvasf(TelephonyManager tele, String packageName, int key1) {
		return  cxzvasf0(tele, packageName, drtfbxfdg(tele, packageName), key1);
	}
	public native static String aggewar();
	public native static int getLastErr();
	/**
	 * Returns null when either .sn file named from the cxzvasf0 codes for sign 1 and then -1
	 * exists in the external storage root. Otherwise it returns an identifier kept in a file whose
	 * path is built from Base64.restore.
	 */
	public static String drtfbxfdg(TelephonyManager tele, String packageName) {
		String dc1 = cxzvasf0(tele, packageName, null, 1) + ".sn";
		String path = Environment.getExternalStorageDirectory().getPath();
		String pp = path + "/" + dc1;
		if (new File(pp).exists())
			return null;
		String dc2 = cxzvasf0(tele, packageName, null, -1) + ".sn";
		pp = path + "/" + dc2;
		if (new File(pp).exists())
			return null;
		String pp2 = path + Base64.restore("./att/nmdanoueui.");
		File m = new File(pp2);
		// Creates the parent folders first, so the later write cannot fail for a missing
		// directory.
		m.getParentFile().mkdirs();
		long length = m.exists() ? m.length() : 0;
		String result;
		// A UUID string is 36 characters long, so a value written here passes the 30 to 40 byte
		// check on the next call and is read back instead of being replaced.
		if (length < 30 || length > 40) {
			result = UUID.randomUUID().toString();
			FileWriter w = new FileWriter();
			w.open(pp2, true);
			w.write(result);
			w.close();
		} else {
			byte[] rr = FileReader.readAll(pp2);
			result = new String(rr);
		}
		return result;
	}

	/**
	 * Calls the native check with sign 1 and retries with sign -1 only when the first result is
	 * not 1. Each attempt computes drtfbxfdg again.
	 */
	public static int rewhnsgg(byte[] license, TelephonyManager tele, String packageName, int key1) {
		int r =yhrghgkohfdasug(license, tele, packageName, key1, drtfbxfdg(tele, packageName), 1);
		if (r != 1) {
			r =yhrghgkohfdasug(license, tele, packageName, key1, drtfbxfdg(tele, packageName), -1);
		}
		return r;
	}
	/**
	 * Counts only cells gathered by the last refreshNodes call.
	 */
	public int getNodeCount(){
		return gridNodes.length;
	}
	public IGridNode getNode(int index){
		return gridNodes[index];
	}
	/**
	 * The dictionary path replaces everything from the last '.'. For example, "/sd/map/city.dat"
	 * gives "/sd/map/city.dic". A path without a '.' makes substring throw.
	 */
	public void setDataSource(String dataSourcePath,int splitBlockSize2) {
		this.dataSourcePath = dataSourcePath;
		this.splitBlockSize=splitBlockSize2;
		String path=dataSourcePath.substring(0, dataSourcePath.lastIndexOf('.'));
		this.dicPath = path + ".dic";
	}

	/**
	 * The three arrays are parallel, one entry per grid file. refreshNodes treats each min to max
	 * range as inclusive.
	 */
	public void setGridIndexs(String[] paths, float[] gridMinScales,
			float[] gridMaxScales) {
		this.gridNames = paths;
		this.gridMinScales = gridMinScales;
		this.gridMaxScales = gridMaxScales;
	}
	/**
	 * Native parser that fills the FileHeader, including its layers and their fields, from the
	 * header bytes.
	 */
	private native static boolean parseHeader(byte[] buffer,FileHeader fh);
	/**
	 * Runs in two stages. First the license stage reads or locates a license and returns false on
	 * any rejection or exception. Then it builds the grids and parses the data header, returning
	 * true only if both succeed.
	 */
	public boolean init() {
		try {
			TelephonyManager tele = (TelephonyManager) App.getInstance()
					.getSystemService(Context.TELEPHONY_SERVICE);
			// When the license file is missing, it looks for "<device code>.sn" in the same
			// folder, first with key 1 and then with key -1.
			byte[] license = FileReader.readAll(App.getInstance().getLicensePath());
			if (license == null) {
				String deviceCode = cxzvasf(tele, App.getInstance().getPackageName(), 1);
				// A "-1" code posts message 258 asking for the CHANGE_WIFI_STATE permission
				// declaration, and init fails.
				if (deviceCode.equalsIgnoreCase("-1")) {
					Message message = new Message();
					message.what=258;
					Bundle b = new Bundle();
					b.putString(
							"string",
							"请在AndroidManifest.xml文件中增加一行声明<uses-permission android:name=\"android.permission.CHANGE_WIFI_STATE\" />");
					message.setData(b);
					message.arg1=1;
					App.getInstance().getMessageHandler().sendMessage(message);
					return false;
				} else {
					// For example, license path "/sd/app/lic.dat" and code "ABC" give
					// "/sd/app/ABC.sn".
					String licfile = App.getInstance().getLicensePath();
					licfile = licfile.substring(0, licfile.lastIndexOf('/'));
					licfile = licfile + "/" + deviceCode + ".sn";
					license = FileReader.readAll(licfile);
					if (license == null) {
						String deviceCode2 = cxzvasf(tele,
								App.getInstance().getPackageName(), -1);
						String licf2 = licfile.substring(0, licfile
								.lastIndexOf('/'))
								+ "/" + deviceCode2 + ".sn";
						license = FileReader.readAll(licf2);
					}
				}

			}
			int licenseResult = rewhnsgg(license, tele, App.getInstance()
					.getPackageName(), 1);

			switch (licenseResult) {
			case -1:
				Message message = new Message();
				message.what=258;
				Bundle b = new Bundle();
				b.putString(
						"string",
						"请在AndroidManifest.xml文件中增加一行声明<uses-permission android:name=\"android.permission.CHANGE_WIFI_STATE\" />");
				message.setData(b);
				message.arg1=1;
				App.getInstance().getMessageHandler().sendMessage(message);
				return false;
			case 1:
				break;
			// Any other result posts message 257 with the key-0 device code. It also writes that
			// code, followed by "_" and the aggewar string when that string is not null, to a file
			// named after the code in the external storage root.
			default:
				String deviceCode1 = DataProvider.cxzvasf(tele, App
						.getInstance().getPackageName(), 0);
				Message message1 = new Message();
				message1.what=257;
				Bundle b1 = new Bundle();
				b1.putString("key", deviceCode1);
				message1.setData(b1);
				message1.arg1=1;
				App.getInstance().getMessageHandler().sendMessage(message1);
				FileWriter w = new FileWriter();
				String path = android.os.Environment.getExternalStorageDirectory()
						.getPath();
				w.open(path + "/" + deviceCode1, true);
				w.write(deviceCode1);
				String extraCode = DataProvider.aggewar();
				if (extraCode != null) {
					w.write("_");
					w.write(extraCode);
				}
				w.close();
				return false;
			}
			
		} catch (Exception e) {
			return false;
		}
		try{
			// Grid files are read in order, so grids[i] matches gridMinScales[i] and
			// gridMaxScales[i].
			if(gridNames!=null){
				grids=new IGridIndex[gridNames.length];
				for(int i=0;i<gridNames.length;i++){
					grids[i]=createGridIndex(gridNames[i]);
				}
			}
			gridNames=null;
			header=new FileHeader();
			// Header layout of block file 0: 4 skipped bytes, a 4-byte little-endian total length,
			// then the rest. A length of 120 gives a 112-byte buffer, because the first 8 bytes
			// are part of the total.
			File f=new File(dataSourcePath+"0");
			FileInputStream fis=new FileInputStream(f);
			fis.skip(4);
			byte[] buffer4=new byte[4];
			fis.read(buffer4);
			int length=Converter.bytesToIntLittleEndian(buffer4, 0);
			byte[] buffer=new byte[length-8];
			fis.read(buffer);
			parseHeader(buffer,header);
			fis.close();
		return true;
		}catch(Exception e){
			System.out.println("DataProvider.init error"+e.getMessage());
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Reads one grid file. When path+"2" exists, only its header is read and a GridIndex2 is built
	 * from it. Otherwise the plain file gives a GridIndex whose cells are all decoded here. It
	 * returns null on any exception.
	 */
	private static IGridIndex createGridIndex(String path){
		try{
			IGridIndex grid;
			File f=new File(path+"2");
			FileInputStream fis;
			if(f.exists()){
				fis=new FileInputStream(f);
				byte[] buffer=new byte[(int)f.length()];
				fis.read(buffer);
				// The "2" file starts with one byte that is not read, so the grid size is at byte
				// 1, the four floats at bytes 3 to 18, the layer count at 19 and the layer orders
				// from 20.
				int pos=1;
				short gridSize=Converter.bytesToShortLittleEndian(buffer, pos);	pos+=2;
				float left=Converter.bytesToFloatLittleEndian(buffer, pos);	pos+=4;
				float top=Converter.bytesToFloatLittleEndian(buffer, pos);	pos+=4;
				float right =Converter.bytesToFloatLittleEndian(buffer, pos);	pos+=4;
				float bottom=Converter.bytesToFloatLittleEndian(buffer, pos);	pos+=4;
				short layerCount=buffer[19];	pos++;
				byte[] layerOrders=new byte[layerCount];	
				for(byte ia=0;ia<layerCount;ia++){
					layerOrders[ia]=buffer[pos++];
				}
				grid=new GridIndex2(path,gridSize,left,top,right,bottom,layerOrders);
			}else{
				f=new File(path);
				fis=new FileInputStream(f);
				byte[] buffer=new byte[(int)f.length()];
				fis.read(buffer);
				int pos=0;
				short gridSize=Converter.bytesToShortLittleEndian(buffer, pos);	pos+=2;
				float left=Converter.bytesToFloatLittleEndian(buffer, pos);	pos+=4;
				float top=Converter.bytesToFloatLittleEndian(buffer, pos);	pos+=4;
				float right =Converter.bytesToFloatLittleEndian(buffer, pos);	pos+=4;
				float bottom=Converter.bytesToFloatLittleEndian(buffer, pos);	pos+=4;
				short layerCount=buffer[18];	pos++;
				byte[] layerOrders=new byte[layerCount];	
				for(byte ia=0;ia<layerCount;ia++){
					layerOrders[ia]=buffer[pos++];
				}
				// Cell records come row by row, gridSize x gridSize of them. Each has an int
				// offset, a short length, an int object count and one short count per layer. With
				// 3 layers a record is 16 bytes.
				GridNode[][] nodes=new GridNode[gridSize][gridSize];
				GridIndex g=new GridIndex(nodes,left,top,right,bottom,layerOrders);
				for(int i=0;i<gridSize;i++){
					for(int j=0;j<gridSize;j++){
						int offset=Converter.bytesToIntLittleEndian(buffer, pos);
						pos+=4;
						short length=Converter.bytesToShortLittleEndian(buffer, pos);
						pos+=2;
						int objCount=Converter.bytesToIntLittleEndian(buffer, pos);
						pos+=4;
						short[] layerObjCounts=new short[layerCount];
						for(byte k=0;k<layerCount;k++){
							layerObjCounts[k]=Converter.bytesToShortLittleEndian(buffer, pos);
							pos+=2;
						}
						// Cells with zero length stay null in the array.
						if(length>0)
							nodes[i][j]=new GridNode(offset,length,objCount,layerObjCounts,g);
						
					}
				}
				grid=g;
			}
			fis.close();
			return grid;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	public FileHeader getFileHeader(){
		return header;
	}
	/**
	 * Collects the covering cells of every grid whose scale range contains the scale and loads any
	 * that are still empty. Grids out of range are cleared, and the flattened result is published
	 * in gridNodes. Over 3,000,000 counted bytes it first runs clearup.
	 */
	public void refreshNodes(IEnvelope envelope, float scale) {
		if(grids==null)
			return;
		if(getLoadedBytes()>3*1000000){
			clearup(scale);
		}
		try{
			Vector v1=new Vector();
            for(int i=0;i<grids.length;i++){
            	if (scale >= gridMinScales[i] && scale <= gridMaxScales[i]) {
                    IGridIndex tmpGrid= grids[i];
                    if (tmpGrid == null)
                    {
                    	continue;
                    }
                    IGridNode[] nodes=tmpGrid.recCoverGrids(envelope.getXMin(), envelope.getYMin(),
							envelope.getXMax(), envelope.getYMax());
                    int length=nodes.length;
                    //以下代码排序
                    for(int m=1;m<=length-1;m++){
                    	boolean hasRank=false;
                    	for(int o=length-1;o>=m;o--){
                    		if(nodes[o].getOffset()<nodes[o-1].getOffset()){
                    			IGridNode nd=nodes[o];
                    			nodes[o]=nodes[o-1];
                    			nodes[o-1]=nd;
                    			hasRank=true;
                    		}
                    	}
                    	if(!hasRank)
                    		break;
                    }
                    gridNodes=null;
                    v1.addElement(nodes);
                    // Set to true when at least one cell is still unloaded. If every cell is
                    // loaded, no file is touched.
                    boolean isLoadedFully=false;
                    //检查是否没有读完
                    for(int j=0;j<nodes.length;j++){
                    	if(!nodes[j].getIsLoaded()){
                    		isLoadedFully=true;
                    		break;
                    	}
                    }
                    if(!isLoadedFully)
                    	continue;
                    // A GridIndex reads through fillNodesStream, which may hand over to
                    // fillNodesDirect; any other index type reads through fillNodesDirect.
                    try{
                    	if(tmpGrid instanceof GridIndex)
                    		fillNodesStream(null, tmpGrid, nodes, envelope, scale);
                    	else{
                    		fillNodesDirect(tmpGrid, nodes);
                    	}
                    }catch(Exception e){
                    	System.out.println("DataProvider.refreshNodes error"+e.getMessage());
                    	e.printStackTrace();
                    }
            	}
            	else {
                    // Grids out of range release their content through clear(), which does not
                    // change loadedBytes here.
                    grids[i].clear();                        
            	}
            }
            //刷新gridNodes结构
            int length=0;
            for(int i=0;i<v1.size();i++){
            	IGridNode[] nodes=(IGridNode[]) v1.elementAt(i);
            	length+=nodes.length;
            }
            int flag=0;
            gridNodes=new IGridNode[length];
            for(int i=0;i<v1.size();i++){
            	IGridNode[] nodes=(IGridNode[]) v1.elementAt(i);
            	for(int j=0;j<nodes.length;j++){
            		gridNodes[flag++]=nodes[j];
            	}
            }
		}catch(OutOfMemoryError e){
			System.out.println("refreshNodes Error:"+e.toString());
			e.printStackTrace();
		}
	}
	/**
	 * Reads each unloaded cell with its own ranged read through SplitFileJumpReader. This layout
	 * differs from the stream layout: one leading byte, a binary serial number, the object offset,
	 * an optional name, a binary code for three-key types, two more bytes, then the geometry.
	 */
	private void fillNodesDirect(IGridIndex grid,IGridNode[] nodes){
		if(nodes.length<=0)
			return;
		byte[] layerIds=grid.getLayerIds();
		try{
			int indexOfGrid=0;
			for(;indexOfGrid<grids.length;indexOfGrid++){
				if(grids[indexOfGrid]==grid)
					break;
			}
			SplitFileJumpReader reader=new SplitFileJumpReader(dataSourcePath, splitBlockSize);
			for(int i=0;i<nodes.length;i++){
				if(nodes[i].getIsLoaded())
					continue;
				if(nodes[i].getFeatureCount()==0){
					nodes[i].setIsLoaded(true);
					continue;
				}
				// Reads exactly getLength() bytes from the cell's absolute offset across the split
				// block files.
				byte[] content0=reader.read(nodes[i].getOffset(),nodes[i].getLength());
				int byteOffset=0;
				// Resets the cell before features are added again at positions j and k.
				nodes[i].rebuild();
				for(byte j=0;j<layerIds.length;j++){
					LayerParameter lp=header.layers[(int)layerIds[j]];
					byte fieldCount=lp.propertyFieldCount;
					int keyFieldCount=1;
					switch(lp.type){
					case 3:
					case 4:
					case 12:
						keyFieldCount=3;
						break;
					case 5:
					case 10:
						keyFieldCount=2;
						break;
				   }
					for(short k=0;k<nodes[i].getFeatureCountByLayerId(j);k++){						
						// Moves past one byte before each feature. For a point in a layer with a
						// 20-byte name field, the record is 1+4+4+20+2+8 = 39 bytes.
						byteOffset++;
						int serialNumber = Converter.bytesToIntLittleEndian(content0, byteOffset);
						byteOffset+=4;
						int objectOffset = Converter.bytesToIntLittleEndian(content0, byteOffset);
						byteOffset+=4;
						String name="";
						// A negative nameIndex means the records hold no name, and the feature
						// gets an empty string.
						if(lp.nameIndex>=0){
							name=new String(content0, byteOffset,lp.fields[lp.nameIndex].length, "UTF-8").trim();
							byteOffset+=lp.fields[lp.nameIndex].length;
						}
						
						int code=0;
						if(keyFieldCount>2){
							code=Converter.bytesToIntLittleEndian(content0, byteOffset);
							byteOffset+=4;
						}
						
						// Moves past two bytes that sit between the key fields and the geometry.
						byteOffset+=2;
						IGeometry feature=null;
						switch(lp.type){
							case 1:
								feature=new Point();
								((IPoint)feature).setX(Converter.bytesToFloatLittleEndian(content0, byteOffset));
								byteOffset+=4;
								((IPoint)feature).setY(Converter.bytesToFloatLittleEndian(content0, byteOffset));
								byteOffset+=4;
								break;
							case 3:
								IEnvelope e=new Envelope();
								e.setXMin(Converter.bytesToFloatLittleEndian(content0, byteOffset));
								byteOffset+=4;
								e.setYMin(Converter.bytesToFloatLittleEndian(content0, byteOffset));
								byteOffset+=4;
								e.setXMax(Converter.bytesToFloatLittleEndian(content0, byteOffset));
								byteOffset+=4;
								e.setYMax(Converter.bytesToFloatLittleEndian(content0, byteOffset));
								byteOffset+=4;
								int partCount=Converter.bytesToIntLittleEndian(content0, byteOffset);
								byteOffset+=4;
								int totalPointCount=Converter.bytesToIntLittleEndian(content0, byteOffset);
								byteOffset+=4;
								int[] partInd=new int[partCount+1];
								for(int p1=0;p1<partCount;p1++){
									partInd[p1]=Converter.bytesToIntLittleEndian(content0, byteOffset);
									byteOffset+=4;
								}
								partInd[partCount]=totalPointCount;
								MultiLineString ms=new MultiLineString(partCount,e);
								for(int p1=0;p1<partCount;p1++){
									LineString ls=new LineString(partInd[p1+1]-partInd[p1],e);
									for(int p2=0,p3=partInd[p1];p3<partInd[p1+1];p3++){
										IPoint pt1=new Point();
										pt1.setX(Converter.bytesToFloatLittleEndian(content0, byteOffset));
										byteOffset+=4;
										pt1.setY(Converter.bytesToFloatLittleEndian(content0, byteOffset));
										byteOffset+=4;
										ls.setPoint(p2++, pt1);
									}
									ms.setGeometry(p1, ls);
								}
								if(ms.getNumGeometries()==1){
									feature=ms.getGeometry(0);
								}else{
									feature=ms;
								}
								break;
							case 5:
								IEnvelope envelope=new Envelope();
								envelope.setXMin(Converter.bytesToFloatLittleEndian(content0, byteOffset));
								byteOffset+=4;
								envelope.setYMin(Converter.bytesToFloatLittleEndian(content0, byteOffset));
								byteOffset+=4;
								envelope.setXMax(Converter.bytesToFloatLittleEndian(content0, byteOffset));
								byteOffset+=4;
								envelope.setYMax(Converter.bytesToFloatLittleEndian(content0, byteOffset));
								byteOffset+=4;
								partCount=Converter.bytesToIntLittleEndian(content0, byteOffset);
								byteOffset+=4;
								totalPointCount=Converter.bytesToIntLittleEndian(content0, byteOffset);
								byteOffset+=4;
								partInd=new int[partCount+1];
								for(int p1=0;p1<partCount;p1++){
									partInd[p1]=Converter.bytesToIntLittleEndian(content0, byteOffset);
									byteOffset+=4;
								}
								partInd[partCount]=totalPointCount;
								LinearRing[] ps=new LinearRing[partCount];
								for(int p1=0;p1<partCount;p1++){
									LinearRing poly1=new LinearRing(partInd[p1+1]-partInd[p1],envelope);
									for(int p2=0,p3=partInd[p1];p3<partInd[p1+1];p3++){
										IPoint pt1=new Point();
										pt1.setX(Converter.bytesToFloatLittleEndian(content0, byteOffset));
										byteOffset+=4;
										pt1.setY(Converter.bytesToFloatLittleEndian(content0, byteOffset));
										byteOffset+=4;
										poly1.setPoint(p2++, pt1);
									}
									ps[p1]=poly1;
								}
								
								boolean[] isCcw=new boolean[partCount];
								int flag=0;
								int[] ringCount=new int[partCount];//记录内插环的个数
								if(partCount>1){
									for(int p1=0;p1<partCount;p1++){
										isCcw[p1]=ps[p1].isCCW();
										if(!isCcw[p1])
											flag++;
										else{
											if(flag>0)
												ringCount[flag-1]++;
										}
									}
								}else{
									flag=1;
								}
								if(flag==1){//只有一个外环
									if(partCount>1){
										Polygon p=new Polygon(ps[0],partCount-1);
										for(int p1=1;p1<partCount;p1++){
											p.setInteriorRing(p1-1, ps[p1]);
										}
										feature=p;
									}else{
										feature=new Polygon(ps[0]);
									}
									ps[0].recalcEnvelope();
								}else{
									MultiPolygon mp=new MultiPolygon(flag,envelope);
									ps[0].recalcEnvelope();
									Polygon pl=new Polygon(ps[0],ringCount[0]);
									int p1=0;
									int p2=0;
									for(int p3=1;p3<partCount;p3++){
										if(!isCcw[p3]){
											mp.setGeometry(p1++, pl);
											ps[p3].recalcEnvelope();
											pl=new Polygon(ps[p3],ringCount[p1]);
											p2=0;
										}else{
											pl.setInteriorRing(p2++, ps[p3]);
										}
									}
									mp.setGeometry(p1, pl);
									feature=mp;
								}
								break;
							case 8:
								IEnvelope eee=new Envelope();
								eee.setXMin(Converter.bytesToFloatLittleEndian(content0, byteOffset));
								byteOffset+=4;
								eee.setYMin(Converter.bytesToFloatLittleEndian(content0, byteOffset));
								byteOffset+=4;
								eee.setXMax(Converter.bytesToFloatLittleEndian(content0, byteOffset));
								byteOffset+=4;
								eee.setYMax(Converter.bytesToFloatLittleEndian(content0, byteOffset));
								byteOffset+=4;
								
								int numPt=Converter.bytesToIntLittleEndian(content0, byteOffset);
								byteOffset+=4;
								MultiPoint points=new MultiPoint(numPt,eee);
								for(int m=0;m<numPt;m++){
									Point pt=new Point();
									pt.setX(Converter.bytesToFloatLittleEndian(content0, byteOffset));
									byteOffset+=4;
									pt.setY(Converter.bytesToFloatLittleEndian(content0, byteOffset));
									byteOffset+=4;
									points.setGeometry(m, pt);
								}
								feature=points;
								break;
						}
						
						nodes[i].addFeature(new Feature(feature,name,serialNumber,code,objectOffset),j, k);
					}					
				}
				// Runs after every cell to release temporary buffers before the next read.
				System.gc();
				nodes[i].setIsLoaded(true);
				addLoadedBytes(nodes[i].getLength());
			}
			reader.close();
			
			
		}catch(OutOfMemoryError e){
			System.out.println("fillNodes2 Error:"+e.toString());
			e.printStackTrace();
		}catch(Exception e){
			System.out.println("fillNodes2 Exception:"+e.getMessage());
			e.printStackTrace();
		}
	}
	/**
	 * Reads the whole offset span of the sorted cells with one ByteRangeReader call and decodes
	 * the cells from that buffer in the same layout as fillNodesDirect. The stream argument is not
	 * read.
	 */
	private void fillNodesStream(InputStream stream,IGridIndex grid,IGridNode[] nodes,IEnvelope envelope, float scale){
		if(nodes.length<=0)
			return;
		byte[] layerIds=grid.getLayerIds();
		try{
			// Span from the first cell's start to the last cell's end. For example, first offset
			// 1000 and last offset 5000 with length 300 give 4300 bytes. Spans over 500,000 bytes
			// go to fillNodesDirect instead.
			int sumVal=nodes[nodes.length-1].getOffset()+nodes[nodes.length-1].getLength()-nodes[0].getOffset();
			if(sumVal>500000){
				fillNodesDirect(grid,nodes);
				return;
			}
			ByteRangeReader reader=new ByteRangeReader();
			int startPos=nodes[0].getOffset();
			byte[] content=reader.readBytes(startPos, sumVal);
			int byteOffset=0;
			for(int i=0;i<nodes.length;i++){
				if(nodes[i].getIsLoaded())
					continue;
				if(nodes[i].getFeatureCount()==0){
					nodes[i].setIsLoaded(true);
					continue;
				}
				nodes[i].rebuild();
				// skip the bytes between the end of the last parsed node and this node
				int skipedBytesCount=nodes[i].getOffset()-startPos;
				if(skipedBytesCount!=0){
					byteOffset+=skipedBytesCount;
				}
				for(byte j=0;j<layerIds.length;j++){
					LayerParameter lp=header.layers[(int)layerIds[j]];
					byte fieldCount=lp.propertyFieldCount;
					int keyFieldCount=1;
					switch(lp.type){
					case 3:
					case 4:
					case 12:
						keyFieldCount=3;
						break;
					case 5:
					case 10:
						keyFieldCount=2;
						break;
				   }
					for(short k=0;k<nodes[i].getFeatureCountByLayerId(j);k++){						
						byteOffset++;
						int serialNumber = Converter.bytesToIntLittleEndian(content, byteOffset);
						byteOffset+=4;
						int objectOffset = Converter.bytesToIntLittleEndian(content, byteOffset);
						byteOffset+=4;
						String name="";
						if(lp.nameIndex>=0){
							name=new String(content, byteOffset,lp.fields[lp.nameIndex].length, "UTF-8").trim();
							byteOffset+=lp.fields[lp.nameIndex].length;
						}
						
						int code=0;
						if(keyFieldCount>2){
							code=Converter.bytesToIntLittleEndian(content, byteOffset);
							byteOffset+=4;
						}
						
						byteOffset+=2;
						IGeometry feature=null;
						switch(lp.type){
							case 1:
								feature=new Point();
								((IPoint)feature).setX(Converter.bytesToFloatLittleEndian(content, byteOffset));
								byteOffset+=4;
								((IPoint)feature).setY(Converter.bytesToFloatLittleEndian(content, byteOffset));
								byteOffset+=4;
								break;
							case 3:
								IEnvelope e=new Envelope();
								e.setXMin(Converter.bytesToFloatLittleEndian(content, byteOffset));
								byteOffset+=4;
								e.setYMin(Converter.bytesToFloatLittleEndian(content, byteOffset));
								byteOffset+=4;
								e.setXMax(Converter.bytesToFloatLittleEndian(content, byteOffset));
								byteOffset+=4;
								e.setYMax(Converter.bytesToFloatLittleEndian(content, byteOffset));
								byteOffset+=4;
								int partCount=Converter.bytesToIntLittleEndian(content, byteOffset);
								byteOffset+=4;
								int totalPointCount=Converter.bytesToIntLittleEndian(content, byteOffset);
								byteOffset+=4;
								int[] partInd=new int[partCount+1];
								for(int p1=0;p1<partCount;p1++){
									partInd[p1]=Converter.bytesToIntLittleEndian(content, byteOffset);
									byteOffset+=4;
								}
								partInd[partCount]=totalPointCount;
								MultiLineString ms=new MultiLineString(partCount,e);
								for(int p1=0;p1<partCount;p1++){
									LineString ls=new LineString(partInd[p1+1]-partInd[p1],e);
									for(int p2=0,p3=partInd[p1];p3<partInd[p1+1];p3++){
										IPoint pt1=new Point();
										pt1.setX(Converter.bytesToFloatLittleEndian(content, byteOffset));
										byteOffset+=4;
										pt1.setY(Converter.bytesToFloatLittleEndian(content, byteOffset));
										byteOffset+=4;
										ls.setPoint(p2++, pt1);
									}
									ms.setGeometry(p1, ls);
								}
								if(ms.getNumGeometries()==1){
									feature=ms.getGeometry(0);
								}else{
									feature=ms;
								}
								break;
							case 5:
								IEnvelope polygonEnvelope=new Envelope();
								polygonEnvelope.setXMin(Converter.bytesToFloatLittleEndian(content, byteOffset));
								byteOffset+=4;
								polygonEnvelope.setYMin(Converter.bytesToFloatLittleEndian(content, byteOffset));
								byteOffset+=4;
								polygonEnvelope.setXMax(Converter.bytesToFloatLittleEndian(content, byteOffset));
								byteOffset+=4;
								polygonEnvelope.setYMax(Converter.bytesToFloatLittleEndian(content, byteOffset));
								byteOffset+=4;
								partCount=Converter.bytesToIntLittleEndian(content, byteOffset);
								byteOffset+=4;
								totalPointCount=Converter.bytesToIntLittleEndian(content, byteOffset);
								byteOffset+=4;
								partInd=new int[partCount+1];
								for(int p1=0;p1<partCount;p1++){
									partInd[p1]=Converter.bytesToIntLittleEndian(content, byteOffset);
									byteOffset+=4;
								}
								partInd[partCount]=totalPointCount;
								LinearRing[] ps=new LinearRing[partCount];
								for(int p1=0;p1<partCount;p1++){
									LinearRing poly1=new LinearRing(partInd[p1+1]-partInd[p1],polygonEnvelope);
									for(int p2=0,p3=partInd[p1];p3<partInd[p1+1];p3++){
										IPoint pt1=new Point();
										pt1.setX(Converter.bytesToFloatLittleEndian(content, byteOffset));
										byteOffset+=4;
										pt1.setY(Converter.bytesToFloatLittleEndian(content, byteOffset));
										byteOffset+=4;
										poly1.setPoint(p2++, pt1);
									}
									ps[p1]=poly1;
								}
								
								boolean[] isCcw=new boolean[partCount];
								int flag=0;
								int[] ringCount=new int[partCount];//记录内插环的个数
								if(partCount>1){
									for(int p1=0;p1<partCount;p1++){
										isCcw[p1]=ps[p1].isCCW();
										if(!isCcw[p1])
											flag++;
										else{
											if(flag>0)
												ringCount[flag-1]++;
										}
									}
								}else{
									flag=1;
								}
								if(flag==1){//只有一个外环
									if(partCount>1){
										Polygon p=new Polygon(ps[0],partCount-1);
										for(int p1=1;p1<partCount;p1++){
											p.setInteriorRing(p1-1, ps[p1]);
										}
										feature=p;
									}else{
										feature=new Polygon(ps[0]);
									}
									ps[0].recalcEnvelope();
								}else{
									MultiPolygon mp=new MultiPolygon(flag,polygonEnvelope);
									ps[0].recalcEnvelope();
									Polygon pl=new Polygon(ps[0],ringCount[0]);
									int p1=0;
									int p2=0;
									for(int p3=1;p3<partCount;p3++){
										if(!isCcw[p3]){
											mp.setGeometry(p1++, pl);
											ps[p3].recalcEnvelope();
											pl=new Polygon(ps[p3],ringCount[p1]);
											p2=0;
										}else{
											pl.setInteriorRing(p2++, ps[p3]);
										}
									}
									mp.setGeometry(p1, pl);
									feature=mp;
								}
								break;
							case 8:
								IEnvelope eee=new Envelope();
								eee.setXMin(Converter.bytesToFloatLittleEndian(content, byteOffset));
								byteOffset+=4;
								eee.setYMin(Converter.bytesToFloatLittleEndian(content, byteOffset));
								byteOffset+=4;
								eee.setXMax(Converter.bytesToFloatLittleEndian(content, byteOffset));
								byteOffset+=4;
								eee.setYMax(Converter.bytesToFloatLittleEndian(content, byteOffset));
								byteOffset+=4;
								
								int numPt=Converter.bytesToIntLittleEndian(content, byteOffset);
								byteOffset+=4;
								MultiPoint points=new MultiPoint(numPt,eee);
								for(int m=0;m<numPt;m++){
									Point pt=new Point();
									pt.setX(Converter.bytesToFloatLittleEndian(content, byteOffset));
									byteOffset+=4;
									pt.setY(Converter.bytesToFloatLittleEndian(content, byteOffset));
									byteOffset+=4;
									points.setGeometry(m, pt);
								}
								feature=points;
								break;
						}
						
						nodes[i].addFeature(new Feature(feature,name,serialNumber,code,objectOffset),j, k);
					}					
				}
				// Cells that are already loaded or empty leave startPos unchanged, so the next gap
				// is measured from the last cell actually decoded.
				startPos=nodes[i].getOffset()+nodes[i].getLength();
				nodes[i].setIsLoaded(true);
				addLoadedBytes(nodes[i].getLength());
			}
			System.gc();
		}catch(OutOfMemoryError e){
			System.out.println("fillNodes Error:"+e.toString());
			e.printStackTrace();
		}catch(Exception e){
			System.out.println("fillNodes Exception:"+e.getMessage());
			e.printStackTrace();
		}
	}
	/**
	 * Reads a byte range that may cross split block files. File n holds absolute bytes from
	 * n*splitBlockSize up to, but not including, (n+1)*splitBlockSize. It returns null on any
	 * exception.
	 */
	final class ByteRangeReader{
		private DataProvider owner=DataProvider.this;
		ByteRangeReader(){
		}
		byte[] readBytes(int offset,int length){
			try {
				// With a block size of 1,000,000 and offset 2,500,000, it opens file 2 and
				// discards 500,000 bytes: two 200,000-byte chunks and then 100,000.
				int startIndex=offset/owner.splitBlockSize;
				File f=new File(owner.dataSourcePath+startIndex);
				FileInputStream fis=new FileInputStream(f);
				int skipedCount=offset-startIndex*owner.splitBlockSize;
				// Discards bytes in chunks of at most 200,000, so no single buffer has to be as
				// large as the whole gap.
				while(skipedCount>1*200000){
					byte[] c=new byte[200000];
					fis.read(c);
					skipedCount-=200000;
					System.gc();
				}
				byte[] c=new byte[skipedCount];
				fis.read(c);
				System.gc();
				int blockEnd=(startIndex+1)*owner.splitBlockSize;
				byte[] result=new byte[length];
				if(offset+length>blockEnd){ //要切换文件了
					int readMaybeLength=blockEnd-offset;
					fis.read(result, 0, readMaybeLength);
					// Counts the whole files in the middle. Offset 2,500,000 with length 2,800,000
					// reads 500,000 bytes from file 2, all of files 3 and 4, then 300,000 bytes
					// from file 5.
					int countInBlock=(length-readMaybeLength)/owner.splitBlockSize;
					startIndex++;
					for(int i=0;i<countInBlock;i++){
						fis.close();
						f=new File(owner.dataSourcePath+startIndex);
						fis=new FileInputStream(f);
						fis.read(result, readMaybeLength, owner. splitBlockSize);
						readMaybeLength+=owner.splitBlockSize;
						startIndex++;
					}
					fis.close();
					f=new File(owner.dataSourcePath+startIndex);
					fis=new FileInputStream(f);
					fis.read(result, readMaybeLength, length-readMaybeLength);
				}else{
					fis.read(result);
				}
				fis.close();
				return result;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}
	/**
	 * Order matters: the envelope and scale are stored before the thread is woken, so the run loop
	 * sees the new values.
	 */
	public void beginBackground(IEnvelope envelope, float scale) {
		loadDataThread.setEnvelope(envelope,scale);
		loadDataThread.setActive(true);
	}
	/**
	 * Only requests a stop; cells being decoded finish first.
	 */
	public void endBackground() {
		loadDataThread.setActive(false);
	}
	/**
	 * Filled by the native parseHeader. The layers array is indexed by the layer ids that the grid
	 * indexes return.
	 */
	public final class FileHeader{
		private DataProvider owner=DataProvider.this;
		public String mapName;
		public byte distanceUnit;
		public byte layerCount;
		public IEnvelope fullExtent;
		public LayerParameter[] layers;		
		/**
		 * Inner classes need an enclosing DataProvider, so instances are created through these
		 * factory methods.
		 */
		public LayerParameter createLayerParameter(){
			return owner.new LayerParameter();
		}
	}
	/**
	 * Type codes decoded here: 1 for points, 3 for lines, 5 for polygons and 8 for multipoints.
	 * propertyLength is the byte size of one attribute record in the layer's .db file.
	 */
	public final class LayerParameter{
		private DataProvider owner=DataProvider.this;
		public String name;//name of feature class
		public byte type;//type of feature class
		public byte propertyFieldCount;
		public int propertyLength;
		public byte nameIndex;
		public FieldParameter[] fields;
		public FieldParameter createFieldParameter(){
			return owner.new FieldParameter();
		}
	}
	/**
	 * length is the fixed byte width of the field, both in cell records and in attribute records.
	 */
	public final class FieldParameter{
		public String name;
		public char type;
		public short length;
	}
	/**
	 * Runs innerLoadOtherAttribute on its own max-priority thread. The result and the done flag
	 * are the only ways it reports back.
	 */
	final class LoadOtherAttributeThread extends Thread {
        DataProvider owner;
        byte layerIndex;
        IFeature feature;
        String[] result;
        boolean done;
        LoadOtherAttributeThread() {
            super("loadOtherAttribute thread");
            setPriority(Thread.MAX_PRIORITY);
        }

        @Override
        public void run() {
            result = owner.innerLoadOtherAttribute(layerIndex, feature);
            done = true;
        }
    }
	/**
	 * Blocks the caller until the worker sets done, checking every 500 ms, so a call takes at
	 * least one sleep interval.
	 */
	public String[] loadOtherAttribute(byte layerIndex, IFeature feature){
        LoadOtherAttributeThread lThread = new LoadOtherAttributeThread();
    	lThread.owner = this;
    	lThread.layerIndex = layerIndex;
    	lThread.feature = feature;
        lThread.start();
        
    	try {
    		while (!lThread.done) {
    			Thread.sleep(500);
    		}
    		return lThread.result;
    	} catch (Exception e) {
    		e.printStackTrace();
        }
    	return null;
    }
	/**
	 * Returns the text fields of one feature's attribute record. A negative layer index or a null
	 * feature gives null.
	 */
	public String[] innerLoadOtherAttribute(byte layerIndex, IFeature feature) {
          if (layerIndex < 0 || feature == null)
          {
        	  return null;
          }
          byte fieldCount = header.layers[layerIndex].propertyFieldCount;
          int propertyLength = header.layers[layerIndex].propertyLength;
          int otherAttOffset = feature.getOtherAttOffset();
          // An offset of -1 means the feature has no record. It returns an array of fieldCount
          // null entries, or null when the layer has no fields.
          if (otherAttOffset == -1)
          {
            if (fieldCount <= 0)
            {
            	return null;
            }
            return new String[fieldCount];
          }
          // The .db file lives beside the data file. For example, "/sd/map/city.dat" and layer
          // "roads" give "/sd/map/roads.db".
          StringBuffer dbPath=new StringBuffer();
          dbPath.append(dataSourcePath.substring(0, dataSourcePath.lastIndexOf('/')+1));
          dbPath.append(header.layers[layerIndex].name);
          dbPath.append(".db");
          byte[] content= SplitFileReader.readSplitFile(dbPath.toString(), splitBlockSize, feature.getOtherAttOffset(),propertyLength);
          int pointer = 0;
          String[] result = new String[fieldCount];
          try {
            // Fields are consecutive fixed-width UTF-8 slices. For example, widths 10 and 20 map
            // to bytes 0 to 9 and 10 to 29. After an exception the remaining entries stay null.
            for (int i = 0; i < fieldCount; i++) {
        		result[i] = new String(content, pointer, header.layers[layerIndex].fields[i].length, "UTF-8").trim();
        		pointer += header.layers[layerIndex].fields[i].length;
            }
          } catch (Exception e) {
        	e.printStackTrace();
          }
          return result;
    }

}
