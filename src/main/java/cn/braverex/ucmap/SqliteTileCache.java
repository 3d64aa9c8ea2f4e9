/*
 * Stores downloaded tiles as blobs with a last-modified time in one SQLite file, cache.dat, keyed
 * by grid id and tile number. Outside a batch, putTile writes at once, using getTile to choose
 * between insert and update; between beginBatch and endBatch it only queues tiles, and endBatch
 * writes the queue in one transaction.
 */
package cn.braverex.ucmap;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.Vector;

final class SqliteTileCache implements TileCache
{
	private SQLiteDatabase database;
	private String[] queryColumns;
	private boolean batching;
	private Vector pendingTiles;
	/**
	 * Grid id of the last tile queued; endBatch writes the whole queue under this one id.
	 */
	private int gridId;
	
	public SqliteTileCache()
	{
		queryColumns = new String[] {"lm", "img"};
		pendingTiles = new Vector();
		batching = false;
	}
	
	@Override
	public void beginBatch()
	{
		batching = true;
		pendingTiles.clear();
	}
	
	@Override
	public void endBatch()
	{
		// Cleared before writing, so the putTile calls inside writeBatch write rows instead of
		// queuing the tiles again.
		batching = false;
		if(pendingTiles.size() > 0)
		{
			writeBatch(pendingTiles, gridId);
			pendingTiles.clear();
		}
	}
	
	private boolean writeBatch(Vector tiles, int gridId)
	{
		try
		{
			database.beginTransaction();
			
			int count = tiles.size();
			for(int i=0; i<count; i++)
			{
				Tile t = (Tile)tiles.get(i);
				
				putTile(gridId, t, t.bytes, t.cacheLength);
				// Releases the tile's copy of the bytes once written.
				t.bytes = null;
			}
			
			database.setTransactionSuccessful();
			database.endTransaction();
		}
		catch(Exception err)
		{
			return false;
		}
		return true;
	}
	
	@Override
	public boolean open(String cachePath)
	{
		try
		{
			String dbPath = String.format("%s/cache.dat", cachePath);
			File file = new File(dbPath);
			boolean dbExist = file.exists();
			
			database = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
			// The table is created only when the file did not exist before this call.
			if(!dbExist)
				database.execSQL("CREATE TABLE [tiles] ([gridid] INT, [id] BIGINT, [lm] BIGINT, [img] BLOB, " +
						" CONSTRAINT [sqlite_autoindex_tiles_1] PRIMARY KEY ([gridid], [id]));");
		}
		catch(Exception err)
		{
			return false;
		}
		return true;
	}
	
	@Override
	public void clear()
	{
		try
		{
			database.execSQL("delete from tiles");
		}
		catch(Exception err)
		{
			
		}
	}
	
	@Override
	public boolean putTile(int gridId, Tile tile, byte[] bytes, int cacheLength)
	{
		if(batching)
		{
			this.gridId = gridId;
			// The bytes ride on the tile itself until endBatch.
			tile.bytes = bytes;
			tile.cacheLength = cacheLength;
			pendingTiles.addElement(tile);
			return true;
		}
		
		try
		{
			// A stored row for the key decides between update and insert. getTile sets the
			// stored time on the tile, so the tile's own is kept.
			long lastModified = tile.lastModified;
			byte[] testBytes = getTile(tile, gridId);
			tile.lastModified = lastModified;
			ContentValues values = new ContentValues();
			values.put("gridid", gridId);
			values.put("id", tile.num);
			values.put("lm", tile.lastModified);
			values.put("img", bytes);
			if(testBytes == null)
				database.insert("tiles", null, values);
			else
			{
				// Updates match the same key that getTile queried.
				String whereClause = String.format("gridid=%d and id=%d", gridId, tile.num);
				database.update("tiles", values, whereClause, null);
			}
		}
		catch(Exception err)
		{
			return false;
		}
		return true;
	}

	@Override
	public byte[] getTile(Tile tile, int gridId) 
	{
		try
		{
			String whereClause = String.format("gridid=%d and id=%d", gridId, tile.num);
			Cursor c = database.query("tiles", queryColumns, whereClause, null, null, null, null);
			c.moveToFirst();
			if(!c.isAfterLast())
			{
				// Overwrites the tile's time with the stored one as a side effect of any hit.
				tile.lastModified = c.getLong(0);
				byte[] imgBytes = c.getBlob(1);
				c.close();
				return imgBytes;
			}
			else
				c.close();
		}
		catch(Exception err)
		{
			
		}
		return null;
	}
	
	@Override
	public void close()
	{
		database.close();
	}
}
