package cn.braverex.ucmap;

import java.util.Vector;

/**
 * 查询多个层的要素的参数类，创建该类的对象，调用成员方法createAndAddQueryLayerParam
 * 创建并加入QueryLayerParam2对象，再通过该对象添加查询条件
 */
public class QueryParam2 {
	private Vector params=new Vector();	//QueryLayerParam2对象列表	
	/**
	 * Defaults to 100. setCount stores any value without checking it.
	 */
	private int count = 100;			//查询要素的最大个数
	/**
	 * Starts at 0. setStartIndex stores any value without checking it.
	 */
	private int startIndex = 0;

	/**
	 * 设置返回要素的最大数量
	 * @param count 最大要素数量
	 */
	public void setCount(int count){	
		this.count = count;
	}

	/**
	 * 获取返回要素的最大数量
	 * @return 返回要素的最大数量
	 */
	public int getCount(){	
		return count;
	}
	
	/**
	 * 设置start index
	 * @param si 起始索引
	 */
	public void setStartIndex(int si){	
		this.startIndex = si;
	}

	/**
	 * 获取start index
	 * @return 起始索引
	 */
	public int getStartIndex(){	
		return startIndex;
	}

	
	/**
	 * 创建并加入QueryLayerParam2对象,创建完后,调用QueryLayerParam2对象
	 * 的成员方法来设置查询条件等参数
	 * @param	layerName 要素层名称
	 */
	public QueryLayerParam2 createAndAddQueryLayerParam(String layerName){
		// Layer parameters are kept in call order, so the new one's index equals the
		// getParamCount() value from before the call.
		QueryLayerParam2 param=new QueryLayerParam2(layerName);
		params.addElement(param);
		return param;
	}

	/**
	 * 获取QueryParam2中包含的QueryLayerParam2个数
	 * @return QueryParam2中包含的QueryLayerParam2个数
	 */
	public int getParamCount() {
		return params.size();
	}

	/**
	 * 根据索引得到某个QueryLayerParam2对象
	 * @param index QueryLayerParam2的索引
	 * @return 索引超出范围时返回null
	 */
	public QueryLayerParam2 getParam(int index) {
		// Only an index at or past the end gives null. A negative index reaches Vector.get, which
		// throws.
		if(index>=params.size()){
			return null;
		}else{
			return (QueryLayerParam2) params.get(index);
		}
	}
}
