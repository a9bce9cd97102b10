package cn.braverex.gridgis.display;

/**
 * Any symbol a renderer hands out: markers, lines, fills and multi-layer symbols.
 */
public interface ISymbol {
}
