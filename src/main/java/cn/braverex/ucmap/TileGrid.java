/*
 * Divides a rectangular map extent into equal cells and answers, for a query envelope, which cells
 * it covers, as a TileMatrix of Tile objects. Each query turns the envelope edges into clamped row
 * and column ranges, resizes the one shared matrix, and fills it with tiles taken from a cache
 * keyed by row*colCount+col. A tile and its envelope are created the first time any query touches
 * that cell. The query methods differ in whether rows are counted down from topY or up from
 * originY, both when picking cells and when placing envelopes; getTiles alone applies the optional
 * clip bounds.
 */
package cn.braverex.ucmap;

import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IEnvelope;

import java.util.Enumeration;
import java.util.Hashtable;

final class TileGrid{
  /**
   * originX/originY is the lower-left corner; topY is the upper edge that getTilesBottomUp,
   * getTilesTopDown and getTilesReversed count rows down from.
   */
  private double originX, originY, topY, cellWidth, cellHeight;  
  private int rowCount, colCount;
  /**
   * Every query resets and refills this one matrix, so a matrix returned earlier is overwritten by
   * the next call.
   */
  private TileMatrix matrix;
  /**
   * Tile cache keyed by the Long row*colCount+col; tiles are created lazily and are never removed.
   */
  private Hashtable tiles = new Hashtable();
  private boolean clipped = false;
  private double clipXMin, clipYMin, clipXMax, clipYMax;
  private String label;
    
  public TileGrid(double originX, double originY, double mapOriginX, double mapOriginY, double cellSize, double xResMultiple, double yResMultiple)
  {
    this.originX = originX;
    this.originY = originY;
    this.topY = mapOriginY;
    this.cellWidth = cellSize*xResMultiple;
    this.cellHeight = cellSize*yResMultiple;
    
    // Adding 1.0 before truncating counts a partial cell and, on an exact fit, one extra: origin
    // 0, top 1000 and cell height 100 give 11 rows, where the other constructor gives 10.
    rowCount = (int)((mapOriginY-originY)/cellHeight + 1.0);
    colCount = (int)((mapOriginX-originX)/cellWidth + 1.0);
    
    matrix = new TileMatrix();
  }
  
  public TileGrid(double originX, double originY, double mapOriginX, double mapOriginY, double cellWidth, double cellHeight)
  {
    this.originX = originX;
    this.originY = originY;
    this.topY = mapOriginY;
    this.cellWidth = cellWidth;
    this.cellHeight = cellHeight;
    
    // the small epsilon absorbs rounding errors of the division
    rowCount = (int)((mapOriginY-originY)/cellHeight + 0.0001f);
    colCount = (int)((mapOriginX-originX)/cellWidth + 0.0001f);
    
    matrix = new TileMatrix();
  }
  
  /**
   * Once set, clipping stays on; only getTiles reads these bounds.
   */
  public void setClipBounds(double xmin, double ymin, double xmax, double ymax)
  {
    clipXMin = xmin;
    clipYMin = ymin;
    clipXMax = xmax;
    clipYMax = ymax;
    clipped = true;
  }
  
  public void setLabel(String label)
  {
    this.label = label;
  }
  
  public String getLabel()
  {
    return label;
  }
  
  public TileMatrix getTilesBottomUp(IEnvelope env)
  {
    int col = (int)((env.getXMin()-originX)/cellWidth);
    // Example with topY 1000, cellHeight 100 and an envelope from y 250 to 480: row=(int)5.2=5 and
    // row2=(int)7.5=7, so three rows. The int cast truncates toward zero, so a position less than
    // one cell outside the grid still maps to cell 0.
    int row = (int)((topY-env.getYMax())/cellHeight);
    int col2 = (int)((env.getXMax()-originX)/cellWidth);
    int row2 = (int)((topY-env.getYMin())/cellHeight);
    if(row<0) row = 0;
    if(col<0) col = 0;
    if(col2>=colCount) col2 = colCount-1;
    if(row2>=rowCount) row2 = rowCount-1; 
    
    // If the envelope lies wholly outside the grid, the clamped range inverts; w or h becomes -1,
    // the matrix is resized to zero and the loops do nothing.
    int w = col2-col;
    int h = row2-row;
    if (w < 0)
    	w = -1;
    if (h < 0)
    	h = -1;
    matrix.reset();
    matrix.resize(h + 1, w + 1);
    
    Tile tile;
    long index;
    for(int i = 0; i <= h; i++)
      for(int j = 0; j <= w; j++)
      {
        // Long arithmetic keeps the key from overflowing int on large grids, and because every
        // query uses the same formula, they all share the same tiles.
        index = (row + i) * (long)colCount + (col + j);
        tile = (Tile)tiles.get(index);
        if(tile == null)
        {
          tile = new Tile(index);
          tile.row = row + i;
          tile.col = col + j;
          tiles.put(index, tile);
        }
        // An envelope is computed only once per tile, so whichever query first touches a tile
        // fixes its mbr. Rows are placed down from topY, where they were chosen.
        if (tile.mbr == null) {
 		   double x1 = originX + (cellWidth * (col + j));
 		   double y1 = topY - (cellHeight * (row + i + 1));
 		   tile.mbr = new Envelope(x1, x1 + cellWidth, y1, y1 + cellHeight);
 		}
        matrix.cells[i][j] = tile;
      }
    
    return matrix;
  }
  
  /**
   * Same cells and envelopes as getTilesBottomUp.
   */
  public TileMatrix getTilesTopDown(IEnvelope env)
  {
	int col = (int)((env.getXMin() - originX) / cellWidth);
    int row = (int)((topY - env.getYMax()) / cellHeight);
    int col2 = (int)((env.getXMax() - originX) / cellWidth);
    int row2 = (int)((topY - env.getYMin()) / cellHeight);
    if(row<0) row = 0;
    if(col<0) col = 0;
    if(col2>=colCount) col2 = colCount-1;
    if(row2>=rowCount) row2 = rowCount-1; 
    
    int w = col2-col;
    int h = row2-row;
    if (w < 0)
    	w = -1;
    if (h < 0)
    	h = -1;
   
    matrix.reset();
    matrix.resize(h + 1, w + 1);
    
    Tile tile;
    long index;
    for(int i = 0; i <= h; i++)
      for(int j = 0; j <= w; j++)
      {
        index = (row + i) * (long)colCount + (col + j);
        tile = (Tile)tiles.get(index);
        if(tile == null)
        {
          tile = new Tile(index);
          tile.row = row + i;
          tile.col = col + j;
          tiles.put(index, tile);
        }
        if (tile.mbr == null) {
 		   double x1 = originX + (cellWidth * (col + j));
 		   double y1 = topY - (cellHeight * (row + i + 1));
 		   tile.mbr = new Envelope(x1, x1 + cellWidth, y1, y1 + cellHeight);
 		}
        matrix.cells[i][j] = tile;
      }
    
    return matrix;
  }
  
  public TileMatrix getAllTiles()
  {
    // Covers every cell; with no rows or columns a size becomes zero and nothing is filled.
    int w = colCount-1;
    int h = rowCount-1;
    if(h<0) h = -1;
    if(w<0) w = -1;
    
    matrix.reset();
    matrix.resize(h + 1, w + 1);
    
    Tile tile;
    long index;
    for(int i = 0; i <= h; i++)
      for(int j = 0; j <= w; j++)
      {
        index = (0 + i) * (long)colCount + (0 + j);
        tile = (Tile)tiles.get(index);
        if(tile == null)
        {
          tile = new Tile(index);
          tile.row = 0 + i;
          tile.col = 0 + j;
          tiles.put(index, tile);
        }
        if (tile.mbr == null) {
  		   double x1 = originX + (cellWidth * (0 + j));
  		   // Rows are stacked up from originY here, so row 0 is the topmost cell; this matches the
  		   // topY-based placement only when topY equals originY + rowCount*cellHeight.
  		   double y1 = originY + (cellHeight * (rowCount-(0+i)-1));
  		   tile.mbr = new Envelope(x1, x1 + cellWidth, y1, y1 + cellHeight);
  		}
        matrix.cells[i][j] = tile;
      }
    
    return matrix;
  }
  /**
   * Picks cells from topY like getTilesBottomUp but, for tiles it reaches first, places envelopes
   * up from originY like getAllTiles.
   */
  public TileMatrix getTilesReversed(IEnvelope env)
  {
    int col = (int)((env.getXMin()-originX)/cellWidth);
    int row = (int)((topY-env.getYMax())/cellHeight);
    int col2 = (int)((env.getXMax()-originX)/cellWidth);
    int row2 = (int)((topY-env.getYMin())/cellHeight);
    if(row<0) row = 0;
    if(col<0) col = 0;
    if(col2>=colCount) col2 = colCount-1;
    if(row2>=rowCount) row2 = rowCount-1; 
    
    int w = col2-col;
    int h = row2-row;
    if (w < 0)
    	w = -1;
    if (h < 0)
    	h = -1;
    matrix.reset();
    matrix.resize(h + 1, w + 1);
    
    Tile tile;
    long index;
    for(int i = 0; i <= h; i++)
    {
      for(int j = 0; j <= w; j++)
      {
        index = (row + i) * (long)colCount + (col + j);
        tile = (Tile)tiles.get(index);
        
        if(tile == null)
        {
          tile = new Tile(index);
          tile.row = row + i;
          tile.col = col + j;
          tiles.put(index, tile);
        }
        
        if(tile.mbr == null)
        {
          double x1 = originX+(cellWidth*(col + j));
          double y1 = originY+(cellHeight*(rowCount-(row + i)-1));
          tile.mbr = new Envelope(x1, x1+cellWidth, y1, y1+cellHeight);
        }
        matrix.cells[i][j] = tile;
      }
    }
    return matrix;
  }
  
  public int getRowCount() {
	return rowCount;
  }
  public int getColCount() {
	return colCount;
  }
  public TileMatrix getTiles(IEnvelope env) {
	   
		double xmin = env.getXMin();
		double ymin = env.getYMin();
		double xmax = env.getXMax();
		double ymax = env.getYMax();
		// Clipping only pulls an edge inward to the clip bound when the query reaches past it; an
		// envelope already inside the bounds is left unchanged.
		if (clipped){
			if (env.getXMin() <= clipXMin)
				xmin = clipXMin;
			if (env.getYMin() <= clipYMin)
				ymin = clipYMin;
			if (env.getXMax() >= clipXMax)
				xmax = clipXMax;
			if (env.getYMax() >= clipYMax)
				ymax = clipYMax;
		}
		int col = (int)((xmin - originX) / cellWidth);
	    // Rows are counted up from originY here, unlike the topY-based queries: with originY 0 and
	    // cellHeight 100, y from 250 to 480 selects rows 2 to 4.
	    int row = (int)((ymin - originY) / cellHeight);
	    int col2 = (int)((xmax - originX) / cellWidth);
	    int row2 = (int)((ymax - originY) / cellHeight);
	    if(row<0) row = 0;
	    if(col<0) col = 0;
	    if(col2>=colCount) col2 = colCount-1;
	    if(row2>=rowCount) row2 = rowCount-1; 
	    
	    int w = col2-col;
	    int h = row2-row;
	    if (w < 0)
	    	w = -1;
	    if (h < 0)
	    	h = -1;
	   //rows are counted from the bottom here; with clip bounds set,
	   //the row number stored in a new tile is counted from the top instead.
	    matrix.reset();
	    matrix.resize(h + 1, w + 1);
	    
	    long index;
	    for(int i = 0; i <= h; i++)
	    {
	      for(int j = 0; j <= w; j++)
	      {
	        Tile tile;
	        index = (row + i) * (long)colCount + (col + j);
	        tile = (Tile)tiles.get(index);
	        if(tile == null)
	        {
	          tile = new Tile(index);
	          tile.row = row + i;
	          tile.col = col + j;
	          if (clipped){
	        	  tile.row = rowCount - 1 - tile.row;
	          }
	          tiles.put(index, tile);
	        }
	        
	        
	        if(tile.mbr == null)
	        {
	          double x1 = originX + (cellWidth * (col + j));
	          // Adding cellHeight*(row+i) to originY puts row 0 at the bottom of the grid.
	          double y1 = originY + (cellHeight * (row + i));
	          tile.mbr = new Envelope(x1, x1 + cellWidth, y1, y1 + cellHeight);
	        }
	        matrix.cells[i][j] = tile;
	      }
	    }
	    return matrix;

 } 
 
 /**
  * Each tile is cleared but stays in the table, so later queries get the same objects back.
  */
 public void clearTiles() {
	 matrix.reset();
	 
	 for(Enumeration iter = tiles.elements(); iter.hasMoreElements();)
	 { 
		Tile tile = (Tile)  (iter.nextElement());
		 tile.clear();
	 }

 }
}
