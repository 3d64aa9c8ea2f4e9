package cn.braverex.gridgis.indexing;

/**
 * Represents the grid node of Grid GIS index.
 */
public class GridNode implements IGridNode {
    private IGridIndex father;
    
    /**
     * the current node is loaded.
     */
    boolean loaded;
    
    /**
     * the current node is at the edge of node range.
     */
    boolean edge;
    
    /**
     * features store the features of this node.
     */
    public Object[][] features;
    
    /**
     * the offset of this node in file.
     */
    private int offset;
    
    /**
     * the feature count of this node.
     */
    private int featureCount;
    
    /**
     * the byte length of this node.
     */
    private int length;
    
    /**
     * feature counts separately by layer index.
     */
    private short[] featureCounts;
    
    
    public GridNode(int offset_, int featureCount_, int length_,
            short[] featureCounts_, IGridIndex father_) {
        // A node with a zero or negative count keeps default offset, length, father and counts,
        // and starts as loaded.
        if (featureCount_ > 0) {
            offset = offset_;
            featureCount = featureCount_;
            length = length_;
            
            father = father_;
            
            featureCounts = featureCounts_;
        } else
            // an empty node has nothing to load
            loaded = true;
    }
    
    @Override
    public void addFeature(Object newFeature, int layerIndex, int orderId) {
        // rebuild must run first. layerIndex is a position in the index's layer list, not a layer
        // id.
        features[layerIndex][orderId] = newFeature;
    }
    
    @Override
    public final void clearFeatures() {
    	// Does nothing when no features are held, so the loaded flag of an empty node stays true.
    	if (features == null) {
            return;
        }
        
        loaded = false;
        features = null;
    }
    
    @Override
    public Object[][] getAll() {
        return features;
    }
    
    @Override
    public IGridIndex getFather() {
        return father;
    }
    
    @Override
    public final int getFeatureCount() {
        return featureCount;
    }
    
    @Override
    public final int getFeatureCountByLayerId(int layerId) {
        // The layer id is mapped to its position in features, and features must be non-null.
        int index = getInnerIndexByLayerId(layerId);
        if (features[index] == null) {
        	return 0;
        }
        return features[index].length;
    }
    
    @Override
    public byte getInnerIndexByLayerId(int layerId) {
        if (father == null) {
        	return -1;
        }
        
        return father.getLayerIndex(layerId);
    }
    
    @Override
    public final boolean getIsLoaded() {
        return loaded;
    }
    
    @Override
    public final int getOffset() {
        return offset;
    }
    
    @Override
    public final int getLength() {
        return length;
    }
    
    @Override
    public boolean isEdge() {
        return edge;
    }
    
    @Override
    public void rebuild() {
        features = null;
        // Layers with zero features keep a null slot, which getFeatureCountByLayerId reports as 0.
        features = new Object[featureCounts.length][];
        
        for (int i = 0; i < featureCounts.length; i++) {
            if (featureCounts[i] != 0) {
                features[i] = new Object[featureCounts[i]];
            }
        }
    }
    
    @Override
    public final void setIsLoaded(boolean flag) {
        loaded = flag;
    }
}
