/*
 * A rectangular tile result. resize puts a new empty array under both names, and reset makes it 0
 * by 0.
 */
package cn.braverex.ucmap;

/**
 * The tiles a TileGrid query returns, rowCount by colCount.
 */
final class TileMatrix
{
	Tile[][] cells = new Tile[0][0];
	/** the same array as cells */
	Tile[][] tiles = cells;
	int rowCount, colCount;
	
	void reset()
	{
		resize(0, 0);
	}
	
	void resize(int rows, int cols)
	{
		cells = tiles = new Tile[rows][cols];
		rowCount = rows;
		colCount = cols;
	}
}
