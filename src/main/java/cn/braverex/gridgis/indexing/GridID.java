/*
 * A pair of grid cell coordinates held in public fields; the no-argument constructor leaves both
 * at zero.
 */
package cn.braverex.gridgis.indexing;

/**
 * A cell of a ScreenGrid: gridx is the row (screen y), gridy the column (screen x).
 */
public class GridID {
    public int gridx, gridy;
    
    public GridID() {
    }
    
    public GridID(int gridx, int gridy) {
        this.gridx = gridx;
        this.gridy = gridy;
    }
}
