package cn.braverex.gridgis.shapefile;

/**
 * The editing tools: AddFeatureTool and EditFeatureTool.
 */
public interface IEditTool{
	public void setListener(IEditListener listener);
	public void submit();
	public void cancel();
	public void confirm();
	public boolean undo();
	public boolean redo();
}
