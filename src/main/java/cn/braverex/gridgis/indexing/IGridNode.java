/*
 * Declares a grid cell that records the byte range of its features in the data file. Once loaded,
 * it holds them in one array per layer position: rebuild sizes those arrays from the counts,
 * addFeature fills them, and setIsLoaded records the loaded state.
 */
package cn.braverex.gridgis.indexing;

/**
 * A cell of a grid spatial index: where its features lie in the data file, and the features once
 * loaded, by layer.
 */
public interface IGridNode {
    
    /**
     * Puts a feature at orderId among the features of the layer at position layerIndex.
     */
    void addFeature(Object feature, int layerIndex, int orderId);
    
    void clearFeatures();
    
    /**
     * @return the loaded features, by layer position
     */
    Object[][] getAll();
    
    IGridIndex getFather();
    
    int getFeatureCount();
    
    int getFeatureCountByLayerId(int layerId);
    
    byte getInnerIndexByLayerId(int layerId);
    
    boolean getIsLoaded();
    
    /**
     * @return the byte offset of the node's features in the data file
     */
    int getOffset();
    
    /**
     * @return the byte length of the node's features in the data file
     */
    int getLength();
    
    boolean isEdge();
    
    /**
     * Makes room for the features of each layer, as many as the node's counts say.
     */
    void rebuild();
    
    void setIsLoaded(boolean loaded);
}
