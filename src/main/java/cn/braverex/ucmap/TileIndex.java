/*
 * Loads an index of one-degree cells from a file and turns a longitude/latitude into a map point
 * by bilinear interpolation over grid points stored as pairs of little-endian shorts in a second
 * file. The constructor reads the whole index into a table of entries keyed by the two cell bytes.
 * locatePoint finds the cell and its neighbours, works out the file offsets of the four
 * surrounding grid points, reads them from the file unless all four are cached, rebuilds one empty
 * corner and interpolates. Every point read is kept in pointCache under its file offset.
 */
package cn.braverex.ucmap;

import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.util.Converter;
import cn.braverex.gridgis.util.FileReader;

import java.util.Hashtable;

final class TileIndex
{
  /**
   * Keyed by (first byte+90)*360+(second byte+180); a later record with the same key replaces the
   * earlier one.
   */
  private Hashtable entries;
  /**
   * Grid points keyed by their byte offset in the data file; an offset is cached once and never
   * overwritten.
   */
  private Hashtable pointCache;
  /**
   * Grid points per degree along each axis; stays 0 when the index file could not be read.
   */
  private byte scale;
  private OpenSourceMapLayer layer;

  public TileIndex(OpenSourceMapLayer layer, String fileName)
  {
    this.layer = layer;
    entries = new Hashtable();
    pointCache = new Hashtable();
    byte[] bs = FileReader.readAll(fileName);
    if(bs == null)
      return;
    scale = bs[0];
    // The layout is one scale byte followed by 6-byte records, each two signed bytes and a
    // little-endian int offset; the integer division drops a trailing partial record.
    int count = (bs.length - 1) / 6;
    int k = 1;
    for (int i = 0; i < count; i++)
    {
        byte longIndex = bs[k++];
        byte lati = bs[k++];
        int pos = Converter.bytesToIntLittleEndian(bs, k);
        k += 4;
        // For bytes 39 and 116 the key is 129*360+296 = 46736.
        int key = (longIndex + 90) * 360 + (lati + 180);
        entries.put(key, new TileIndexEntry(this.layer, lati, longIndex, pos));
    }
  }
  
  private TileIndexEntry findEntry(byte longIndex, byte lati)
  {
    // The latitude byte goes in the first slot of the key, so it is matched against the first byte
    // of each index record.
    return (TileIndexEntry)entries.get((lati + 90) * 360 + (longIndex + 180));
  }

  // Interpolates the four grid points around (lon, lat), read from the given file
  // or taken from the cache; returns (0,0) when two or more of them are empty.
  public Point locatePoint(double lon, double lat, String filename)
  {
    // An empty table, as left by an unreadable index file, gives (0,0).
    if(entries.size() == 0)
    	return new Point(0.0, 0.0);
    // The (int) cast truncates toward zero before narrowing to byte, so 116.37 gives 116 and -0.5
    // gives 0.
    byte  longAddr = (byte)(int)lon,
    latAddr = (byte)(int)lat;
    
    TileIndexEntry entry = findEntry(longAddr, latAddr);
    if(entry == null)
    	return new Point(0.0, 0.0);
    
    TileIndexEntry nextLonEntry = findEntry((byte)(longAddr + 1), latAddr);
    // Worked case: scale 10, an entry at longitude 116 and latitude 39, and input (116.37, 39.92)
    // give lonCell=(int)(1163.7-1160)=3 and latCell=(int)(399.2-390)=9.
    int lonCell = (int)(lon * scale - entry.longitude * scale);
    int latCell = (int)(lat * scale - entry.latitude * scale);
    // each grid point takes 4 bytes
    int fp = entry.offset + ((lonCell * scale + latCell) << 2);
    // Points lie column by column, scale points per longitude step, so fp above is
    // offset+(3*10+9)*4 = offset+156 in the worked case; the floors below are 116.3 and 39.9.
    double lonFloor = (int)(lon * scale) / ((double)scale);
    double latFloor = (int)(lat * scale) / ((double)scale);
    int offset01, offset11, offset10;
    // latCell 9 equals scale-1, the top row of the block, so the points one latitude step up come
    // from the next latitude's block at latCell 0.
    if(latCell >= scale - 1)
    {
      // The next-longitude point lies scale*4 bytes on, at fp+40 in the worked case; in the last
      // column it is used only if an entry for the next longitude exists, otherwise its offset is
      // set to 0.
      if(lonCell < scale - 1 || nextLonEntry != null)
        offset10 = ((scale - 1) << 2) + fp + 4;
      else
        offset10 = 0;
      byte nextLat = (byte)(latAddr + 1);
      TileIndexEntry nextLatEntry = findEntry(longAddr, nextLat);
      TileIndexEntry nextLatLonEntry = findEntry((byte)(longAddr + 1), nextLat);
      if(nextLatEntry != null)
      {
        offset01 = nextLatEntry.offset + ((lonCell * scale) << 2);
        if(lonCell < scale - 1 || nextLatLonEntry != null)
          offset11 = ((scale - 1) << 2) + offset01 + 4;
        else
          offset11 = 0;
      } else
      {
        offset11 = 0;
        offset01 = 0;
      }
    } else
    {
      // Inside the block the four points sit at fp, fp+4, fp+4*scale and fp+4*scale+4.
      offset01 = fp + 4;
      if(lonCell < scale - 1 || nextLonEntry != null)
      {
        offset10 = ((scale - 2) << 2) + offset01 + 4;
        offset11 = offset10 + 4;
      } else
      {
        offset11 = 0;
        offset10 = 0;
      }
    }
    Integer point1 = Integer.valueOf(fp);
    TilePoint p00 = (TilePoint)pointCache.get(point1);
    Integer point2 = Integer.valueOf(offset01);
    TilePoint p01 = (TilePoint)pointCache.get(point2);
    Integer point3 = Integer.valueOf(offset11);
    TilePoint p11 = (TilePoint)pointCache.get(point3);
    Integer point4 = Integer.valueOf(offset10);
    TilePoint p10 = (TilePoint)pointCache.get(point4);
    if(p00 != null && p01 != null && p11 != null && p10 != null)
    {
      System.out.println();
    } else
    {
      TileIndexEntry tileEntry = findEntry(longAddr, latAddr);
      if(tileEntry == null)
    	  return new Point(0.0, 0.0);
      TileIndexEntry tileNextLonEntry = findEntry((byte)(longAddr + 1), latAddr);
      lonCell = (int)(lon * scale - tileEntry.longitude * scale);
      latCell = (int)(lat * scale - tileEntry.latitude * scale);
      fp = tileEntry.offset + ((scale * lonCell + latCell) << 2);
      FileReader filereader = new FileReader(filename);
      // The reader then moves forward in sequence: after the 4-byte p00 it is at fp+4, so skipping
      // (scale-1)*4 more lands on fp+4*scale for p10.
      filereader.skip(fp);
      byte abyte0[] = filereader.read(4);
      if(abyte0 == null)
      {
        filereader.close();
        return new Point(0.0, 0.0);
      }
      p00 = new TilePoint(layer);
      p00.x = Converter.bytesToShortLittleEndian(abyte0, 0);
      p00.y = Converter.bytesToShortLittleEndian(abyte0, 2);
      Integer integer5 = Integer.valueOf(fp);
      if(pointCache.get(integer5) == null)
        pointCache.put(integer5, p00);
      lonFloor = (int)(lon * scale) / ((double)scale);
      latFloor = (int)(lat * scale) / ((double)scale);
      if(latCell >= scale - 1)
      {
        if(lonCell < scale - 1 || tileNextLonEntry != null)
        {
          filereader.skip((scale - 1) << 2);
          abyte0 = filereader.read(4);
          p10 = new TilePoint(layer);
          p10.x = Converter.bytesToShortLittleEndian(abyte0, 0);
          p10.y = Converter.bytesToShortLittleEndian(abyte0, 2);
          Integer integer6 = Integer.valueOf(fp + (((scale - 1) << 2) + 4));
          if(pointCache.get(integer6) == null)
            pointCache.put(integer6, p10);
        }
        byte nextLat = (byte)(latAddr + 1);
        TileIndexEntry nextLatEntry = findEntry(longAddr, nextLat);
        TileIndexEntry nextLatLonEntry = findEntry((byte)(longAddr + 1), nextLat);
        if(nextLatEntry != null)
        {
          int nextOffset = nextLatEntry.offset + ((scale * lonCell) << 2);
          filereader.close();
          // Reopening starts again from the file start, so that skipping nextOffset reaches the
          // other block.
          filereader.open(filename);
          filereader.skip(nextOffset);
          abyte0 = filereader.read(4);
          p01 = new TilePoint(layer);
          p01.x = Converter.bytesToShortLittleEndian(abyte0, 0);
          p01.y = Converter.bytesToShortLittleEndian(abyte0, 2);
          Integer integer9 = Integer.valueOf(nextOffset);
          if(pointCache.get(integer9) == null)
            pointCache.put(integer9, p01);
          if(lonCell < scale - 1 || nextLatLonEntry != null)
          {
            filereader.skip((scale - 1) << 2);
            abyte0 = filereader.read(4);
            p11 = new TilePoint(layer);
            p11.x = Converter.bytesToShortLittleEndian(abyte0, 0);
            p11.y = Converter.bytesToShortLittleEndian(abyte0, 2);
            Integer integer10 = Integer.valueOf(nextOffset + (((scale - 1) << 2) + 4));
            if(pointCache.get(integer10) == null)
              pointCache.put(integer10, p11);
          }
        }
      } else
      {
        abyte0 = filereader.read(4);
        p01 = new TilePoint(layer);
        p01.x = Converter.bytesToShortLittleEndian(abyte0, 0);
        p01.y = Converter.bytesToShortLittleEndian(abyte0, 2);
        Integer integer8 = Integer.valueOf(fp + 4);
        if(pointCache.get(integer8) == null)
          pointCache.put(integer8, p01);
        if(lonCell < scale - 1 || tileNextLonEntry != null)
        {
          // After p00 and p01 the reader is at fp+8; skipping (scale-2)*4 lands on fp+4*scale, and
          // the 8 bytes read there hold p10 and then p11.
          filereader.skip((scale - 2) << 2);
          abyte0 = filereader.read(8);
          p10 = new TilePoint(layer);
          p10.x = Converter.bytesToShortLittleEndian(abyte0, 0);
          p10.y = Converter.bytesToShortLittleEndian(abyte0, 2);
          Integer integer11 = Integer.valueOf(integer8.intValue() + (((scale - 2) << 2) + 4));
          if(pointCache.get(integer11) == null)
            pointCache.put(integer11, p10);
          p11 = new TilePoint(layer);
          p11.x = Converter.bytesToShortLittleEndian(abyte0, 4);
          p11.y = Converter.bytesToShortLittleEndian(abyte0, 6);
          Integer integer12 = Integer.valueOf(integer11.intValue() + 4);
          if(pointCache.get(integer12) == null)
            pointCache.put(integer12, p11);
        }
      }
      filereader.close();
    }
    // Corners that were not read become fresh points and take part in the empty-corner count below
    // only through their x and y fields.
    if(p01 == null)
      p01 = new TilePoint(layer);
    if(p11 == null)
      p11 = new TilePoint(layer);
    if(p10 == null)
      p10 = new TilePoint(layer);
    int zeroCount = 0;
    if(p00.x == 0 && p00.y == 0)
      zeroCount++;
    if(p01.x == 0 && p01.y == 0)
      zeroCount++;
    if(p11.x == 0 && p11.y == 0)
      zeroCount++;
    if(p10.x == 0 && p10.y == 0)
      zeroCount++;
    if(zeroCount >= 2)
      return new Point(0.0, 0.0);
    // a single empty corner is rebuilt from the other three
    boolean first = p00.x == 0 && p00.y == 0 && p01.x != 0 && p01.y != 0 && p11.x != 0 && p11.y != 0 && p10.x != 0 && p10.y != 0;
    boolean second = p00.x != 0 && p00.y != 0 && p01.x == 0 && p01.y == 0 && p11.x != 0 && p11.y != 0 && p10.x != 0 && p10.y != 0;
    boolean third = p00.x != 0 && p00.y != 0 && p01.x != 0 && p01.y != 0 && p11.x == 0 && p11.y == 0 && p10.x != 0 && p10.y != 0;
    boolean forth = p00.x != 0 && p00.y != 0 && p01.x != 0 && p01.y != 0 && p11.x != 0 && p11.y != 0 && p10.x == 0 && p10.y == 0;
    // A corner is rebuilt only when the other three have both coordinates nonzero; it completes a
    // parallelogram, e.g. p01=(10,20), p10=(30,40), p11=(35,55) give p00=(5,5).
    if(first)
    {
      p00.x = (short)((p01.x + p10.x) - p11.x);
      p00.y = (short)((p01.y + p10.y) - p11.y);
    } else
    if(second)
    {
      p01.x = (short)((p00.x + p11.x) - p10.x);
      p01.y = (short)((p00.y + p11.y) - p10.y);
    } else
    if(third)
    {
      p11.x = (short)((p10.x + p01.x) - p00.x);
      p11.y = (short)((p10.y + p01.y) - p00.y);
    } else if (forth)
    {
      p10.x = (short)((p11.x + p00.x) - p01.x);
      p10.y = (short)((p11.y + p00.y) - p01.y);
    }
    // bilinear interpolation: first along the latitude, then along the longitude
    double latFraction = (lat - latFloor) * scale;
    // In the worked case latFraction is (39.92-39.9)*10 = 0.2 and lonFraction below is
    // (116.37-116.3)*10 = 0.7; x and y are each blended along latitude first.
    double x0 = ((p01.x - p00.x) * latFraction) + p00.x;
    double x1 = ((p11.x - p10.x) * latFraction) + p10.x;
    double lonFraction = (lon - lonFloor) * scale;
    double y0 = ((p01.y - p00.y) * latFraction) + p00.y;
    double y1 = ((p11.y - p10.y) * latFraction) + p10.y;
    double y = (y1 - y0) * lonFraction + y0;
    // Both coordinates are narrowed to float, and y is negated on return.
    return new Point((float)((x1 - x0) * lonFraction + x0), (float)-y);
  }

}
