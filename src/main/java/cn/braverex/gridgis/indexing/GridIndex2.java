package cn.braverex.gridgis.indexing;

import cn.braverex.gridgis.util.Converter;
import cn.braverex.gridgis.util.FileReader;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implements the IGridIndex interface.
 * This implementation store the grid nodes in a Hashtable. And, 
 * this implementation use an row and col range to store the 
 * current grid nodes in memory.
 * 
 */
public class GridIndex2 implements IGridIndex {
    // current grid nodes range in memory
    private short startRow, endRow, startCol, endCol;
    
    // members in gird index
    private String dataPath;
    private short columnCount;
    private double originX, originY, cellWidth, cellHeight;
    private byte[] layerIds;
    private byte[] layerIndexMap;
    private Hashtable nodeTable;
    
    /**
     * @param dataDir :
     * the data path of grid.
     * @param columnCount_ :
     * the total grid column count of index. not is selected column count.
     * @param originX_ :
     * origin x of grid.
     * @param originY_ :
     * origin y of grid.
     * @param cellWidth_ :
     * the width of grid.
     * @param cellHeight_ :
     * the height of grid.
     * @param layerIds_ :
     * the layer index id of grid, order by ascending order.
     */
    public GridIndex2(String dataDir, short columnCount_, double originX_,
            double originY_, double cellWidth_, double cellHeight_,
            byte[] layerIds_) {
        dataPath = dataDir;
        columnCount = columnCount_;
        originX = originX_;
        originY = originY_;
        cellWidth = cellWidth_;
        cellHeight = cellHeight_;
        layerIds = layerIds_;
        
        // Layer ids must be ascending and non-empty, so the last one is the largest. They must
        // also stay within 0..126 so the map size fits in a byte. For example, ids {0,3,5} give a
        // map of 6: {0,-1,-1,1,-1,2}.
        byte length = (byte) (layerIds[layerIds.length - 1] + 1);
        layerIndexMap = new byte[length];
        
        for (byte i = 0; i < length; i++)
        	layerIndexMap[i] = -1;
        for (byte i = 0; i < layerIds.length; i++)
            layerIndexMap[layerIds[i]] = i;
        
        nodeTable = new Hashtable();
    }
    
    @Override
    public void clear() {
        GridNode node;
        
        Enumeration elements = nodeTable.elements();
        
        while (elements.hasMoreElements()) {
            node = (GridNode) elements.nextElement();
            
            node.clearFeatures();
        }
        
        nodeTable.clear();
    }
    
    @Override
    public byte[] getLayerIds() {
        return layerIds;
    }
    
    @Override
    public byte getLayerIndex(int layerId) {
        // Ids beyond the map return -1, the same as ids that are not mapped.
        if (layerId >= layerIndexMap.length) {
        	return -1;
        	
        }
        return layerIndexMap[layerId];
    }
    
    @Override
    public IGridNode[] getNodes() {
        GridNode node;
        IGridNode[] nodes = new GridNode[nodeTable.size()];
        
        Enumeration elements = nodeTable.elements();
        
        for (int i = 0; elements.hasMoreElements(); i++) {
            node = (GridNode) elements.nextElement();
            
            nodes[i] = node;
        }
        
        return nodes;
    }
    
    @Override
    public IGridNode[] getOtherNodes(boolean isOut) {
        return null;
    }
    
    @Override
    public IGridNode[] getOutGridsByLayerId(short layerId, boolean flag) {
        return null;
    }
    
    @Override
    public IGridNode pointInGrid(double x, double y) {
        return null;
    }
    
    @Override
    public IGridNode[] recCoverGrids(double minx, double miny, double maxx, double maxy) {
    	// Casting truncates toward zero, so a coordinate less than one cell below the origin also
    	// lands in cell 0. For example, origin 100, width 10 and x 125 give column 2.
    	short minRow = (short) ((miny - originY) / cellHeight);
    	short minCol = (short) ((minx - originX) / cellWidth);
    	short maxRow = (short) ((maxy - originY) / cellHeight);
        short maxCol = (short) ((maxx - originX) / cellWidth);
        
        if (minCol < 0)
        	minCol = 0;
        if (minRow < 0) 
        	minRow = 0;
        if (maxCol >= columnCount) 
        	maxCol = (short) (columnCount - 1);
        // Rows are clamped with columnCount, so the grid is taken to have as many rows as columns.
        if (maxRow >= columnCount)
        	maxRow = (short) (columnCount - 1);
        
        int rowCount = maxRow - minRow;
        int colCount = maxCol - minCol;
        
        // clear the nodes which out of current rect.
        int key;
        GridNode node;
        
        // An all-zero range means no earlier window, so nothing is released.
        if ((startRow != 0) || (endRow != 0) || (startCol != 0)
                || (endCol != 0))
            for (short i = startRow; i <= endRow; i++)
                for (short j = startCol; j <= endCol; j++)
                    if ((i < minRow) || (i > maxRow) || (j < minCol)
                            || (j > maxCol)) {
                        // Keys are row-major, matching the record order in the file. For example,
                        // with 100 columns, row 3 column 7 gives key 307.
                        key = i * columnCount + j;
                        node = (GridNode) nodeTable.get(new Integer(key));
                        
                        // A node that leaves the window only drops its features. It stays in the
                        // table, so its header is not read again.
                        if (node != null)
                            node.clearFeatures();
                    }
        
        startRow = minRow;
        endRow = maxRow;
        startCol = minCol;
        endCol = maxCol;
        
        Vector nodes = new Vector();
        short minMissRow = Short.MAX_VALUE;
        short minMissCol = Short.MAX_VALUE;
        short maxMissRow = Short.MIN_VALUE;
        short maxMissCol = Short.MIN_VALUE;
        
        // add the node which in the range.
        for (short i = 0; i <= rowCount; i++)
            for (short j = 0; j <= colCount; j++) {
                // cursor node and by new or old.
                key = columnCount * (minRow + i) + (minCol + j);
                
                node = (GridNode) nodeTable.get(new Integer(key));
                
                if (node != null) {
                    // not add the empty node into the result.
                    if (node.getLength() != 0)
                    {
                        // The cells on the window's border are flagged as edge.
                        if (((i == 0) || (i == rowCount))
                                || ((j == 0) || (j == colCount))) {
                            node.edge = true;
                        } else {
                            node.edge = false;
                        }
                        
                        nodes.addElement(node);
                    }
                } else {
                    // this cursor node not in memory
                    if (((short) (minRow + i)) < minMissRow)
                        minMissRow = (short) (minRow + i);
                    if (((short) (minRow + i)) > maxMissRow)
                        maxMissRow = (short) (minRow + i);
                    if (((short) (minCol + j)) < minMissCol)
                        minMissCol = (short) (minCol + j);
                    if (((short) (minCol + j)) > maxMissCol)
                        maxMissCol = (short) (minCol + j);
                }
            }
        
        // The miss bounds start at opposite extremes, so this holds only if at least one cell was
        // missing.
        if (maxMissRow >= minMissRow) {
            // read the records from the first to the last missing node into one byte array.
            int firstIndex = minMissRow * columnCount + minMissCol;
            int lastIndex = maxMissRow * columnCount + maxMissCol;
            
            // record: offset (4), feature count (2), length (4), feature count per layer (2 each)
            int nodeSize = 8 + 2 + (layerIds.length << 1);
            int start = firstIndex * (nodeSize);
            int len = ((lastIndex - firstIndex) + 1) * (nodeSize);
            
            byte[] bs = FileReader.read(dataPath, start, len);
            // The count comes from the bytes actually returned, so a short read ends the loop
            // early.
            int nodeCount = bs.length / nodeSize;
            
            int curRow = minMissRow;
            int curCol = minMissCol;
            
            // build node from byte array
            int offset;
            short featureCount;
            int nodeLength;
            
            short[] featureCounts;
            
            for (int i = 0, pos = 0; i < nodeCount; i++) {
                key = curRow * columnCount + curCol;
                // a node already in memory is skipped
                node = (GridNode) nodeTable.get(new Integer(key));
                // A node already cached keeps its state; its whole record is skipped.
                if (node == null) {
                    offset = Converter.bytesToIntLittleEndian(bs, pos);
                    pos += 4;
                    
                    featureCount = Converter.bytesToShortLittleEndian(bs, pos);
                    pos += 2;
                    
                    // An empty record uses only its offset and count fields. It is not stored, so
                    // it is read again on later misses.
                    if (featureCount != 0) {
                        nodeLength = Converter.bytesToIntLittleEndian(bs, pos);
                        pos += 4;
                        
                        featureCounts = new short[layerIds.length];
                        
                        for (byte j = 0; j < layerIds.length; j++, pos += 2)
                            featureCounts[j] = Converter.bytesToShortLittleEndian(bs, pos);
                        
                        node = new GridNode(offset, featureCount, nodeLength,
                                                featureCounts, this);
                        nodeTable.put(new Integer(key), node);
                        
                        // Cells from the span outside the column range of the misses are cached
                        // but not returned.
                        if ((len > 0)
                                && (curRow >= minMissRow)
                                && (curRow <= maxMissRow)
                                && (curCol >= minMissCol)
                                && (curCol <= maxMissCol)) {
                            nodes.addElement(node);
                        }
                        
                        // Edge here is the border of the query window, as for the cells in memory.
                        if (((curRow == minRow) || (curRow == maxRow))
                                || ((curCol == minCol) || (curCol == maxCol))) {
                            node.edge = true;
                        } else {
                            node.edge = false;
                        }
                    } else {
                        pos += (4 + (layerIds.length << 1));
                    }
                } else {
                    pos += nodeSize;
                }
                
                // The cursor advances across the full grid width to follow the file's row-major
                // order.
                if (curCol < ((columnCount - 1))) {
                    curCol++;
                } else {
                    curRow++;
                    curCol = 0;
                }
            }
        }
        
        IGridNode[] result = new GridNode[nodes.size()];
        nodes.copyInto(result);
        
        return result;
    }
}
