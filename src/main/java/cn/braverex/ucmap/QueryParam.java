package cn.braverex.ucmap;

import java.util.Vector;

/**
 * 查询多个层的要素的参数类，创建该类的对象，调用成员方法createAndAddQueryLayerParam
 * 创建并加入QueryLayerParam对象，再通过该对象添加查询条件
 */
public class QueryParam {
	private Vector params=new Vector();	//QueryLayerParam对象列表	
	/**
	 * Defaults to 100. setMaxFeatures stores any value without checking it.
	 */
	private int maxFeatures = 100;		//查询层的最大要素量

	//公开方法
	/**
	 * 设置返回要素的最大数量
	 * @param maxFeatures 最大要素数量
	 */
	public void setMaxFeatures(int maxFeatures){	
		this.maxFeatures = maxFeatures;
	}

	/**
	 * 获取返回要素的最大数量
	 * @return 返回要素的最大数量
	 */
	public int getMaxFeatures(){	
		return maxFeatures;
	}

	
	/**
	 * 创建并加入QueryLayerParam对象,创建完后,调用QueryLayerParam对象
	 * 的成员方法来设置查询条件等参数
	 * @param	layerName 要素层名称
	 */
	public QueryLayerParam createAndAddQueryLayerParam(String layerName){
		// Layer parameters are kept in call order, so the new one's index equals the
		// getParamCount() value from before the call.
		QueryLayerParam param=new QueryLayerParam(layerName);
		params.addElement(param);
		return param;
	}

	/**
	 * 获取QueryParam中包含的QueryLayerParam个数
	 * @return QueryParam中包含的QueryLayerParam个数
	 */
	public int getParamCount() {
		return params.size();
	}

	/**
	 * 根据索引得到某个QueryLayerParam对象
	 * @param index QueryLayerParam的索引
	 * @return 索引超出范围时返回null
	 */
	public QueryLayerParam getParam(int index) {
		// Only an index at or past the end gives null. A negative index reaches Vector.get, which
		// throws.
		if(index>=params.size()){
			return null;
		}else{
			return (QueryLayerParam)params.get(index);
		}
	}
}
