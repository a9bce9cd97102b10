package cn.braverex.gridgis.display;

import cn.braverex.gridgis.util.Image;

public interface IPictureMarkerSymbol extends IMarkerSymbol {
	/** The picture, turned by the marker's angle. */
	Image getPicture();

	/** The picture in inverted colours, for flashing and selection. */
	Image getReversePicture();
}
