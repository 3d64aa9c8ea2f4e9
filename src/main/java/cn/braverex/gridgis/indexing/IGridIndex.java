/*
 * Declares the grid index. It answers which cells lie under a point or a box, keeps the nodes
 * loaded into memory, and maps layer ids to the positions that nodes use to file features by
 * layer.
 */
package cn.braverex.gridgis.indexing;

/**
 * A grid spatial index: the map is cut into equal cells, each an IGridNode.
 */
public interface IGridIndex {
    
    /**
     * Drops every node held in memory with its features.
     */
    void clear();
    
    /**
     * @return the ids of the layers the index covers, ascending
     */
    byte[] getLayerIds();
    
    /**
     * @return the position of the layer among getLayerIds(), or -1
     */
    byte getLayerIndex(int layerId);
    
    /**
     * @return the nodes held in memory
     */
    IGridNode[] getNodes();
    
    IGridNode[] getOtherNodes(boolean isOut);
    
    IGridNode[] getOutGridsByLayerId(short layerId, boolean flag);
    
    IGridNode pointInGrid(double x, double y);
    
    /**
     * @return the nodes holding features among the cells that cover the box
     */
    IGridNode[] recCoverGrids(double minx, double miny, double maxx, double maxy);
}
