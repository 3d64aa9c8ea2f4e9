/*
 * Keeps a rows-by-columns occupancy map of screen cells and turns screen points and polylines into
 * cell ids. setGrid fills rectangles of the map, getGrid tests them for any marked cell, and
 * clearGrid resets it. plIndex walks each polyline segment with an integer line-stepping scheme,
 * and getPlIndexNodeCount predicts how many cells that walk yields. Points are mapped with their Y
 * into gridx and their X into gridy. The GridID objects current and next are scratch values shared
 * by plIndex, getPlIndexNodeCount and ptIndex.
 */
package cn.braverex.gridgis.indexing;

import cn.braverex.gridgis.geometry.IPoint;

import java.util.Vector;

public final class ScreenGrid {
    /**
     * Reused scratch ids; ptIndex returns current itself, and plIndex appends it, so a later call
     * changes ids already handed out.
     */
    private GridID next, current;
    private Vector cells;
    
    private int rows, columns;
    /**
     * blank is never written, so it stays all false and serves as the source for resetting marks.
     */
    private boolean[][] marks, blank;
    
    public ScreenGrid(int columns, int rows) {
        cells = new Vector();
        current = new GridID();
        next = new GridID();
        
        this.rows = rows;
        this.columns = columns;
        
        marks = new boolean[this.rows][this.columns];
        blank = new boolean[this.rows][this.columns];
    }
    
    private static int sign(int i) {
        if (i < 0) {
            return -1;
        } else if (i == 0) {
            return 0;
        }
        
        return 1;
    }
    
    /**
     * Copies each all-false row of blank over the same row of marks.
     */
    public final void clearGrid() {
        for (int i = 0; i < rows; i++) {
            System.arraycopy(blank[i], 0, marks[i], 0, columns);
        }
    }
    
    /**
     * x and y are the first column and row, while width and height act as exclusive end bounds
     * rather than sizes; getGrid(2,1,4,3) checks rows 1 to 2 and columns 2 to 3. Any argument out
     * of range answers true, as if a mark were found.
     */
    public final boolean getGrid(int x, int y, int width, int height) {
        if ((y > rows) || (x > columns) || (height < 0) || (width < 0)
                || (y < 0) || (x < 0) || (height > rows) || (width > columns)) {
            return true;
        }
        
        for (int i = y; i < height; i++) {
            for (int j = x; j < width; j++) {
                if (marks[i][j]) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    public final int getGridColumn() {
        return columns;
    }
    
    public final int getGridRow() {
        return rows;
    }
    
    /**
     * Each segment whose ends differ adds the larger of its two deltas, plus one for the final
     * point. For (0,0) then (3,1) this gives 1 + 3 = 4, the same count plIndex returns. At least
     * one point is required.
     */
    public final int getPlIndexNodeCount(Vector points) {
        int i, dx, dy;
        
        int pixel = 1;
        int count = points.size();
        
        current.gridx = (int) ((IPoint) points.elementAt(0)).getY();
        current.gridy = (int) ((IPoint) points.elementAt(0)).getX();
        
        for (i = 1; i < count; i++) {
            next.gridx = (int) ((IPoint) points.elementAt(i)).getY();
            next.gridy = (int) ((IPoint) points.elementAt(i)).getX();
            
            if ((current.gridx == next.gridx)
                    && (current.gridy == next.gridy)) {
                continue;
            }
            
            dy = Math.abs(next.gridy - current.gridy);
            dx = Math.abs(next.gridx - current.gridx);
            
            if (dx > dy) {
                pixel += dx;
            } else {
                pixel += dy;
            }
            
            current.gridx = next.gridx;
            current.gridy = next.gridy;
        }
        
        return pixel;
    }
    
    /**
     * Returns the same cells Vector on every call, cleared first. Each segment adds its start cell
     * but not its end cell, which the next segment or the final step adds. For points (0,0) and
     * (3,1) the cells are (0,0), (0,1), (1,2), (1,3).
     */
    public final Vector plIndex(Vector points) {
        int x, y, i, k, fraction, step, dx, dy, ydir, xdir;
        boolean xmajor;
        
        int count = points.size();
        cells.clear();
        
        current.gridx = (int) ((IPoint) points.elementAt(0)).getY();
        current.gridy = (int) ((IPoint) points.elementAt(0)).getX();
        
        for (i = 1; i < count; i++) {
            next.gridx = (int) ((IPoint) points.elementAt(i)).getY();
            next.gridy = (int) ((IPoint) points.elementAt(i)).getX();
            
            if ((current.gridx == next.gridx)
                    && (current.gridy == next.gridy)) {
                continue;
            }
            
            y = current.gridy;
            x = current.gridx;
            
            dy = Math.abs(next.gridy - current.gridy);
            dx = Math.abs(next.gridx - current.gridx);
            
            ydir = sign(next.gridy - current.gridy);
            xdir = sign(next.gridx - current.gridx);
            
            if (dx > dy) {
                step = dx;
                // fraction tracks the error toward the minor axis; a positive value moves one cell
                // sideways before the next major step.
                fraction = 2 * dy - dx;
                xmajor = true;
            } else {
                step = dy;
                fraction = 2 * dx - dy;
                xmajor = false;
            }
            
            for (k = 0; k < step; k++) {
                cells.addElement(new GridID(x, y));
                
                while (fraction > 0) {
                    if (xmajor == true) {
                        y = y + ydir;
                    } else {
                        x = x + xdir;
                    }
                    
                    fraction = fraction - 2 * step;
                }
                
                if (xmajor == true) {
                    x = x + xdir;
                } else {
                    y = y + ydir;
                }
                
                fraction += 2 * (xmajor ? dy : dx);
            }
            
            current.gridx = next.gridx;
            current.gridy = next.gridy;
        }
        
        // The last point is added as the shared current object, not a copy.
        cells.addElement(current);
        return cells;
    }
    
    public final GridID ptIndex(IPoint point) {
        current.gridx = (int) point.getY();
        current.gridy = (int) point.getX();
        
        return current;
    }
    
    /**
     * Uses the same start and exclusive-end convention as getGrid, but clamps a negative start to
     * 0 and an end past the map to its size instead of rejecting them.
     */
    public final void setGrid(boolean value, int x, int y, int width,
                                  int height) {
        if ((y > rows) || (x > columns) || (height < 0) || (width < 0)) {
            return;
        }
        
        if (y < 0) {
            y = 0;
        }
        
        if (x < 0) {
            x = 0;
        }
        
        if (height > rows) {
            height = rows;
        }
        
        if (width > columns) {
            width = columns;
        }
        
        for (int i = y; i < height; i++) {
            for (int j = x; j < width; j++) {
                marks[i][j] = value;
            }
        }
    }
}
