/*
 * Serves 256x256 PNG map tiles from two SQLite files, cache1.dat and cache2.dat, split by tile
 * row. open attaches to existing files read-only, while initFromRaster also opens a GDAL raster
 * and creates both files when cache1.dat is missing. On a miss, getTile cuts the tile from the
 * raster, encodes it through a temporary file and inserts it. Both setup paths load the metadata
 * row into geoTransform and rasterInfo.
 */
package cn.braverex.ucmap;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import cn.braverex.gridgis.util.FileReader;

import java.io.File;
import java.util.Locale;

import org.gdal.gdal.Dataset;
import org.gdal.gdal.Driver;
import org.gdal.gdal.gdal;
import org.gdal.gdalconst.gdalconst;

final class GdalTileCache implements TileCache
{
	/**
	 * Holds the tiles whose row is odd; its metadata row is the one read back by open and
	 * initFromRaster.
	 */
	private SQLiteDatabase primaryDb;
	private SQLiteDatabase secondaryDb;
	private Dataset dataset;
	private Driver memDriver;
	private Driver pngDriver;
	private String[] imageColumns;
	/**
	 * Filled from metadata columns 6 to 10: the level count, tile width and height (written as
	 * maxZoom, 256, 256), then the raster width and height.
	 */
	private int rasterInfo[];
	private double geoTransform[];
	private int rasterWidth, rasterHeight;
	/**
	 * Deepest zoom level; with 7, level 6 reads the raster at full resolution and each lower level
	 * halves it.
	 */
	private int maxZoom;
	private String tempPath;
	private int bandCount;
	/**
	 * True after open, false after initFromRaster; beginBatch and endBatch do nothing while it is
	 * true.
	 */
	private boolean readOnly;
	
	public GdalTileCache()
	{
		imageColumns = new String[] {"img"};
		maxZoom = 7;
	}

	@Override
	public boolean open(String cachePath) 
	{
		readOnly = true;
		primaryDb = SQLiteDatabase.openDatabase(String.format("%s/cache1.dat", cachePath), null, SQLiteDatabase.OPEN_READONLY);
		if(primaryDb == null)
			return false;
		secondaryDb = SQLiteDatabase.openDatabase(String.format("%s/cache2.dat", cachePath), null, SQLiteDatabase.OPEN_READONLY);
		if(secondaryDb == null)
			return false;
		geoTransform = new double[6];
		rasterInfo = new int[5];
		Cursor c = primaryDb.query("metadata", null, null, null, null, null, null);
		// A metadata table without rows leaves both arrays zero-filled, and open still reports
		// success.
		c.moveToFirst();
		if(!c.isAfterLast())
		{
			geoTransform[0] = c.getDouble(0);
			geoTransform[1] = c.getDouble(1);
			geoTransform[2] = c.getDouble(2);
			geoTransform[3] = c.getDouble(3);
			geoTransform[4] = c.getDouble(4);
			geoTransform[5] = c.getDouble(5);
			
			rasterInfo[0] = c.getInt(6);
			rasterInfo[1] = c.getInt(7);
			rasterInfo[2] = c.getInt(8);
			rasterInfo[3] = c.getInt(9);
			rasterInfo[4] = c.getInt(10);
		}
		c.close();
		return true;
	}
	
	public boolean initFromRaster(String cachePath, String rasterPath)
	{
		readOnly = false;
		
		gdal.AllRegister();
		dataset = gdal.Open(rasterPath, gdalconst.GA_ReadOnly);
		if (dataset == null)
			return false;
		rasterWidth = dataset.GetRasterXSize();
		rasterHeight = dataset.GetRasterYSize();
		
		bandCount = dataset.GetRasterCount();
		// At most three bands are read, matching the three-entry band list that getTile trims to
		// this count.
		if(bandCount>3)
			bandCount = 3;
		// Scratch file that PNG encoding writes to and getTile reads back, under the external
		// storage root.
		tempPath = new StringBuilder(String.valueOf(Environment.getExternalStorageDirectory().getPath())).append("/temp.uc").toString();
		
		String dbPath = String.format("%s/cache1.dat", cachePath);
		File file = new File(dbPath);
		// An existing cache1.dat is reused as it stands: no tables or metadata are written, and
		// cache2.dat is opened beside it.
		if(file.exists())
		{
			primaryDb = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
			if(primaryDb == null)
				return false;
			secondaryDb = SQLiteDatabase.openDatabase(String.format("%s/cache2.dat", cachePath), null, SQLiteDatabase.OPEN_READWRITE);
			if(secondaryDb == null)
				return false;
		}
		else
		{
			new File(dbPath).getParentFile().mkdirs();
			primaryDb = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
			primaryDb.execSQL("CREATE TABLE IF NOT EXISTS [tiles] ([zoom] INT, [row] INT, [col] INT, [img] BLOB, " +
					" CONSTRAINT [sqlite_autoindex_tiles_1] PRIMARY KEY ([zoom], [row], [col]))");
			primaryDb.execSQL("CREATE TABLE [metadata] ([data0] DOUBLE," +
					"[data1] DOUBLE,[data2] DOUBLE,[data3] DOUBLE,[data4] DOUBLE,[data5] DOUBLE,[layerNum] INT,[width] INT,[height] INT,[sizeX] INT,[sizeY] INT)");
			
			// Local copy from the raster; the field of the same name is replaced later from the
			// stored row.
			double geoTransform[] = dataset.GetGeoTransform();
			// %.20f writes the geotransform into the SQL text without losing digits, with a point
			// whatever the device's locale. layerNum stores maxZoom (7), and the tile size is fixed
			// at 256x256.
			String strInsert = String.format(Locale.US, "INSERT INTO [metadata] VALUES (%.20f,%.20f,%.20f,%.20f,%.20f,%.20f,%d,%d,%d,%d,%d)",
					geoTransform[0], geoTransform[1], geoTransform[2], geoTransform[3], geoTransform[4], geoTransform[5],
					maxZoom, 256, 256, rasterWidth, rasterHeight); 
			primaryDb.execSQL(strInsert);
			
			secondaryDb = SQLiteDatabase.openOrCreateDatabase(String.format("%s/cache2.dat", cachePath), null); 
			secondaryDb.execSQL("CREATE TABLE IF NOT EXISTS [tiles] ([zoom] INT, [row] INT, [col] INT, [img] BLOB, " +
					" CONSTRAINT [sqlite_autoindex_tiles_1] PRIMARY KEY ([zoom], [row], [col]))");
			secondaryDb.execSQL("CREATE TABLE [metadata] ([data0] DOUBLE," +
					"[data1] DOUBLE,[data2] DOUBLE,[data3] DOUBLE,[data4] DOUBLE,[data5] DOUBLE,[layerNum] INT,[width] INT,[height] INT,[sizeX] INT,[sizeY] INT)");
			secondaryDb.execSQL(strInsert);
		}
		
		// Reads back from cache1.dat, so for a reused cache the stored values win over the
		// raster's.
		geoTransform = new double[6];
		rasterInfo = new int[5];
		Cursor c = primaryDb.query("metadata", null, null, null, null, null, null);
		c.moveToFirst();
		if(!c.isAfterLast())
		{
			geoTransform[0] = c.getDouble(0);
			geoTransform[1] = c.getDouble(1);
			geoTransform[2] = c.getDouble(2);
			geoTransform[3] = c.getDouble(3);
			geoTransform[4] = c.getDouble(4);
			geoTransform[5] = c.getDouble(5);
			
			rasterInfo[0] = c.getInt(6);
			rasterInfo[1] = c.getInt(7);
			rasterInfo[2] = c.getInt(8);
			rasterInfo[3] = c.getInt(9);
			rasterInfo[4] = c.getInt(10);
		}
		c.close();
		return true;
	}
	
	@Override
	public void clear()
	{
		
	}

	@Override
	public void beginBatch()
	{
		if(readOnly)
			return;
		
		// Begins a transaction on both files, since getTile inserts into either depending on the
		// row; endBatch commits both.
		primaryDb.beginTransaction();
		secondaryDb.beginTransaction();
	}
	
	@Override
	public void endBatch()
	{
		if(readOnly)
			return;
		
		primaryDb.setTransactionSuccessful();
		primaryDb.endTransaction();
		secondaryDb.setTransactionSuccessful();
		secondaryDb.endTransaction();
	}
	
	@Override
	public boolean putTile(int gridId, Tile tile, byte[] bytes, int cacheLength) 
	{
		return false;
	}

	@Override
	public byte[] getTile(Tile tile, int level) 
	{
		try
		{
			String whereClause = String.format("zoom=%d and row=%d and col=%d", level, tile.row, tile.col);
			// odd rows live in cache1.dat, even rows in cache2.dat
			SQLiteDatabase currentDb = (tile.row%2!=0 ? primaryDb : secondaryDb);
			Cursor c = currentDb.query("tiles", imageColumns, whereClause, null, null, null, null);
			c.moveToFirst();
			if(!c.isAfterLast())
			{
				byte[] imgBytes = c.getBlob(0);
				c.close();
				return imgBytes;
			}
			else
				c.close();
			
			// not cached yet: render the tile from the raster as PNG and store it
			if(dataset != null)
			{
				if(memDriver == null)
					memDriver = gdal.GetDriverByName("MEM");
				if(pngDriver == null)
					pngDriver = gdal.GetDriverByName("png");
				
				// Source pixels per tile edge at this level. With maxZoom 7, level 5 gives 256 *
				// 2^1 = 512, so each tile shrinks a 512-pixel block; level 6 gives 256, one to
				// one.
				int blockSize = (int)(256.0 * Math.pow(2.0, maxZoom-level-1));  
				int nRasterYOff = tile.row * blockSize;
				int nBlockYSize, nDestYSize;
				// The last row of tiles may overrun the raster, so only the rows left are read and
				// the output height is scaled alike: with blockSize 512, row 3 starts at 1536, and
				// a height of 1800 reads 264 rows into (int)(0.5 * 264) = 132.
				if(nRasterYOff+blockSize>rasterHeight)
				{
					nBlockYSize = rasterHeight - nRasterYOff;
					nDestYSize = (int)(256.0 / blockSize * nBlockYSize);
				}
				else
				{
					nDestYSize = 256;
					nBlockYSize = blockSize;
				}
				
				int nRasterXOff = tile.col * blockSize;  
			    int nBlockXSize, nDestXSize;
			    // Same clipping for the right-hand column of tiles, so edge tiles come out
			    // narrower than 256.
			    if(nRasterXOff + blockSize > rasterWidth)
			    {  
			        nBlockXSize = rasterWidth - nRasterXOff;  
			        nDestXSize = (int)(256.0 / blockSize * nBlockXSize);  
			    }  
			    else   
			    {
			    	nBlockXSize = blockSize;  
			    	nDestXSize = 256;  
			    }
				
 			    Dataset memDataset = memDriver.Create("", nDestXSize, nDestYSize, bandCount, gdalconst.GDT_Byte);
			    byte[] pixels = new byte[nDestXSize*nDestYSize*bandCount];
			    
			    // GDAL resamples the source block to the output size here; the band list takes the
			    // first bandCount bands, so the buffer holds nDestXSize * nDestYSize * bandCount
			    // bytes.
			    dataset.ReadRaster(nRasterXOff, nRasterYOff, nBlockXSize, nBlockYSize, nDestXSize, nDestYSize, gdalconst.GDT_Byte,
						  pixels, java.util.Arrays.copyOf(new int[] {1, 2, 3}, bandCount), 0);
			    memDataset.WriteRaster(0, 0, nDestXSize, nDestYSize, nDestXSize, nDestYSize, gdalconst.GDT_Byte, pixels, null, 0);
				
				// both datasets are closed, which also finishes the PNG file
				pngDriver.CreateCopy(tempPath, memDataset).delete();
				memDataset.delete();
				// The PNG bytes read back are both stored and returned, so the first request for a
				// tile costs a render and later ones a query.
				byte[] rasterBytes = FileReader.readAll(tempPath);
				new File(tempPath).delete();
				
				ContentValues values = new ContentValues();
				values.put("zoom", level);
				values.put("row", tile.row);
				values.put("col", tile.col);
				values.put("img", rasterBytes);
				currentDb.insert("tiles", null, values);
				
				return rasterBytes;
			}
		}
		catch(Exception err)
		{
			
		}
		return null;
	}
	
	/**
	 * Moves the tiles of both files into memory databases, which keep tiles cut later as well: the
	 * files of a map loaded with its password are encrypted again as soon as it is loaded.
	 */
	void keepInMemory(String cachePath)
	{
		primaryDb.close();
		secondaryDb.close();
		primaryDb = inMemory(cachePath + "/cache1.dat");
		secondaryDb = inMemory(cachePath + "/cache2.dat");
	}
	
	/**
	 * Creates a database held in memory, attaches the file, copies only its tiles table and
	 * detaches it, leaving the file out of later reads and writes.
	 */
	private static SQLiteDatabase inMemory(String path)
	{
		SQLiteDatabase db = SQLiteDatabase.create(null);
		db.execSQL("ATTACH DATABASE ? AS disk", new Object[] {path});
		db.execSQL("CREATE TABLE tiles AS SELECT * FROM disk.tiles");
		db.execSQL("DETACH DATABASE disk");
		return db;
	}
	
	@Override
	public void close()
	{
		primaryDb.close();
		secondaryDb.close();
		
		dataset = null;
		memDriver = null;
		pngDriver = null;
	}
	
	/**
	 * Returns the array itself, filled from metadata; null until open or initFromRaster has run.
	 */
	double[] getGeoTransform() 
	{
		return geoTransform;
	}
	
	int[] getRasterInfo()
	{
		return rasterInfo;
	}
}
