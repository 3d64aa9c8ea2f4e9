/*
 * Keeps one cosmetic layer in memory as static state, backed by two SQLite tables reached through
 * FixedShapefileLayer.getDB(). Each cosmetic has a row in _UCMapCosmeticLayer, and a header row
 * with id -1 in _UCMapCosmeticLayer_idx holds the layer's scale range and flags. init() or
 * createCosmeticLayer() must run before the instance methods, because they fill the shared
 * cosmetics list that add, update, delete, draw and hit-testing work on. Each edit is written to
 * the database at once, while close() only drops the in-memory state.
 */
package cn.braverex.cosmetic;

import android.content.ContentValues;
import android.database.Cursor;

import cn.braverex.gridgis.display.IDisplay;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.mapLayer.Layer;
import cn.braverex.gridgis.shapefile.FixedShapefileLayer;
import cn.braverex.gridgis.util.Converter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

public class CosmeticLayer extends Layer
{
	/**
	 * The single open layer; createCosmeticLayer refuses to build another while this is set, and
	 * close() or init() are the other places that change it.
	 */
	private static CosmeticLayer currentLayer;
	/**
	 * Shared in-memory list of the stored cosmetics, in table order after init(); its order
	 * decides drawing order and which overlapping cosmetic selectCosmetic returns.
	 */
	private static Vector cosmetics;
	
	private CosmeticLayer(float maximumScale, float minimumScale, boolean valid, boolean visible)
	{
		super("UCMapCosmetic", maximumScale, minimumScale, valid, visible);
	}
	
	/**
	 * Looks the trimmed name up in the SQLite schema table; any query error counts as absent, and
	 * the cursor is closed on both paths.
	 */
	private static boolean tableExists(String table)
	{
		if (table == null)
			return false;
		
		boolean exists = false;
		Cursor c = null;
		try
		{
			String sql = String.format("select name from SQLITE_MASTER where name='%s'", table.trim());
			c = FixedShapefileLayer.getDB().rawQuery(sql, null);
			exists = c.moveToNext();
		}
		catch (Exception ex)
		{
			if (c != null)
				c.close();
			return false;
		}
		
		c.close();
		return exists;
	}
	
	/**
	 * Writes the maximum scale, then the minimum scale, then one byte each for valid and visible;
	 * init() reads these back at offsets 0, 4, 8 and 9. Returns null if writing fails.
	 */
	private byte[] headerBytes()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
			baos.write(Converter.floatToBytes(maximumScale));
			baos.write(Converter.floatToBytes(minimumScale));
			baos.write(valid ? 1 : 0);
			baos.write(visible ? 1 : 0);
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			return null;
		}
		
		return baos.toByteArray();
	}

	/**
	 * Drops only the in-memory layer and list so createCosmeticLayer() or init() can run again;
	 * the stored rows stay in the database.
	 */
	public static void close()
	{
		if (currentLayer == null)
			return;

		cosmetics.clear();
		cosmetics = null;
		currentLayer = null;
	}

	public static boolean createCosmeticLayer(float maximumScale, float minimumScale, boolean valid, boolean visible)
	{
		if (currentLayer != null)
			return false;

		// Both tables are created here, but only the index table gets a row now: the layer header,
		// kept under id -1, which init() and saveLayer() read and rewrite. A header left by an
		// earlier layer is replaced.
		FixedShapefileLayer.getDB().execSQL("CREATE TABLE IF NOT EXISTS _UCMapCosmeticLayer ([visible] BOOL, [zoom] FLOAT, [data] BLOB);");
		FixedShapefileLayer.getDB().execSQL("CREATE TABLE IF NOT EXISTS [_UCMapCosmeticLayer_idx] ([id] INT, [xmin] FLOAT, [ymin] FLOAT, [xmax] FLOAT, [ymax] FLOAT, [data] BLOB, PRIMARY KEY ([id]));");

		currentLayer = new CosmeticLayer(maximumScale, minimumScale, valid, visible);
		cosmetics = new Vector();
		
		ContentValues cv = new ContentValues();
		cv.put("id", -1);
		cv.put("xmin", 0);
		cv.put("ymin", 0);
		cv.put("xmax", 0);
		cv.put("ymax", 0);
		cv.put("data", currentLayer.headerBytes());
		FixedShapefileLayer.getDB().replace("_UCMapCosmeticLayer_idx", null, cv);

		return true;
	}

	public static CosmeticLayer getCosmeticLayer()
	{
		return currentLayer;
	}

	/**
	 * Rebuilds the layer only when the cosmetic table exists, otherwise currentLayer is left as it
	 * was. Each row's rowid becomes the cosmetic's id, a stored visible of 0 means hidden and any
	 * other value shown, and the blob is decoded by fromBinary.
	 */
	public static void init()
	{
		if (tableExists("_UCMapCosmeticLayer"))
		{
			cosmetics = new Vector();
			Cursor cursor = FixedShapefileLayer.getDB().rawQuery("select rowid,visible,zoom,data from _UCMapCosmeticLayer",
					null);
			while (cursor.moveToNext())
			{
				Cosmetic cosmetic = new Cosmetic(cursor.getInt(0), cursor.getInt(1) == 0 ? false : true, cursor.getFloat(2), null);
				cosmetic.fromBinary(cursor.getBlob(3));
				cosmetics.add(cosmetic);
			}
			cursor.close();
			
			// The header row written by createCosmeticLayer() and saveLayer() supplies the layer's
			// scale range and flags.
			cursor = FixedShapefileLayer.getDB().rawQuery("select data from _UCMapCosmeticLayer_idx where id=-1", null);
			cursor.moveToNext();
			byte[] header = cursor.getBlob(0);
			cursor.close();
			
			float maximumScale = Converter.bytesToFloatLittleEndian(header, 0);
			float minimumScale = Converter.bytesToFloatLittleEndian(header, 4);
			boolean valid = (header[8] == 1);
			boolean visible = (header[9] == 1);
			
			currentLayer = new CosmeticLayer(maximumScale, minimumScale, valid, visible);
		}
	}

	/**
	 * Rejects null or empty cosmetics with 0. On an empty table max(rowid) is NULL and reads as 0,
	 * so the first cosmetic gets id 1; later ones get one past the largest rowid, the id that
	 * deleteCosmetic and updateCosmetic then use to address the row.
	 */
	public int addCosmetic(Cosmetic cosmetic)
	{
		if (cosmetic == null || cosmetic.getCosmeticItemCount() == 0)
			return 0;

		cosmetics.add(cosmetic);
		Cursor cursor = FixedShapefileLayer.getDB().rawQuery("select max(rowid) as maxid from [_UCMapCosmeticLayer]",
				null);
		cursor.moveToNext();
		cosmetic.setID(cursor.getInt(0) + 1);
		cursor.close();
		
		ContentValues cv = new ContentValues();
		cv.put("visible", cosmetic.getVisible());
		cv.put("zoom", cosmetic.getZoom());
		cv.put("data", cosmetic.toBinary());
		FixedShapefileLayer.getDB().insert("_UCMapCosmeticLayer", null, cv);
		
		return 1;
	}

	/**
	 * Empties the cosmetic table and the list; the header row in the index table is kept.
	 */
	public void clear()
	{
		FixedShapefileLayer.getDB().execSQL("delete from _UCMapCosmeticLayer");
		cosmetics.clear();
	}

	@Override
	public boolean delete()
	{
		return false;
	}

	/**
	 * Only cosmetics held in the list are removed, and the row is found by the id the cosmetic
	 * carries.
	 */
	public int deleteCosmetic(Cosmetic cosmetic)
	{
		if (!cosmetics.contains(cosmetic))
			return 0;

		cosmetics.remove(cosmetic);
		FixedShapefileLayer.getDB().execSQL(
				String.format("delete from [_UCMapCosmeticLayer] where rowid=%d", cosmetic.getID()));
		return 1;
	}

	@Override
	public void draw(IDisplay display)
	{
		float zoom = display.getDisplayTransformation().getZoom();
		// Draws nothing unless the layer is visible and the zoom lies strictly between the two
		// scales; with a range of 10 to 100, a zoom of exactly 100 draws nothing. Hidden cosmetics
		// are skipped individually.
		if (!(minimumScale < zoom && zoom < maximumScale && getVisible()))
			return;

		int count = cosmetics.size();
		for (int i = 0; i < count; i++)
			if (((Cosmetic) cosmetics.get(i)).getVisible())
				((Cosmetic) cosmetics.get(i)).draw(display);
	}

	public Vector getCosmeticArray()
	{
		return cosmetics;
	}

	public int getCosmeticCount()
	{
		return cosmetics.size();
	}
	
	/**
	 * Rewrites the id -1 header row with the layer's current scale range and flags; this is an
	 * update, not a replace, so it changes nothing if the header row is missing.
	 */
	public void saveLayer()
	{
		ContentValues cv = new ContentValues();
		cv.put("id", -1);
		cv.put("xmin", 0);
		cv.put("ymin", 0);
		cv.put("xmax", 0);
		cv.put("ymax", 0);
		cv.put("data", currentLayer.headerBytes());
		FixedShapefileLayer.getDB().update("_UCMapCosmeticLayer_idx", cv, "id=-1", null);
	}
	
	/**
	 * Returns the first cosmetic in list order whose hitTest accepts the screen point, or null if
	 * none does.
	 */
	public Cosmetic selectCosmetic(IDisplayTransformation trans, int x, int y)
	{
		int count = cosmetics.size();
		for (int i = 0; i < count; i++)
			if (((Cosmetic) cosmetics.get(i)).hitTest(trans, x, y))
				return (Cosmetic) cosmetics.get(i);
		
		return null;
	}
	
	/**
	 * Returns 0 for cosmetics not in the list; otherwise the envelope is recalculated before the
	 * cosmetic is serialized back into its row.
	 */
	public int updateCosmetic(Cosmetic cosmetic)
	{
		if (!cosmetics.contains(cosmetic))
			return 0;
		
		cosmetic.recalcEnvelope();
		
		ContentValues cv = new ContentValues();
		cv.put("visible", cosmetic.getVisible());
		cv.put("zoom", cosmetic.getZoom());
		cv.put("data", cosmetic.toBinary());
		FixedShapefileLayer.getDB().update("_UCMapCosmeticLayer", cv, String.format("rowid=%d", cosmetic.getID()), null);
		
		return 1;
	}
}
