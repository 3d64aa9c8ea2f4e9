/*
 * Builds in-memory feature classes from a binary data file. init reads the header into per-layer
 * shape types, field widths and empty classes, and opens one grid index per zoom range.
 * refreshNodes then fills the classes for a view. With grid indexes it picks the range that holds
 * the zoom, reads the records of covering cells on first use and adds each feature once; without
 * them it reads every record once. setDataSource and setGridIndexs drop all read state, so the
 * next refreshNodes or getFeatureClass runs init again.
 */
package cn.braverex.gridgis.geodatabase;

import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.ILinearRing;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.LinearRing;
import cn.braverex.gridgis.geometry.MultiLineString;
import cn.braverex.gridgis.geometry.MultiPoint;
import cn.braverex.gridgis.geometry.MultiPolygon;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;
import cn.braverex.gridgis.indexing.GridIndex2;
import cn.braverex.gridgis.indexing.IGridIndex;
import cn.braverex.gridgis.indexing.IGridNode;
import cn.braverex.gridgis.util.FileReader;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;

/**
 * Reads the map's data file (the dictionary of the grid format, or main.map) and the grid index
 * files over it, and fills one feature class for each of the data file's layers.
 * <p>
 * The data file has the header of the user data file (see UserDataInterface.init); its records,
 * from the end of the header on, are: layer (1 byte, its place in the header), feature id (int32),
 * the text of each of the layer's fields (as many bytes as the field's length, UTF-8 padded with
 * spaces), then the shape as the user data file stores it for the layer's type. A grid index file
 * is a square table of cells over the header's extent (so its cell count comes from its length);
 * each cell names the records of its features and counts them for every layer of the header. With
 * no grid index every record is read, once.
 */
public class DataProvider implements IDataProvider {

	/**
	 * The start of the data file's header.
	 */
	public static class FileHeader {
		public IEnvelope fullExtent;
		public String mapName;
		public int distanceUnit;
	}

	private static DataProvider instance;

	/**
	 * One shared instance, made on the first call, so every caller sees the same source, grids and
	 * classes.
	 */
	public static IDataProvider getDataProvider() {
		if (instance == null) {
			instance = new DataProvider();
		}
		return instance;
	}

	/**
	 * The grid indexes, one for each zoom range; null without init().
	 */
	public IGridIndex[] grids;

	private String dicPath;
	private int cacheSize;
	private String[] gridFiles;
	private float[] minZooms, maxZooms;
	private FileHeader header;
	private int recordStart, recordCount;
	private byte[] types;
	private short[][] widths;
	private DynamicFeatureClass[] classes;
	private byte[] data;
	private int currentGrid;
	private boolean allRead;

	private DataProvider() {
	}

	public String getDicPath() {
		return dicPath;
	}

	/**
	 * Sets no grid indexes, so until setGridIndexs is called refreshNodes reads every record of
	 * the file.
	 */
	public void setDataSource(String path, int cacheSize) {
		dicPath = path;
		this.cacheSize = cacheSize;
		setGridIndexs(new String[0], new float[0], new float[0]);
	}

	/**
	 * @param kilobytes
	 *            a data file of at most this size is kept in memory whole
	 */
	public void setCacheSize(int kilobytes) {
		cacheSize = kilobytes;
	}

	/**
	 * The three arrays match by index: file i serves zooms from minZoom[i] to maxZoom[i]. Clearing
	 * header makes the next use run init again, and clearing data drops the cached file copy.
	 */
	public void setGridIndexs(String[] files, float[] minZoom, float[] maxZoom) {
		gridFiles = files;
		minZooms = minZoom;
		maxZooms = maxZoom;
		header = null;
		grids = null;
		classes = null;
		data = null;
		currentGrid = -1;
		allRead = false;
	}

	public FileHeader getFileHeader() {
		return header;
	}

	/**
	 * Reads exactly length bytes, so the buffer moves past the padding too, then trims whitespace
	 * at both ends.
	 */
	private static String text(ByteBuffer bytes, int length) {
		byte[] text = new byte[length];
		bytes.get(text);
		return new String(text, StandardCharsets.UTF_8).trim();
	}

	public boolean init() {
		// A missing path or file gives false and leaves header null, so callers retry init on
		// their next call.
		if (dicPath == null || !new File(dicPath).exists()) {
			return false;
		}
		try {
			// The int at offset 4 gives the header size. The rest of the header, record count
			// last, is read from offset 8 as that size less 4 bytes, so it ends where the records
			// begin, at that size plus 4.
			byte[] size = FileReader.read(dicPath, 4, 4);
			int headerSize = ByteBuffer.wrap(size).order(ByteOrder.LITTLE_ENDIAN).getInt();
			ByteBuffer b = ByteBuffer.wrap(FileReader.read(dicPath, 8, headerSize - 4)).order(ByteOrder.LITTLE_ENDIAN);
			FileHeader h = new FileHeader();
			h.mapName = text(b, 20);
			h.distanceUnit = b.get();
			int layerCount = b.get();
			float xmin = b.getFloat(), ymin = b.getFloat(), xmax = b.getFloat(), ymax = b.getFloat();
			// The file stores xmin, ymin, xmax, ymax, while Envelope takes xmin, xmax, ymin, ymax,
			// hence the reordering.
			h.fullExtent = new Envelope(xmin, xmax, ymin, ymax);
			types = new byte[layerCount];
			widths = new short[layerCount][];
			classes = new DynamicFeatureClass[layerCount];
			byte[] layerIds = new byte[layerCount];
			for (int i = 0; i < layerCount; i++) {
				String name = text(b, 20);
				types[i] = b.get();
				String[] fields = new String[b.get()];
				// Only the name and width of each field are kept; this short and the byte after
				// each field name are passed over.
				b.getShort();
				widths[i] = new short[fields.length];
				for (int j = 0; j < fields.length; j++) {
					fields[j] = text(b, 12);
					b.get();
					widths[i][j] = b.getShort();
				}
				// Multi point layers give their class shape type 1, so the class reports points.
				// readRecords still uses types[i] and reads their shapes as multi points.
				classes[i] = new DynamicFeatureClass(name, fields, types[i] == 8 ? 1 : types[i]);
				// Layer ids run from 0 in header order, matching the layer byte at the start of
				// each record.
				layerIds[i] = (byte) i;
			}
			recordCount = b.getInt();
			recordStart = headerSize + 4;
			IGridIndex[] indexes = new IGridIndex[gridFiles.length];
			for (int i = 0; i < indexes.length; i++) {
				File file = new File(gridFiles[i]);
				// Any missing grid file, or a header with no layers while grid files are set,
				// fails the whole init.
				if (!file.exists() || layerCount == 0) {
					return false;
				}
				// The cell count is the file length over (10 + 2 per layer), and the grid is
				// square, so columns is its rounded square root. For example, 16000 bytes with 3
				// layers gives 1000 cells and 32 columns.
				short columns = (short) Math.round(Math.sqrt(file.length() / (10 + 2 * layerCount)));
				// Each cell spans the extent divided by columns in both x and y, so the grid
				// covers the full extent exactly.
				indexes[i] = new GridIndex2(gridFiles[i], columns, xmin, ymin, (xmax - xmin) / columns,
						(ymax - ymin) / columns, layerIds);
			}
			// grids and header are set only after every grid file has opened, so a non-null header
			// means init succeeded.
			grids = indexes;
			header = h;
			return true;
		} catch (RuntimeException e) {
			// Reading past the header's bytes throws BufferUnderflowException, which ends up here
			// as false.
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * @return the feature class of the data file's layer of this name, or null
	 */
	public DynamicFeatureClass getFeatureClass(String layerName) {
		// Runs init lazily, and a failed init is retried on each call. The name match ignores
		// case.
		if (header == null && !init()) {
			return null;
		}
		for (int i = 0; classes != null && i < classes.length; i++) {
			if (classes[i].getName().equalsIgnoreCase(layerName)) {
				return classes[i];
			}
		}
		return null;
	}

	public void refreshNodes(IEnvelope bounds, float zoom) {
		if (header == null && !init()) {
			return;
		}
		try {
			// Without grid indexes, the whole record area is read into the classes once. Later
			// calls return at once whatever the bounds, and the classes are not cleared.
			if (grids.length == 0) {
				if (!allRead) {
					allRead = true;
					readRecords(read(recordStart, (int) new File(dicPath).length() - recordStart), recordCount, null);
				}
				return;
			}
			int grid = -1;
			// The first grid whose range holds the zoom wins. Both bounds are inclusive, so a zoom
			// on a shared bound goes to the lower index.
			for (int i = 0; i < grids.length && grid == -1; i++) {
				if (minZooms[i] <= zoom && zoom <= maxZooms[i]) {
					grid = i;
				}
			}
			// Only a change of grid clears the previous index; staying on one grid keeps its
			// cells' loaded state, so reused cells are not read again.
			if (currentGrid != -1 && grid != currentGrid) {
				grids[currentGrid].clear();
			}
			currentGrid = grid;
			// Classes are emptied on every refresh and refilled from the covering cells, so they
			// hold only the current view's features.
			for (int i = 0; i < classes.length; i++) {
				classes[i].clearFeatures();
			}
			// A zoom outside every range leaves all classes empty.
			if (grid == -1) {
				return;
			}
			IGridNode[] nodes = grids[grid].recCoverGrids(bounds.getXMin(), bounds.getYMin(), bounds.getXMax(),
					bounds.getYMax());
			// a feature written into every cell it crosses is added once
			HashSet<Long> added = new HashSet<Long>();
			for (int i = 0; i < nodes.length; i++) {
				// A cell's records are read once; later refreshes reuse the features kept in the
				// node.
				if (!nodes[i].getIsLoaded()) {
					readRecords(read(nodes[i].getOffset(), nodes[i].getLength()), nodes[i].getFeatureCount(), nodes[i]);
				}
				// Rows of getAll are taken as layers, matching the classes array; a null row means
				// the cell has none of that layer.
				Object[][] features = nodes[i].getAll();
				for (int j = 0; j < features.length; j++) {
					for (int k = 0; features[j] != null && k < features[j].length; k++) {
						IFeature feature = (IFeature) features[j][k];
						// The key packs the layer into the high 32 bits and the oid into the low
						// 32, and the mask stops a negative oid from filling the high bits. For
						// example, layer 2 with oid 7 gives 2<<32 | 7, which differs from layer 0
						// with the same oid.
						if (added.add(((long) j << 32) | (feature.getOid() & 0xffffffffL))) {
							classes[j].addFeature(feature);
						}
					}
				}
			}
		} catch (RuntimeException e) {
			// An error midway leaves the classes holding only what was added before it.
			e.printStackTrace();
		}
	}

	private byte[] read(int offset, int length) {
		// The whole file is loaded on the first read when no copy exists and the file is at most
		// cacheSize kilobytes. For example, cacheSize 512 keeps files of up to 524288 bytes;
		// larger files are read range by range every time.
		if (data == null && new File(dicPath).length() <= cacheSize * 1024L) {
			data = FileReader.readAll(dicPath);
		}
		// Both paths take offsets from the start of the file, so callers need not know which one
		// served them.
		return data == null ? FileReader.read(dicPath, offset, length) : Arrays.copyOfRange(data, offset, offset + length);
	}

	/**
	 * Reads count records into the node, or straight into the feature classes when there is no node.
	 */
	private void readRecords(byte[] records, int count, IGridNode node) {
		ByteBuffer b = ByteBuffer.wrap(records).order(ByteOrder.LITTLE_ENDIAN);
		// Counts, per layer, the features this call has added to the node, which gives each
		// feature its slot in that layer's row.
		int[] order = new int[classes.length];
		if (node != null) {
			// rebuild runs before any feature is added, and setIsLoaded only after all count
			// records. An exception midway therefore leaves the node unmarked, and it is read
			// again next time.
			node.rebuild();
		}
		for (int i = 0; i < count; i++) {
			// The layer byte indexes types, widths and classes directly, so it must be below the
			// header's layer count.
			int layer = b.get();
			int oid = b.getInt();
			String[] values = new String[widths[layer].length];
			for (int j = 0; j < values.length; j++) {
				values[j] = text(b, widths[layer][j]);
			}
			// The first field's text becomes the feature's name, or null for a layer with no
			// fields; the offset -1 means there are no other attributes.
			Feature feature = new Feature(readShape(b, types[layer]), values.length > 0 ? values[0] : null, oid, -1, -1);
			feature.setValues(values);
			if (node == null) {
				classes[layer].addFeature(feature);
			} else {
				node.addFeature(feature, layer, order[layer]++);
			}
		}
		if (node != null) {
			node.setIsLoaded(true);
		}
	}

	/**
	 * A point is x, y; other shapes start with their bounds. A multi point then has its count and
	 * points; a line or polygon its part count, point count, the first point of each part and the
	 * points. A polygon's clockwise ring starts a polygon, and the counter-clockwise rings after it
	 * are its holes.
	 */
	private static IGeometry readShape(ByteBuffer b, int type) {
		if (type == 1) {
			return new Point(b.getFloat(), b.getFloat());
		}
		float xmin = b.getFloat(), ymin = b.getFloat(), xmax = b.getFloat(), ymax = b.getFloat();
		IEnvelope env = new Envelope(xmin, xmax, ymin, ymax);
		if (type == 8) {
			MultiPoint points = new MultiPoint(b.getInt(), env);
			for (int i = 0; i < points.getNumGeometries(); i++) {
				points.setGeometry(i, new Point(b.getFloat(), b.getFloat()));
			}
			return points;
		}
		// One extra slot holds the total point count, so part i spans starts[i] to starts[i+1].
		// For example, 2 parts, 10 points and starts 0 and 4 give [0, 4, 10], which is parts of 4
		// and 6 points.
		int[] starts = new int[b.getInt() + 1];
		starts[starts.length - 1] = b.getInt();
		for (int i = 0; i < starts.length - 1; i++) {
			starts[i] = b.getInt();
		}
		LineString[] parts = new LineString[starts.length - 1];
		for (int i = 0; i < parts.length; i++) {
			// Polygon parts are made as rings so that isCCW and Polygon can take them. Parts get
			// no envelope and compute one when asked.
			parts[i] = type == 5 ? new LinearRing(starts[i + 1] - starts[i], null) : new LineString(starts[i + 1] - starts[i], null);
			double[] xy = parts[i].getPoints();
			for (int k = 0; k < xy.length; k++) {
				xy[k] = b.getFloat();
			}
		}
		if (type == 3) {
			// A single-part line comes back as a plain LineString without the record's bounds;
			// several parts are wrapped together with those bounds.
			if (parts.length == 1) {
				return parts[0];
			}
			MultiLineString lines = new MultiLineString(parts.length, env);
			for (int i = 0; i < parts.length; i++) {
				lines.setGeometry(i, parts[i]);
			}
			return lines;
		}
		Vector polygons = new Vector();
		Vector rings = null;
		for (int i = 0; i < parts.length; i++) {
			// A part for which isCCW is false starts a new polygon, and parts for which it is true
			// join the current one as holes. The first part always starts a polygon, whatever its
			// orientation.
			if (rings == null || !((LinearRing) parts[i]).isCCW()) {
				rings = new Vector();
				polygons.addElement(rings);
			}
			rings.addElement(parts[i]);
		}
		MultiPolygon multi = new MultiPolygon(polygons.size(), env);
		for (int i = 0; i < polygons.size(); i++) {
			rings = (Vector) polygons.elementAt(i);
			multi.setGeometry(i, new Polygon((LinearRing) rings.firstElement(),
					(ILinearRing[]) rings.subList(1, rings.size()).toArray(new ILinearRing[0])));
		}
		// A record with a single polygon returns that Polygon itself, not a MultiPolygon of one.
		return polygons.size() == 1 ? multi.getGeometry(0) : multi;
	}
}
