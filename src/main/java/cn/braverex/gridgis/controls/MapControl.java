/*
 * Drives a map view: it loads a map from its file into a Map, fits the map extent to the screen's
 * aspect ratio, and builds a DisplayTransformation that the refresh manager uses to render layers
 * into a static off-screen bitmap. paint() copies that bitmap onto the view's canvas. Tool
 * overlays, blinking highlights, custom draws, the scale bar and the compass are drawn on top,
 * unless a slide or rotate animation is running. Pointer and D-pad events go to the current tool,
 * and a long press is timed on a separate thread. It also writes symbols, layers and visible
 * bounds back to map.ini or to the map XML, flashes features with a Timer-driven BlinkTask, and
 * queries feature attributes from SQLite. A map must be loaded, or initMap called, before any
 * refresh, pan or animation, because those read the display transformation and the current extent
 * that loading sets up.
 */
package cn.braverex.gridgis.controls;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Region;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;

import cn.braverex.cosmetic.CosmeticLayer;
import cn.braverex.gridgis.display.Display;
import cn.braverex.gridgis.display.DisplayTransformation;
import cn.braverex.gridgis.display.FillSymbol;
import cn.braverex.gridgis.display.IDisplay;
import cn.braverex.gridgis.display.IDisplayListener;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.display.IFeatureRenderer;
import cn.braverex.gridgis.display.IFillSymbol;
import cn.braverex.gridgis.display.ILineSymbol;
import cn.braverex.gridgis.display.IMarkerSymbol;
import cn.braverex.gridgis.display.IPictureMarkerSymbol;
import cn.braverex.gridgis.display.ISimpleLineSymbol;
import cn.braverex.gridgis.display.ISymbol;
import cn.braverex.gridgis.display.LineSymbol;
import cn.braverex.gridgis.display.MarkerLineSymbol;
import cn.braverex.gridgis.display.MarkerSymbol;
import cn.braverex.gridgis.display.MultiLayerSymbol;
import cn.braverex.gridgis.display.SVGFillSymbol;
import cn.braverex.gridgis.display.SVGLineSymbol;
import cn.braverex.gridgis.display.SVGMarkerSymbol;
import cn.braverex.gridgis.display.SimpleLineSymbol;
import cn.braverex.gridgis.display.SimpleRenderer;
import cn.braverex.gridgis.display.Symbol;
import cn.braverex.gridgis.display.UniqueValueRenderer;
import cn.braverex.gridgis.geodatabase.DataProvider;
import cn.braverex.gridgis.geodatabase.FeatureInfo;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geodatabase.IFeatureClass;
import cn.braverex.gridgis.geometry.Arithmetic;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IClone;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.gridMap.IMap;
import cn.braverex.gridgis.gridMap.Map;
import cn.braverex.gridgis.indexing.IGridNode;
import cn.braverex.gridgis.mapLayer.IFeatureLayer;
import cn.braverex.gridgis.mapLayer.ILayer;
import cn.braverex.gridgis.shapefile.FixedShapefileLayer;
import cn.braverex.gridgis.shapefile.IShapefileLayer;
import cn.braverex.gridgis.shapefile.ShapeDatabase;
import cn.braverex.gridgis.shapefile.ShapefileLayer;
import cn.braverex.gridgis.util.BufferedReader;
import cn.braverex.gridgis.util.Converter;
import cn.braverex.ucmap.MapLoader;
import cn.braverex.ucmap.OpenSourceMapLayer;
import cn.braverex.ucmap.RasterLayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Timer;
import java.util.Vector;

public class MapControl {
    static {
        // Runs once when the class initialises, before any native method such as initMapControl560
        // or getApplicationID can be reached. If the library cannot be loaded, class
        // initialisation fails and no MapControl can be built.
        System.loadLibrary("UCMAP");
    }

    protected MapView view;
    /**
     * Pixel size of the control. The shared bitmaps, the device frame and every screen envelope
     * built here use these values, not the view's current size.
     */
    protected int width;
    protected int height;

    public static native String getApplicationID(App app);

    /**
     * Runs the actual rendering. Many methods poll isThreadRunning() and skip or wait while it is
     * busy, so it acts as the lock between rendering and resizing, panning and flashing.
     */
    protected MapControl$ThreadPoolManager refreshManager;
    /**
     * Backed by the static image bitmap. The Display draws every map layer through this canvas, so
     * rendered frames end up in image.
     */
    protected Canvas imageCanvas;
    /**
     * Backed by smoothImage and created only when smoothMode is true at construction. Otherwise it
     * stays null.
     */
    protected Canvas smoothCanvas;
    /** The same canvases as imageCanvas and smoothCanvas. */
    Canvas imageGraphics, smoothGraphics;
    protected Paint paint;
    protected IDisplay display;
    protected IEnvelope extent;
    protected IMap map;
    /**
     * Static, so it outlives any single instance: a new MapControl of the same size reuses the
     * last rendered frame instead of allocating again.
     */
    protected static Bitmap image;
    protected static Bitmap smoothImage;
    /**
     * Points at the most recently constructed control, and clear() resets it to null.
     */
    private static MapControl instance;
    /**
     * Receives pointer, key and draw calls. closeMap resets it to null, and setCurrentTool calls
     * onRemove on an outgoing IMapTool2.
     */
    IMapTool currentTool;
    private ICustomDraw customDraw;
    /**
     * Created lazily by addCustomDraw and holds ICustomDraw2 objects with no duplicates. paint
     * calls drawOnScreen on each one in insertion order.
     */
    List customDraws;
    /**
     * When true, the single customDraw paints onto the cached map image before that image is
     * blitted. When false it paints directly on the screen canvas after the tool and blink
     * overlays.
     */
    private boolean customDrawMode = false;

    /**
     * paint draws the scale bar only while this is set. showScaleBar sets it and hideScaleBar
     * clears it.
     */
    private boolean scaleBarVisible = false;
    private int scaleBarTickLength;
    private int scaleBarX;
    private int scaleBarY;
    /**
     * Length of the bar in screen pixels. The distance label is measured by converting the screen
     * points 0 and this length to map coordinates.
     */
    private float scaleBarLength;
    private int scaleBarLineColor;
    private int scaleBarStrokeWidth;
    private int scaleBarTextColor;
    /**
     * One Paint reused for the scale bar's background box, lines and text. paint changes its
     * colour and style before each part, so the order of those calls matters.
     */
    private Paint scaleBarPaint = new Paint();
    // 记录比例尺文字高度
    private float scaleBarTextHeight;

    /**
     * When set, paint draws the compass and pointerPressed treats taps inside the compass bitmap
     * as a request to rotate back to angle 0.
     */
    private boolean compassVisible = false;
    private int compassX;
    private int compassY;
    private Bitmap compassBitmap;
    /**
     * -1111 is a sentinel meaning "not yet computed". paint derives the compass rotation in
     * degrees from the transformation angle only while this sentinel is present, and reuses the
     * cached value after that.
     */
    float cachedRotation = -1111.0F;

    /**
     * Stored by setDisplayListener.
     */
    IDisplayListener displayListener;

    /**
     * Implemented in the UCMAP library loaded by the static block.
     */
    final native void initRefresh0(Canvas imageCanvas, Canvas smoothCanvas, Paint paint, Bitmap image, Bitmap smoothImage, int R, int G, int B, int A, int count, Region.Op op);
    final native void initRefresh2(Canvas imageCanvas, Canvas smoothCanvas, Paint paint, Bitmap image, Bitmap smoothImage, int R, int G, int B, int A, int count, Region.Op op);
    /**
     * Called once at the end of the constructor with a fixed argument, after the canvases and the
     * Display exist.
     */
    public native void initMapControl560(String code);
    /**
     * Decides whether the constructor and setSize allocate smoothImage and smoothCanvas, and is
     * passed into each new DisplayTransformation. The allocation follows its value at the time
     * those methods run.
     */
    public boolean smoothMode = true;
    /**
     * While true, repaint() does not forward to the view.
     */
    public boolean isMoving = false;
    /**
     * Suppresses every custom draw in paint, both the single customDraw and the customDraws list,
     * whatever customDrawMode says.
     */
    public boolean noCustomDraw = false;

    /**
     * Delay in milliseconds that refreshAfter stores for the DelayedRefreshThread it starts, which
     * is given this control.
     */
    int refreshDelay;

    /**
     * Set by the load methods when any layer is an IShapefileLayer.
     */
    boolean hasShapefileLayer = false;

    public long costTime;

    /**
     * Last pixel offsets passed to offsetMap, kept after the pan has been converted to map units.
     */
    public int offsetX;
    public int offsetY;

    /**
     * Path given to the last load. rewriteIni and saveMapVisibleBounds take its directory to
     * locate map.ini.
     */
    private String mapPath;

    /**
     * The one active highlight. Every flash method and every refresh cancels it and sets it to
     * null before scheduling a new one, and paint asks it to draw while no animation runs.
     */
    BlinkTask blinkT = null;
    /**
     * Snapshot of image taken when a slide starts. paint draws it at the current slide offset
     * while the new frame is drawn behind it.
     */
    Bitmap slideBitmap;
    float slideOffsetX;
    float slideOffsetY;
    /**
     * Total pixel displacement of the slide. paint subtracts it from the current offset to place
     * the new frame so that the new frame reaches (0,0) exactly when the offset reaches the
     * target.
     */
    private float slideTargetX;
    private float slideTargetY;

    /**
     * Current rotation in degrees applied to rotateBitmap in paint. rotateAnimation starts it at
     * 0.
     */
    float rotateAngle;
    /**
     * True from the start of a slide or rotate until reset(false). While set, paint skips every
     * overlay and the animation entry points refuse to start another animation.
     */
    boolean animating = false;
    Bitmap rotateBitmap;
    Point rotatePoint, slidePoint;

    /**
     * In the non-animated path, paint copies the cached map image to the screen only while this is
     * true.
     */
    boolean cacheEnabled = true;
    /**
     * -1 is the ARGB int for opaque white, the same value as Color.WHITE. paint fills the whole
     * control with this colour before anything else.
     */
    int backColor = -1;
    /**
     * The D-pad pan sets this to false whenever the display transformation has a zoom list.
     */
    public boolean clearBack = true;

    /**
     * Maps an Integer style id to a FeatureLabelInfo. A second add with the same id replaces the
     * entry, and rewriteIni writes one LabelStyle line per entry.
     */
    Hashtable labelStyles = new Hashtable<>();
    /**
     * Set by either addLabelStyle and cleared by removeLabelStyle once the table is empty.
     */
    boolean labelStylesEnabled = false;
    /**
     * Holds only the styles added with an order greater than zero, re-sorted with
     * labelStyleComparator after each such add.
     */
    Vector sortedLabelStyles = new Vector<>();
    private Comparator labelStyleComparator = new LabelStyleComparator(this);

    /**
     * Pixel distance from the press point that restarts the long-press timer. A tool reporting 0
     * or less disables long press for that gesture.
     */
    private int longPressTolerance;
    int longPressTime;
    /**
     * Non-null only while the current tool is an IMapTool2 with a positive tolerance. It is chosen
     * afresh on each press and cleared by setCurrentTool.
     */
    IMapTool2 longPressTool;
    /**
     * Uptime in milliseconds from which the long press is timed. A drag beyond the tolerance sets
     * it again to the current time.
     */
    long longPressStartTime;
    /**
     * Once set, later drags are ignored and the release is not passed to the tool.
     */
    boolean longPressTriggered = false;
    /**
     * True from a long-press-enabled press until the release.
     */
    boolean longPressPending = false;
    private int pressX;
    private int pressY;
    /**
     * A new Thread runs this on every press that has a long-press tool, so a fresh thread is
     * started per gesture.
     */
    private Runnable longPressRunnable = new LongPressRunnable(this);
    Handler handler = new LongPressHandler(this);

    /**
     * 0 after a press, 1 after a release and 2 after a drag. It starts at 2 and is updated before
     * the check for a loaded map, so it changes even with no map.
     */
    public int pointerStatus = 2;

    /**
     * Set by beginGetCurstomDraw and advanced by getNextCustomDraw.
     */
    private ListIterator customDrawIterator = null;

    /**
     * Colours given to flashes. The constructor sets red and green, and setFlashColor replaces
     * them.
     */
    int flashColor;
    int flashColor2;

    /**
     * Registers itself as the shared instance first, then makes sure the static bitmaps match
     * width by height, wraps them in canvases and builds a Display on the image canvas. No map is
     * loaded here.
     */
    public MapControl(MapView view, int width, int height) {
        instance = this;

        this.view = view;
        this.width = width;
        this.height = height;
        refreshManager = new MapControl$ThreadPoolManager(this, this);
        // First construction allocates RGB_565 bitmaps. Later constructions reuse them unless the
        // size differs: a second 480 by 800 control keeps the old 480 by 800 frame, while a 720 by
        // 1280 one replaces it.
        if (MapControl.image == null)
        {
            MapControl.image = Bitmap.createBitmap(this.getWidth(), getHeight(), Bitmap.Config.RGB_565);
            if (this.smoothMode)
            {
                MapControl.smoothImage = Bitmap.createBitmap(this.getWidth(), getHeight(), Bitmap.Config.RGB_565);
            }
        }
        else
        {
            if (MapControl.image.getWidth() != width || MapControl.image.getHeight() != height)
            {
                // The old pixel memory is recycled before the replacement is allocated.
                // smoothImage is handled only in smoothMode.
                MapControl.image.recycle();
                MapControl.image = null;
                MapControl.image = Bitmap.createBitmap(this.getWidth(), getHeight(), Bitmap.Config.RGB_565);
                if (this.smoothMode)
                {
                    MapControl.smoothImage.recycle();
                    MapControl.smoothImage = null;
                    MapControl.smoothImage = Bitmap.createBitmap(this.getWidth(), getHeight(), Bitmap.Config.RGB_565);
                }
            }
        }

        // imageGraphics and imageCanvas refer to one Canvas object, and so do smoothGraphics and
        // smoothCanvas.
        imageGraphics = imageCanvas = new Canvas();
        imageCanvas.setBitmap(MapControl.image);

        if (this.smoothMode)
        {
            smoothGraphics = smoothCanvas = new Canvas();
            smoothCanvas.setBitmap(MapControl.smoothImage);
        }

        paint = new Paint();
        // Every layer is rendered through imageCanvas, so output lands in the static image that
        // paint later copies to the screen.
        display = new Display(this.imageCanvas, null);
        initMapControl560("refdsgfs$%^#jkl)*&(ikjfds");

        flashColor = Color.RED;
        flashColor2 = Color.GREEN;
    }

    /**
     * Returns the last constructed control without creating one. The result is null before the
     * first construction and after clear().
     */
    public static final MapControl getMapControl() {
        return instance;
    }

    /**
     * When a control already exists it is reused with only its view replaced, and the width and
     * height arguments are ignored. Size changes go through setSize or refresh(MapView).
     */
    public static MapControl getMapControl(MapView view, int width, int height) {
        if (instance == null) {
            instance = new MapControl(view, width, height);
        } else {
            instance.view = view;
        }
        return instance;
    }

    /**
     * Only type 0 renders, synchronously on the current extent. Any other step value leaves the
     * map loaded but undrawn until a later refresh.
     */
    private void refreshFrame(byte type)
    {
        if (type == 0)
            refreshManager.syncRefresh(this.extent);
    }

    /**
     * Loads a map file, fits its extent to the screen, sets zoom levels, initialises raster layers
     * and optionally renders. It returns false, sometimes with App's last error set, on any
     * failure.
     */
    public boolean loadMap(String fileName, byte step)
    {
        // Directory of the map file including the trailing separator: "/sdcard/m/a.ini" gives
        // "/sdcard/m/". A name without a separator gives an empty prefix, so map.dat is looked up
        // relative to the working directory.
        String pos = fileName.substring(0, fileName.lastIndexOf(File.separator) + 1);
        String mapStr = pos + "map.dat";
        File mm = new File(mapStr);

        if (mm.exists())
        {
            // When ShapeDatabase.has reports map.dat, this overload refuses with last error 2.
            // loadMap(String, String) is the overload that checks a password against map.dat.
            if (ShapeDatabase.has(mapStr))
            {
                App.getInstance().setLastError(2);
                return false;
            }
        }
        this.mapPath = fileName;
        // Releases the previous map's features, grids and password before a new Map is built over
        // it.
        closeMap();
        this.map = new Map();
        this.extent = this.map.load(fileName);

        // A null extent means the Map could not load the file. The map field then holds the new,
        // unloaded Map.
        if (this.extent == null) return false;

        Envelope frame = new Envelope(0, getWidth(), 0, getHeight());
        // The extent is cropped in place to the screen's aspect ratio before it becomes the
        // transformation's map extent.
        this.adjustEnvelope(this.extent);
        display.setDisplayTransformation(new DisplayTransformation(frame, this.extent, null, 11, this.smoothMode));
        this.display.setLabelColor(this.map.getLabelColor());

        // With a zoom list, the scale snaps to the entry at the transformation's current index,
        // which setZooms has just set from the map's start index.
        this.display.getDisplayTransformation().setZooms(this.map.getZooms(), this.map.getStartZoomIndex());
        if (this.map.getZooms() != null)
        {
            this.display.getDisplayTransformation().setZoom(this.map.getZooms()[this.display.getDisplayTransformation().getZoomIndex()]);
        }
        for (int i = 0; i < this.map.getLayerCount(); i++)
        {
            // Each raster layer is checked for a cache1.dat in a subdirectory named after the
            // layer, then initialised with the map units per pixel. For example, an extent 4800
            // units wide on a 480-pixel frame passes 10.
            if (this.map.getLayer(i) instanceof RasterLayer)
            {
                RasterLayer layer = (RasterLayer)this.map.getLayer(i);
                String cachePos = fileName.substring(0, fileName.lastIndexOf(File.separator) + 1);
                String cachemap1Str = cachePos + layer.getName() + File.separator + "cache1.dat";
                File cachemap1 = new File(cachemap1Str);
                if (cachemap1.exists())
                {
                    if (ShapeDatabase.has(cachemap1Str))
                    {
                        App.getInstance().setLastError(2);
                        return false;
                    }
                }

                // A single failing raster layer makes the whole load return false, while the map
                // stays assigned.
                if (layer.init(this, this.extent.getWidth() / this.getDisplay().getDisplayTransformation().getDeviceFrame().getWidth()) == false)
                    return false;
            } else if (this.map.getLayer(i) instanceof IShapefileLayer) {
                this.hasShapefileLayer = true;
            }
        }
        try
        {
            // An exception during the first render is reported as a failed load rather than thrown
            // to the caller.
            this.refreshFrame(step);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Password-protected variant of loadMap. It always renders synchronously after a successful
     * load, and it calls ShapeDatabase.de and ShapeDatabase.en on map.dat and on the layer cache
     * files around the load.
     */
    public boolean loadMap(String fileName, String password)
    {
        // A null or empty password is rejected with last error 4 before any file is touched.
        if (password == null || password.equalsIgnoreCase(""))
        {
            App.getInstance().setLastError(4);
            return false;
        }

        String pos = fileName.substring(0, fileName.lastIndexOf(File.separator) + 1);
        String mapStr = pos + "map.dat";
        File mm = new File(mapStr);

        if (mm.exists())
        {
            // If map.dat exists and ShapeDatabase.check rejects the password, loading stops with
            // last error 3 before ShapeDatabase.de is called.
            if (ShapeDatabase.check(password, mapStr) == false)
            {
                App.getInstance().setLastError(3);
                return false;
            }
        }

        // Called whether or not map.dat exists. After this, every return path calls
        // ShapeDatabase.en on map.dat, some only when map.dat exists.
        ShapeDatabase.de(password, mapStr);

        this.mapPath = fileName;
        closeMap();
        // set after closeMap, which clears the password of the map it closes
        App.getInstance().setPassword(password);
        this.map = new Map();
        this.extent = this.map.load(fileName);

        // When the file fails to load, map.dat gets ShapeDatabase.en before returning.
        if (this.extent == null)
        {
            ShapeDatabase.en(password, mapStr);
            return false;
        }

        Envelope frame = new Envelope(0, getWidth(), 0, getHeight());
        this.adjustEnvelope(this.extent);
        display.setDisplayTransformation(new DisplayTransformation(frame, this.extent, null, 11, this.smoothMode));
        this.display.setLabelColor(this.map.getLabelColor());
        this.display.getDisplayTransformation().setZooms(this.map.getZooms(), this.map.getStartZoomIndex());
        if (this.map.getZooms() != null)
        {
            this.display.getDisplayTransformation().setZoom(this.map.getZooms()[this.display.getDisplayTransformation().getZoomIndex()]);
        }

        for (int i = 0; i < this.map.getLayerCount(); i++)
        {
            if (this.map.getLayer(i) instanceof RasterLayer)
            {
                RasterLayer layer = (RasterLayer)this.map.getLayer(i);

                String cachemap1Pos = fileName.substring(0, fileName.lastIndexOf(File.separator) + 1);
                String cachemap1Str = cachemap1Pos + layer.getName() + File.separator + "cache1.dat";
                File cachemap1 = new File(cachemap1Str);
                // A cache file that fails the check is decoded once and checked again. Only a
                // second failure rejects the password with error 3, map.dat encoded again.
                if (cachemap1.exists() == true)
                {
                    if (ShapeDatabase.check(password, cachemap1Str) == false)
                    {
                        ShapeDatabase.de(password, cachemap1Str);
                        if (ShapeDatabase.check(password, cachemap1Str) == false)
                        {
                            ShapeDatabase.en(password, mapStr);
                            App.getInstance().setLastError(3);
                            return false;
                        }
                    }
                }

                // cache2.dat goes through the same check, ShapeDatabase.de and recheck sequence as
                // cache1.dat.
                String cachemap2Pos = fileName.substring(0, fileName.lastIndexOf(File.separator) + 1);
                String cachemap2Str = cachemap2Pos + layer.getName() + File.separator + "cache2.dat";
                File cachemap2 = new File(cachemap2Str);
                if (cachemap2.exists() == true)
                {
                    if (ShapeDatabase.check(password, cachemap2Str) == false)
                    {
                        ShapeDatabase.de(password, cachemap2Str);
                        if (ShapeDatabase.check(password, cachemap2Str) == false)
                        {
                            ShapeDatabase.en(password, mapStr);
                            App.getInstance().setLastError(3);
                            return false;
                        }
                    }
                }

                // When layer init fails, ShapeDatabase.en is applied to map.dat if present and to
                // both cache paths, then the load returns false.
                if (layer.init(this, this.extent.getWidth() / this.getDisplay().getDisplayTransformation().getDeviceFrame().getWidth()) == false)
                {
                    if (mm.exists())
                    {
                        ShapeDatabase.en(password, mapStr);
                    }

                    ShapeDatabase.en(password, cachemap1Str);
                    ShapeDatabase.en(password, cachemap2Str);

                    return false;
                }

                // After a successful init both cache files get ShapeDatabase.en again, so each
                // raster layer is processed in turn with its own cache pair.
                ShapeDatabase.en(password, cachemap1Str);
                ShapeDatabase.en(password, cachemap2Str);
            } else if (this.map.getLayer(i) instanceof IShapefileLayer) {
                this.hasShapefileLayer = true;
            }
        }
        try
        {
            // Renders with step 0, so this overload never leaves the map undrawn. ShapeDatabase.en
            // on map.dat follows the render on success and on an exception alike.
            this.refreshFrame((byte) 0);

            if (mm.exists())
            {
                ShapeDatabase.en(password, mapStr);
            }
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            ShapeDatabase.en(password, mapStr);
            return false;
        }
    }

    /**
     * Same setup as loadMap but without the map.dat and cache file checks and without rendering.
     * The caller must call refresh or refreshSync afterwards to draw anything.
     */
    public boolean loadMapAsync(String fileName, byte step)
    {
        this.mapPath = fileName;
        closeMap();
        this.map = new Map();
        this.extent = this.map.load(fileName);
        if (this.extent == null) return false;
        Envelope frame = new Envelope(0, getWidth(), 0, getHeight());
        this.adjustEnvelope(this.extent);
        display.setDisplayTransformation(new DisplayTransformation(frame, this.extent, null, 11, this.smoothMode));
        this.display.setLabelColor(this.map.getLabelColor());
        this.display.getDisplayTransformation().setZooms(this.map.getZooms(), this.map.getStartZoomIndex());
        if (this.map.getZooms() != null)
        {
            this.display.getDisplayTransformation().setZoom(this.map.getZooms()[this.display.getDisplayTransformation().getZoomIndex()]);
        }

        for (int i = 0; i < this.map.getLayerCount(); i++)
        {
            if (this.map.getLayer(i) instanceof RasterLayer)
            {
                RasterLayer layer = (RasterLayer)this.map.getLayer(i);
                if (layer.init(this, this.extent.getWidth() / this.getDisplay().getDisplayTransformation().getDeviceFrame().getWidth()) == false)
                    return false;
            } else if (this.map.getLayer(i) instanceof IShapefileLayer) {
                this.hasShapefileLayer = true;
            }
        }

        return true;
    }

    /**
     * Returns the whole map's extent from the Map, or null when no map is loaded.
     */
    public IEnvelope getFullExtent()
    {
        if (this.map != null)
            return this.map.getFullExtent();
        return null;
    }

    /**
     * Returns a copy, so callers such as keyPressed and offsetMap can offset it freely without
     * moving the current extent. The result is null when no map is loaded.
     */
    public IEnvelope getExtent()
    {
        if (this.extent == null)
            return null;
        return (IEnvelope)((IClone)this.extent).Clone();
    }

    /**
     * Crops the envelope in place to the screen's height-to-width ratio, keeping its centre. On a
     * 480 by 800 screen (ratio 1.667), a 1000 by 1000 extent has the smaller ratio 1, so its width
     * becomes 1000 / 1.667 = 600 and the result is 600 by 1000.
     */
    public void adjustEnvelope(IEnvelope extent)
    {
        IPoint center = new Point((extent.getXMin() + extent.getXMax()) / 2, (extent.getYMin() + extent.getYMax()) / 2);

        IEnvelope screen = new Envelope(0, getWidth(), 0, getHeight());
        double sF = screen.getHeight() / screen.getWidth();
        double eR = extent.getHeight() / extent.getWidth();
        if (sF < eR)
        {
            extent.setHeight(extent.getWidth() * sF);
        }
        else
        {
            extent.setWidth(extent.getHeight() / sF);
        }
        // The centre is taken before resizing and restored afterwards, so the crop is symmetric
        // around the original middle.
        extent.centerAt(center);
    }

    /**
     * The inverse of adjustEnvelope: it grows the shorter side, so the result contains the
     * original envelope. With the same 480 by 800 screen and 1000 by 1000 extent, the height
     * becomes 1000 * 1.667 = 1667 and the result is 1000 by 1667.
     */
    public void adjustEnvelope2(IEnvelope extent)
    {
        IPoint center = new Point((extent.getXMin() + extent.getXMax()) / 2, (extent.getYMin() + extent.getYMax()) / 2);

        IEnvelope screen = new Envelope(0, getWidth(), 0, getHeight());
        double sF = screen.getHeight() / screen.getWidth();
        double eR = extent.getHeight() / extent.getWidth();
        if (sF > eR)
        {
            extent.setHeight(extent.getWidth() * sF);
        }
        else
        {
            extent.setWidth(extent.getHeight() / sF);
        }
        extent.centerAt(center);
    }

    /**
     * Starts an empty Map over the given envelope, closing any open map first, and sets a white
     * background.
     */
    public void initMap(IEnvelope extent)
    {
        if (this.map != null)
            closeMap();
        this.map = new Map();
        this.map.init(extent);
        // The caller's envelope object is stored and then cropped in place, so the caller's
        // reference and the current extent are the same object.
        this.extent = extent;
        IEnvelope frame = new Envelope(0, width, 0, height);
        double sF = frame.getHeight() / frame.getWidth();
        // Same aspect-ratio crop as adjustEnvelope, but the centre is not saved and restored here.
        if (sF < extent.getHeight() / extent.getWidth())
        {
            extent.setHeight(extent.getWidth() * sF);
        }
        else
        {
            extent.setWidth(extent.getHeight() / sF);
        }
        display.setDisplayTransformation(new DisplayTransformation(frame, extent, null, 11, this.smoothMode));
        this.display.setLabelColor(this.map.getLabelColor());
        this.backColor = Color.WHITE;
    }

    /**
     * The static close calls on the shapefile, raster and cosmetic layer classes run even when no
     * map is open. Everything else runs only for an open map.
     */
    public void closeMap()
    {
        ShapefileLayer.close();
        RasterLayer.close();
        CosmeticLayer.close();
        if (this.map != null)
        {
            // Clears the stored password, which is why loadMap(String, String) sets the new
            // password only after calling this.
            App.getInstance().setPassword(null);

            this.display.clearGrid();

            // Resets the refresh manager's end layer marker to -1 so that no layer position from
            // the closed map carries over.
            refreshManager.endLayerId = -1;

            DataProvider dataProvider = (DataProvider)DataProvider.getDataProvider();

            if (dataProvider != null)
            {
                if (dataProvider.grids != null)
                {
                    // Drops cached features from every non-null node of every grid held by the
                    // data provider, then from each feature layer's feature class.
                    for (int i = 0; i < dataProvider.grids.length; i++)
                    {
                        IGridNode[] nodes = dataProvider.grids[i].getNodes();

                        for (int j = 0; j < nodes.length; j++)
                        {
                            if (nodes[j] != null)
                            {
                                nodes[j].clearFeatures();
                            }
                        }
                    }
                }
            }

            for (int i = 0; i < this.map.getLayerCount(); i++)
            {
                ILayer layer = this.map.getLayer(i);
                if (layer instanceof IFeatureLayer)
                {
                    IFeatureClass fc = ((IFeatureLayer)layer).getFeatureClass();
                    fc.clearFeatures();
                }
            }
            this.map = null;
            this.currentTool = null;
            this.extent = null;
            // The map, tool and extent references are set to null before the collector is
            // requested, so their memory can be reclaimed.
            System.gc();
        }
    }

    /**
     * D-pad arrows pan by one fifth of the visible extent, and the centre key triggers the tool's
     * action. Nothing happens without a map.
     */
    public void keyPressed(int keyCode) {
        if (this.map == null)
            return;
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            IMapTool tool = this.currentTool;
            // The tool can veto the pan: the map moves only when there is no tool or the tool's
            // keyPressed returns true. With an extent 1000 units tall, one press of up offsets y
            // by +200.
            if (tool == null || tool.keyPressed(keyCode)) {
                IEnvelope ext = this.getExtent();
                ext.offset(0, ext.getHeight() / 5);
                if (this.getDisplay().getDisplayTransformation().getZooms() != null) {
                    this.clearBack = false;
                }

                this.refresh(ext);
            }
            return;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            IMapTool tool = this.currentTool;
            if (tool == null || tool.keyPressed(keyCode)) {
                IEnvelope ext = this.getExtent();
                ext.offset(0, -ext.getHeight() / 5);
                if (this.getDisplay().getDisplayTransformation().getZooms() != null) {
                    this.clearBack = false;
                }

                this.refresh(ext);
            }
            return;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            IMapTool tool = this.currentTool;
            if (tool == null || tool.keyPressed(keyCode)) {
                IEnvelope ext = this.getExtent();
                ext.offset(-ext.getWidth() / 5, 0);
                if (this.getDisplay().getDisplayTransformation().getZooms() != null) {
                    this.clearBack = false;
                }

                this.refresh(ext);
            }
            return;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            IMapTool tool = this.currentTool;
            if (tool == null || tool.keyPressed(keyCode)) {
                IEnvelope ext = this.getExtent();
                ext.offset(ext.getWidth() / 5, 0);
                if (this.getDisplay().getDisplayTransformation().getZooms() != null) {
                    this.clearBack = false;
                }

                this.refresh(ext);
            }
            return;
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
        {
            IMapTool tool = this.currentTool;
            if (tool != null)
                tool.action();
        }
    }

    /**
     * Writes one INI-style section for the symbol, with CRLF line endings, choosing the section by
     * the symbol's type. It returns false only for a simple line style outside 0 to 6, and writes
     * nothing but still returns true for unrecognised symbol types.
     */
    private boolean writeSymbol(ISymbol symbol, OutputStreamWriter ow) throws IOException
    {
        String str;

        // A multi-layer symbol writes its child count and then each child's section in order,
        // recursing into this method. The children's return values are not checked.
        if (symbol instanceof MultiLayerSymbol)
        {
            MultiLayerSymbol mSymbol = (MultiLayerSymbol)symbol;
            str = "[MultiLayerSymbol]\r\n";
            ow.write(str);

            int symbolCount = mSymbol.getSymbolCount();

            str = "SymbolCount=" + symbolCount + "\r\n";
            ow.write(str);

            for (int j = 0; j < symbolCount; j++)
            {
                writeSymbol(mSymbol.getSymbol(j), ow);
            }

            return true;
        }
        else if (symbol instanceof IMarkerSymbol)
        {
            if (symbol instanceof IPictureMarkerSymbol)
            {
                if (symbol instanceof SVGMarkerSymbol)
                {
                    SVGMarkerSymbol svgSymbol = (SVGMarkerSymbol)symbol;

                    str = "[SVGMarkerSymbol]\r\n";
                    ow.write(str);
                    str = "XRate=" + svgSymbol.getSVGImage().getRateX() + "\r\n";
                    ow.write(str);
                    str = "YRate=" + svgSymbol.getSVGImage().getRateY() + "\r\n";
                    ow.write(str);
                    str = "Angle=" + svgSymbol.getSVGImage().getAngle() + "\r\n";
                    ow.write(str);

                    String xoffsetStr = "Xoffset=" + svgSymbol.getXOffset() + "\r\n";
                    ow.write(xoffsetStr);

                    String yoffsetStr = "Yoffset=" + svgSymbol.getYOffset() + "\r\n";
                    ow.write(yoffsetStr);

                    int oldColor = svgSymbol.getSVGImage().getOriginalColor();
                    // Colours are written with alpha in the key and RGB in the value: 0x80FF0000
                    // becomes "OColor_128=255,0,0".
                    str = String.format("OColor_%d=%d,%d,%d\r\n", Color.alpha(oldColor), Color.red(oldColor), Color.green(oldColor), Color.blue(oldColor));
                    ow.write(str);

                    int newColor = svgSymbol.getSVGImage().getReplaceColor();
                    str = String.format("RColor_%d=%d,%d,%d\r\n", Color.alpha(newColor), Color.red(newColor), Color.green(newColor), Color.blue(newColor));
                    ow.write(str);

                    String fileName = svgSymbol.getPicture().fileName;
                    str = "SVG=" + fileName + "\r\n";
                    ow.write(str);

                    return true;
                }
                else
                {
                    // A non-SVG picture marker always writes Size=4, Angle=0, white and zero
                    // offsets. Only the Picture path comes from the symbol.
                    str = "[PictureMarkerSymbol]\r\n";
                    ow.write(str);
                    int Size = 4;
                    str = "Size=" + Size + "\r\n";
                    ow.write(str);
                    int angle = 0;
                    str = "Angle=" + angle + "\r\n";
                    ow.write(str);
                    int color = Color.WHITE;
                    str = "Color=" + Color.red(color) + "," + Color.green(color) + "," + Color.blue(color) + "\r\n";
                    ow.write(str);
                    int xoffset = 0;
                    String xoffsetStr = "Xoffset=" + xoffset + "\r\n";
                    ow.write(xoffsetStr);
                    int yoffset = 0;
                    String yoffsetStr = "Yoffset=" + yoffset + "\r\n";
                    ow.write(yoffsetStr);

                    IPictureMarkerSymbol pSym = (IPictureMarkerSymbol)symbol;
                    String fileName = pSym.getPicture().fileName;
                    str = "Picture=" + fileName + "\r\n";
                    ow.write(str);

                    return true;
                }
            }
            else
            {
                // For a plain marker, size, angle and colour come from the symbol, but both
                // offsets are written as 0.
                str = "[MarkerSymbol]\r\n";
                ow.write(str);
                IMarkerSymbol ipoint = (IMarkerSymbol)symbol;
                String sizeStr = "Size=" + ipoint.getSize() + "\r\n";
                ow.write(sizeStr);
                String angleStr = "Angle=" + ipoint.getAngle() + "\r\n";
                ow.write(angleStr);
                int color = ipoint.getColor();
                String colorStr = String.format("Color_%d=%d,%d,%d\r\n", Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color));
                ow.write(colorStr);
                int xoffset = 0;
                String xoffsetStr = "Xoffset=" + xoffset + "\r\n";
                ow.write(xoffsetStr);
                int yoffset = 0;
                String yoffsetStr = "Yoffset=" + yoffset + "\r\n";
                ow.write(yoffsetStr);

                return true;
            }
        }
        else if (symbol instanceof ILineSymbol)
        {
            if (symbol instanceof ISimpleLineSymbol)
            {
                str = "[SimpleLineSymbol]\r\n";
                ow.write(str);
                // The ISimpleLineSymbol is cast to SimpleLineSymbol, so this branch needs that
                // implementation class.
                SimpleLineSymbol lineSym = (SimpleLineSymbol)symbol;
                str = "Width=" + lineSym.getWidth() + "\r\n";
                ow.write(str);
                int color = lineSym.getColor();
                str = String.format("Color_%d=%d,%d,%d\r\n", Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color));
                ow.write(str);

                switch (lineSym.getStyle())
                {
                    case 0:
                        str = "Style=Road\r\n";
                        break;
                    case 1:
                        str = "Style=Railway\r\n";
                        break;
                    case 2:
                        str = "Style=DashDot\r\n";
                        break;
                    case 3:
                        str = "Style=Dash\r\n";
                        break;
                    case 4:
                        str = "Style=CarStorageBracket\r\n";
                        break;
                    case 5:
                        str = "Style=TrafficBarrier\r\n";
                        break;
                    case 6:
                        str = "Style=FloodControlWall\r\n";
                        break;
                    // An unknown style returns false after the header, width and colour lines have
                    // already been written, leaving a partial section in the output.
                    default:
                        return false;
                }

                ow.write(str);

                int color2 = lineSym.getColor2();
                str = String.format("Color2_%d=%d,%d,%d\r\n", Color.alpha(color2), Color.red(color2), Color.green(color2), Color.blue(color2));
                ow.write(str);

                return true;
            }
            else
            {
                if (symbol instanceof SVGLineSymbol)
                {
                    SVGLineSymbol svgSymbol = (SVGLineSymbol)symbol;

                    str = "[SVGLineSymbol]\r\n";
                    ow.write(str);

                    int oldColor = svgSymbol.getOriginalColor();
                    str = String.format("OColor_%d=%d,%d,%d\r\n", Color.alpha(oldColor), Color.red(oldColor), Color.green(oldColor), Color.blue(oldColor));
                    ow.write(str);

                    int newColor = svgSymbol.getColor();
                    str = String.format("RColor_%d=%d,%d,%d\r\n", Color.alpha(newColor), Color.red(newColor), Color.green(newColor), Color.blue(newColor));
                    ow.write(str);

                    String fileName = svgSymbol.fileName;
                    str = "SVG=" + fileName + "\r\n";
                    ow.write(str);

                    return true;
                }
                else if (symbol instanceof MarkerLineSymbol)
                {
                    MarkerLineSymbol markerLineSymbol = (MarkerLineSymbol)symbol;

                    str = "[MarkerLineSymbol]\r\n";
                    ow.write(str);

                    str = "Interval=" + markerLineSymbol.getInterval() + "\r\n";
                    ow.write(str);

                    str = "Offset=" + markerLineSymbol.getOffset() + "\r\n";
                    ow.write(str);

                    str = "Rotate=" + markerLineSymbol.getRotateMarker() + "\r\n";
                    ow.write(str);

                    this.writeSymbol(markerLineSymbol.getMarker(), ow);

                    return true;
                }
                else
                {
                    str = "[LineSymbol]\r\n";
                    ow.write(str);
                    ILineSymbol ln = (ILineSymbol)symbol;
                    str = "Width=" + ln.getWidth() + "\r\n";
                    ow.write(str);
                    int color = ln.getColor();
                    str = String.format("Color_%d=%d,%d,%d\r\n", Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color));
                    ow.write(str);

                    return true;
                }
            }
        }
        else if (symbol instanceof IFillSymbol)
        {
            if (symbol instanceof SVGFillSymbol)
            {
                SVGFillSymbol svgSymbol = (SVGFillSymbol)symbol;

                str = "[SVGFillSymbol]\r\n";
                ow.write(str);
                str = "XRate=" + svgSymbol.getSVGImage().getRateX() + "\r\n";
                ow.write(str);
                str = "YRate=" + svgSymbol.getSVGImage().getRateY() + "\r\n";
                ow.write(str);
                str = "Angle=" + svgSymbol.getSVGImage().getAngle() + "\r\n";
                ow.write(str);

                int oldColor = svgSymbol.getSVGImage().getOriginalColor();
                str = String.format("OColor_%d=%d,%d,%d\r\n", Color.alpha(oldColor), Color.red(oldColor), Color.green(oldColor), Color.blue(oldColor));
                ow.write(str);

                int newColor = svgSymbol.getSVGImage().getReplaceColor();
                str = String.format("RColor_%d=%d,%d,%d\r\n", Color.alpha(newColor), Color.red(newColor), Color.green(newColor), Color.blue(newColor));
                ow.write(str);

                // With no outline, a zero width is written, with a colour line that has no alpha
                // suffix. With an outline, the key becomes OutlineColor_<alpha>.
                if (svgSymbol.getOutline() == null)
                {
                    str = "OutlineWidth=" + 0 + "\r\n";
                    ow.write(str);

                    str = "OutlineColor=" + "0,255,0\r\n";
                    ow.write(str);
                }
                else
                {
                    str = "OutlineWidth=" + svgSymbol.getOutline().getWidth() + "\r\n";
                    ow.write(str);

                    int color = svgSymbol.getOutline().getColor();
                    str = String.format("OutlineColor_%d=%d,%d,%d\r\n", Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color));
                    ow.write(str);
                }

                String fileName = svgSymbol.getSVGImage().fileName;
                str = "SVG=" + fileName + "\r\n";
                ow.write(str);

                return true;
            }
            else
            {
                str = "[FillSymbol]\r\n";
                ow.write(str);
                IFillSymbol ifill = (IFillSymbol)symbol;
                int color = ifill.getColor();
                str = String.format("FillColor_%d=%d,%d,%d\r\n", Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color));
                ow.write(str);

                if (ifill.getOutline() == null)
                {
                    int outlineWidth = 0;
                    str = "OutlineWidth=" + outlineWidth + "\r\n";
                    ow.write(str);

                    str = "OutlineColor=" + "0,255,0\r\n";
                    ow.write(str);

                    return true;
                }

                str = "OutlineWidth=" + ifill.getOutline().getWidth() + "\r\n";
                ow.write(str);

                int outlineColor = ifill.getOutline().getColor();
                str = String.format("OutlineColor_%d=%d,%d,%d\r\n", Color.alpha(outlineColor), Color.red(outlineColor), Color.green(outlineColor), Color.blue(outlineColor));
                ow.write(str);

                return true;
            }
        }
        else
        {
            return true;
        }
    }

    /**
     * Rebuilds map.ini next to the map file from current state: map header, label styles, visible
     * bounds, then each layer with its renderer and symbols. It returns false if no path is known,
     * if a symbol cannot be written, or on any I/O exception.
     */
    public boolean rewriteIni() {
        IEnvelope ext = this.display.getDisplayTransformation().getVisibleBounds();
        String str;

        String mapLib = this.mapPath;
        // When no map file path was loaded, the Map's own ini path is used instead, so a map built
        // another way can still be saved.
        if (mapLib == null) {
            mapLib = ((Map) this.map).getIniPathName();
        }
        if (mapLib == null) {
            return false;
        }

        String mapLibStr = mapLib.substring(0, mapLib
                .lastIndexOf(File.separatorChar) + 1);

        String mapIniStr = mapLibStr + "map.ini";

        File mapIni = new File(mapIniStr);

        // The existing file is deleted first, so a failure part-way leaves map.ini incomplete
        // rather than unchanged.
        if (mapIni.exists()) {
            mapIni.delete();
        }

        try {
            mapIni.createNewFile();

            FileOutputStream fo = new FileOutputStream(mapIni);
            OutputStreamWriter ow = new OutputStreamWriter(fo, "utf-8");

            str = "[Map]\r\n";
            ow.write(str);
            // labelColor is always written as black, whatever colour the display uses.
            str = "labelColor=0,0,0\r\n";
            ow.write(str);

            // 标签
            str = "LabelStyleCount=" + labelStyles.size() + "\r\n";
            ow.write(str);

            // Hashtable enumeration order is unspecified, so LabelStyle lines may come out in any
            // order. Each line is id, size, then the RGB of the colour without alpha.
            Enumeration e = labelStyles.keys();
            while (e.hasMoreElements()) {
                Integer key = (Integer)e.nextElement();

                FeatureLabelInfo fi = (FeatureLabelInfo)labelStyles.get(key);

                str = String.format("LabelStyle=%d,%d,%d,%d,%d\r\n", key, fi.size, Color.red(fi.color), Color.green(fi.color), Color.blue(fi.color));
                ow.write(str);
            }

            // 地图范围
            str = "XMin=" + ext.getXMin() + "\r\n";
            ow.write(str);

            str = "YMin=" + ext.getYMin() + "\r\n";
            ow.write(str);

            str = "XMax=" + ext.getXMax() + "\r\n";
            ow.write(str);

            str = "YMax=" + ext.getYMax() + "\r\n";
            ow.write(str);

            // 图层数
            str = "LayerCount=" + map.getLayerCount() + "\r\n";
            ow.write(str);

            for (int i = 0; i < map.getLayerCount(); i++) {
                ILayer layer = map.getLayer(i);

                // An OpenSourceMapLayer entry is written as the Map's first layer instead.
                if (layer instanceof OpenSourceMapLayer) {
                    layer = ((Map)this.map).getFirstLayer();
                }

                if (layer instanceof RasterLayer)
                {
                    RasterLayer rasterLayer = (RasterLayer)layer;
                    str = "[RasterLayer]\r\n";
                    ow.write(str);
                    String fileName = rasterLayer.fileName;
                    str = "name=" + fileName + "\r\n";
                    ow.write(str);
                }
                else
                {
                    ShapefileLayer shpLayer = null;
                    FixedShapefileLayer fixedLayer = null;

                    IFeatureRenderer renderer = null;
                    if (layer instanceof ShapefileLayer)
                    {
                        shpLayer = (ShapefileLayer)layer;
                        int shapetype = shpLayer.getFeatureClass().getShapeType();
                        // The section header packs the layer position, name and shape type on one
                        // line, separated by two spaces: "[ShapefileLayer]2  roads  3".
                        str = "[ShapefileLayer]" + i + "  " + shpLayer.getName() + "  " + shapetype + "\r\n";
                        ow.write(str);

                        str = "MinScale=" + shpLayer.getMinimumScale() + "\r\n";
                        ow.write(str);
                        str = "MaxScale=" + shpLayer.getMaximumScale() + "\r\n";
                        ow.write(str);
                        // Valid, Visible and Selectable are always written as 1 and ScaleSymbols
                        // as 0; they are not read from the layer.
                        int valid = 1;
                        str = "Valid=" + valid + "\r\n";
                        ow.write(str);

                        int visible = 1;
                        str = "Visible=" + visible + "\r\n";
                        ow.write(str);

                        String name = shpLayer.getName();

                        str = "Name=" + name + "\r\n";
                        ow.write(str);

                        int selectable = 1;
                        str = "Selectable=" + selectable + "\r\n";
                        ow.write(str);

                        int scaleSymbols = 0;
                        str = "ScaleSymbols=" + scaleSymbols + "\r\n";
                        ow.write(str);

                        renderer = shpLayer.getRenderer();
                    }
                    else if (layer instanceof FixedShapefileLayer) {
                        fixedLayer = (FixedShapefileLayer)layer;

                        int shapetype = fixedLayer.getFeatureClass().getShapeType();
                        str = "[FixedShapefileLayer]" + i + "  " + fixedLayer.getName() + "  " + shapetype + "\r\n";
                        ow.write(str);

                        str = "MinScale=" + fixedLayer.getMinimumScale() + "\r\n";
                        ow.write(str);
                        str = "MaxScale=" + fixedLayer.getMaximumScale() + "\r\n";
                        ow.write(str);
                        int valid = 1;
                        str = "Valid=" + valid + "\r\n";
                        ow.write(str);

                        int visible = 1;
                        str = "Visible=" + visible + "\r\n";
                        ow.write(str);

                        String name = fixedLayer.getName();

                        str = "Name=" + name + "\r\n";
                        ow.write(str);

                        int selectable = 1;
                        str = "Selectable=" + selectable + "\r\n";
                        ow.write(str);

                        int scaleSymbols = 0;
                        str = "ScaleSymbols=" + scaleSymbols + "\r\n";
                        ow.write(str);

                        renderer = fixedLayer.getRenderer();
                    }

                    // Layers that are neither shapefile type leave the renderer null, so no
                    // renderer section follows their header.
                    if (renderer instanceof SimpleRenderer)
                    {
                        SimpleRenderer sr = (SimpleRenderer)renderer;

                        str = "[SimpleRenderer]\r\n";
                        ow.write(str);
                        // A simple renderer's single symbol is fetched with a null feature.
                        if (!this.writeSymbol(sr.getSymbolByFeature(null), ow))
                        {
                            // Returns without flushing or closing the writer, so whatever was
                            // already written may be incomplete on disk.
                            return false;
                        }
                    }
                    else if (renderer instanceof UniqueValueRenderer)
                    {
                        UniqueValueRenderer uvr = (UniqueValueRenderer)renderer;

                        str = "[UniqueValueRenderer]\r\n";
                        ow.write(str);

                        int symbolCount = uvr.getSymbolCount();
                        // Both key suffixes carry a second value: "SymbolCount_<standard
                        // zoom>=<count>" and "FieldIndex_<angle field index>=<field index>".
                        str = "SymbolCount_" + uvr.getStandardZoom() + "=" + symbolCount + "\r\n";
                        ow.write(str);

                        str = "FieldIndex_" + uvr.getAngleFieldIndex() + "=" + uvr.getFieldIndex() + "\r\n";
                        ow.write(str);

                        String[] keys = uvr.getKeys();

                        // Each unique value writes a UniqueValue line followed by its symbol
                        // section. getKeys() must return at least symbolCount entries.
                        for (int j = 0; j < symbolCount; j++)
                        {
                            str = "UniqueValue=" + keys[j] + "\r\n";
                            ow.write(str);
                            if (!this.writeSymbol(uvr.getSymbol(keys[j]), ow))
                            {
                                return false;
                            }
                        }
                    }
                }
            }

            ow.flush();
            ow.close();
            fo.close();

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Highlights one feature with a transparent symbol chosen by its geometry type code. Any
     * running flash is cancelled first, so passing null just stops the current flash.
     */
    public void flashFeature(IFeature feature) {

        if (blinkT != null)
        {
            blinkT.cancel();
            blinkT = null;
        }

        if (feature == null)
            return;

        // Blocks the calling thread, polling every 200 ms, until the refresh thread is idle, so
        // the blink does not start over a frame still being drawn.
        try {
            while (this.refreshManager.isThreadRunning())
            {
                Thread.sleep(200);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if (feature != null)
        {
            if (feature.getShape() == null)
                return;

            byte type = feature.getShape().getGeometryType();
            Symbol sym = null;
            // Type codes 1 and 8 get an 8-size marker, 3 and 12 a 2-wide line, and 5 and 10 a fill
            // with a 1-wide outline. Any other code returns without flashing.
            switch (type)
            {
                case 1:
                case 8:
                    sym = new MarkerSymbol(8, 0, Color.TRANSPARENT, 0, 0);
                    break;
                case 3:
                case 12:
                    sym = new LineSymbol(2, Color.TRANSPARENT);
                    break;
                case 5:
                case 10:
                    sym = new FillSymbol(Color.TRANSPARENT, new LineSymbol(1, Color.TRANSPARENT));
                    break;
                default:
                    return;
            }

            blinkT = new BlinkTask(this, feature.getShape(), sym, this);
            Timer t = new Timer();
            // Each flash creates its own Timer. The task first runs after 500 ms and then every
            // 500 ms until cancelled.
            t.schedule(blinkT, 500, 500);
        }
    }

    /**
     * Flashes a feature using the symbol its layer's renderer would draw, taking the first layer
     * of a multi-layer symbol. pointerPressed calls this with two nulls to stop any flash.
     */
    public void flashFeature(IFeatureLayer layer, IFeature feature) {

        if (blinkT != null)
        {
            blinkT.cancel();
            blinkT = null;
        }

        if (layer == null && feature == null)
            return;

        try {
            while (this.refreshManager.isThreadRunning())
            {
                Thread.sleep(200);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // If only one of layer and feature is null, the method still waits for the refresh thread,
        // then returns without flashing.
        if (layer != null && feature != null)
        {
            ISymbol sym = layer.getRenderer().getSymbolByFeature(feature);

            if (sym instanceof MultiLayerSymbol)
            {
                MultiLayerSymbol mlSym = (MultiLayerSymbol)sym;
                sym = mlSym.getSymbol(0);
            }

            blinkT = new BlinkTask(this, feature.getShape(), sym, this);
            Timer t = new Timer();
            t.schedule(blinkT, 500, 500);
        }
    }

    /**
     * Flashes a set of geometries with matching symbols for a limited number of blinks.
     */
    public void flashFeatures(Vector geometries, Vector symbols, int loopTimes) {

        if (blinkT != null)
        {
            blinkT.cancel();
            blinkT = null;
        }

        if (geometries == null && symbols == null)
            return;

        try {
            while (this.refreshManager.isThreadRunning())
            {
                Thread.sleep(200);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if (geometries == null ||
                geometries.size() == 0 ||
                symbols == null ||
                symbols.size() == 0)
        {
            return;
        }

        blinkT = new BlinkTask(this, geometries, symbols, this);
        // loopTimes is narrowed to a byte, so values above 127 wrap around: 200 becomes -56.
        blinkT.remainingBlinks = (byte)loopTimes;

        Timer t = new Timer();
        t.schedule(blinkT, 500, 500);
    }

    /**
     * Finds a feature by OID in the layer at layerID and flashes it. The layer must be an
     * IFeatureLayer. Unlike the other overloads, this one waits for the refresh thread before
     * cancelling the old flash.
     */
    public void flashFeature(short layerID, int featureOID) {

        try {
            while (this.refreshManager.isThreadRunning())
            {
                Thread.sleep(200);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if (blinkT != null)
        {
            blinkT.cancel();
            blinkT = null;
        }

        IFeatureLayer fLayer = (IFeatureLayer)this.getMap().getLayer(layerID);
        IFeatureClass fClass = fLayer.getFeatureClass();
        int shapeType = fClass.getShapeType();

        // For shape types 1 and 8, only the first feature with the OID is flashed. The loop index
        // is kept so the feature can be fetched again by position.
        if (shapeType == 1 || shapeType == 8)
        {
            boolean exist = false;
            int i = 0;
            for (i = 0; i < fClass.getFeatureCount(); i++)
            {
                IFeature feat = fClass.getFeature(i);
                if (feat.getOid() == featureOID)
                {
                    exist = true;
                    break;
                }
            }

            if (exist == false) return;

            IFeature feat = fClass.getFeature(i);

            ISymbol sym = fLayer.getRenderer().getSymbolByFeature(feat);

            if (sym instanceof MultiLayerSymbol)
            {
                MultiLayerSymbol mlSym = (MultiLayerSymbol)sym;
                sym = mlSym.getSymbol(0);
            }

            blinkT = new BlinkTask(this, feat.getShape(), sym, this);
            Timer t = new Timer();
            t.schedule(blinkT, 500, 500);
        }
        else
        {
            // For other shape types, every feature sharing the OID contributes its geometry, and
            // the symbol comes from the last match found.
            Vector geometries = new Vector();
            IFeature feat = null;
            for (int i = 0; i < fClass.getFeatureCount(); i++)
            {
                IFeature current = fClass.getFeature(i);
                if (current.getOid() == featureOID)
                {
                    geometries.addElement(current.getShape());
                    feat = current;
                }
            }

            if (geometries.size() > 0)
            {
                ISymbol sym = fLayer.getRenderer().getSymbolByFeature(feat);

                if (sym instanceof MultiLayerSymbol)
                {
                    MultiLayerSymbol mlSym = (MultiLayerSymbol)sym;
                    sym = mlSym.getSymbol(0);
                }

                blinkT = new BlinkTask(this, geometries, sym, this);
                Timer t = new Timer();
                t.schedule(blinkT, 500, 500);
            }
        }
    }

    /**
     * Collects the geometry of every feature in the layer with this OID and flashes them together
     * with the symbol of the last match. Nothing is flashed when no feature matches.
     */
    public void flashFeatures(IFeatureLayer layer, int featureOID) {

        if (blinkT != null)
        {
            blinkT.cancel();
            blinkT = null;
        }

        if (layer == null)
            return;

        try {
            while (this.refreshManager.isThreadRunning())
            {
                Thread.sleep(200);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        Vector geometries = new Vector();
        IFeatureClass fc = layer.getFeatureClass();
        IFeature feat = null;
        for (int i = 0; i < fc.getFeatureCount(); i++)
        {
            IFeature current = fc.getFeature(i);
            if (current.getOid() == featureOID)
            {
                geometries.addElement(current.getShape());
                feat = current;
            }
        }

        if (geometries.size() > 0)
        {
            ISymbol sym = layer.getRenderer().getSymbolByFeature(feat);

            if (sym instanceof MultiLayerSymbol)
            {
                MultiLayerSymbol mlSym = (MultiLayerSymbol)sym;
                sym = mlSym.getSymbol(0);
            }

            blinkT = new BlinkTask(this, geometries, sym, this);
            Timer t = new Timer();
            t.schedule(blinkT, 500, 500);
        }
    }

    /**
     * Forwards drags to the tool unless a long press has already fired, and restarts long-press
     * timing when the finger strays too far.
     */
    public void pointerDragged(int x, int y, int count, int id) {

        this.pointerStatus = 2;
        if (this.map == null)
            return;

        if (this.longPressTool != null && this.longPressTriggered == true)
        {
            return;
        }

        if (this.currentTool != null) {
            this.currentTool.pointerDragged(x, y, count, id);
        }

        if (this.longPressTool != null)
        {
            // The comparison is against the original press point, which is not updated. With a
            // tolerance of 10 and a press at (100,100), every drag event at (112,100) or further
            // restarts the timer, so a long press cannot fire while the finger stays that far out.
            if (Math.abs(x - this.pressX) >= this.longPressTolerance || Math.abs(y - this.pressY) >= this.longPressTolerance)
            {
                this.longPressStartTime = SystemClock.uptimeMillis();
            }
        }
    }

    /**
     * Stops any flash, handles compass taps, decides whether this gesture supports long press,
     * forwards the press to the tool, then starts long-press timing.
     */
    public void pointerPressed(int x, int y, int count, int id) {
        this.pointerStatus = 0;
        if (this.map == null)
            return;

        // Also waits for the refresh thread before returning, so a press during rendering is
        // delayed until rendering ends.
        this.flashFeature(null, null);

        // The hit test is strictly inside the compass bitmap's bounds. A hit rotates the map back
        // to angle 0 and the tool never sees the press.
        if (this.compassVisible && this.compassX < x
                && x < this.compassX + this.compassBitmap.getWidth()
                && this.compassY < y
                && y < this.compassY + this.compassBitmap.getHeight()) {
            rotateAnimation(0);
            return;
        }

        this.longPressTool = null;
        if (this.currentTool != null && this.currentTool instanceof IMapTool2)
        {
            IMapTool2 tool = (IMapTool2)this.currentTool;
            this.longPressTolerance = tool.getLongPressTolerance();
            this.longPressTime = tool.getLongPressTime();
            // A tolerance of 0 or less turns long press off for this gesture even when the tool is
            // an IMapTool2.
            if (this.longPressTolerance > 0)
                this.longPressTool = tool;
        }

        if (this.currentTool != null) {
            this.currentTool.pointerPressed(x, y, count, id);
        }

        // Timing starts after the tool has handled the press. A new thread runs the long-press
        // check on each such press.
        if (this.longPressTool != null)
        {
            this.longPressTriggered = false;
            this.longPressStartTime = SystemClock.uptimeMillis();
            this.pressX = x;
            this.pressY = y;
            this.longPressPending = true;

            new Thread(this.longPressRunnable).start();
        }
    }

    public void pointerReleased(final int x, final int y, int count, int id) {

        this.pointerStatus = 1;

        if (this.map == null)
            return;

        // Ends the pending long press. If it already fired, the release is consumed here and not
        // passed to the tool.
        if (this.longPressTool != null)
        {
            this.longPressPending = false;
            if (this.longPressTriggered)
                return;
        }

        if (this.currentTool != null) {
            this.currentTool.pointerReleased(x, y, count, id);
        }
    }

    /**
     * Must be called before getNextCustomDraw whenever the list exists, because getNextCustomDraw
     * uses the iterator created here without checking it for null.
     */
    public void beginGetCurstomDraw()
    {
        if (this.customDraws != null)
        {
            this.customDrawIterator = this.customDraws.listIterator();
        }
    }

    /**
     * Returns the next registered ICustomDraw2, or null when the list is absent or exhausted.
     * Adding or removing draws during the walk invalidates the LinkedList iterator.
     */
    public ICustomDraw2 getNextCustomDraw()
    {
        ICustomDraw2 result = null;

        if (this.customDraws == null)
        {
            return null;
        }

        if (this.customDrawIterator.hasNext())
        {
            result = (ICustomDraw2)this.customDrawIterator.next();
        }

        return result;
    }

    /**
     * Creates the list on first use and ignores a draw already present, as judged by contains().
     */
    public void addCustomDraw(ICustomDraw2 draw)
    {
        if (this.customDraws == null)
        {
            this.customDraws = new LinkedList<>();
        }
        if (!this.customDraws.contains(draw))
        {
            this.customDraws.add(draw);
        }
    }

    public void removeCustomDraw(ICustomDraw2 draw)
    {
        if (this.customDraws != null)
        {
            this.customDraws.remove(draw);
        }
    }

    /**
     * Adds or replaces a style without an order, so it never enters sortedLabelStyles, and enables
     * label styles.
     */
    public void addLabelStyle(int id, int size, int color)
    {
        this.labelStyles.put(id, new FeatureLabelInfo(this, size, color));
        this.labelStylesEnabled = true;
    }

    public void addLabelStyle(int id, int size, int color, int style, int order)
    {
        // Only an order greater than zero places the style in the sorted list, which is then
        // re-sorted. The plain table always receives it.
        FeatureLabelInfo info = new FeatureLabelInfo(this, id, size, color, style, order);
        this.labelStyles.put(id, info);
        if (order > 0)
        {
            this.sortedLabelStyles.add(info);
            Collections.sort(this.sortedLabelStyles, this.labelStyleComparator);
        }
        this.labelStylesEnabled = true;
    }

    public void removeLabelStyle(int id)
    {
        // Integer.valueOf produces a key equal to the autoboxed int used by put, so the lookup
        // matches.
        this.labelStyles.remove(Integer.valueOf(id));
        if (this.labelStyles.size() == 0)
        {
            this.labelStylesEnabled = false;
        }
    }

    /**
     * Returns the shared static bitmap itself, not a copy. It is drawn into by later refreshes and
     * recycled by clear() or a resize.
     */
    public Bitmap getImageCache()
    {
        return MapControl.image;
    }

    /**
     * Renders a fresh RGB_565 copy through paint, so the result includes the background, overlays,
     * scale bar and compass as well as the map. The result is null when no cache exists.
     */
    public Bitmap getCache()
    {
        if (MapControl.image != null)
        {
            Bitmap cacheImage = Bitmap.createBitmap(this.getWidth(), getHeight(), Bitmap.Config.RGB_565);
            Canvas cacheCanvas = new Canvas();
            cacheCanvas.setBitmap(cacheImage);

            this.paint(cacheCanvas);

            return cacheImage;
        }

        return null;
    }

    /**
     * Gives an outgoing IMapTool2 its onRemove call, installs the new tool and drops the
     * long-press tool, so the next press recomputes it.
     */
    public void setCurrentTool(IMapTool tool) {
        if (this.currentTool != null)
        {
            if (this.currentTool instanceof IMapTool2)
            {
                ((IMapTool2)this.currentTool).onRemove();
            }
            this.currentTool = null;
        }

        this.currentTool = tool;
        this.longPressTool = null;
    }

    public IMapTool getCurrentTool() {
        return this.currentTool;
    }

    public void setCustomDraw(ICustomDraw customDraw)
    {
        if (this.customDraw != null)
        {
            this.customDraw = null;
        }
        this.customDraw = customDraw;
    }

    public ICustomDraw getCustomDraw()
    {
        return this.customDraw;
    }

    public void setDisplayListener(IDisplayListener listener)
    {
        this.displayListener = listener;
    }

    public IMap getMap()
    {
        return this.map;
    }

    public MapView getView()
    {
        return this.view;
    }

    public int getWidth()
    {
        return this.width;
    }

    public int getHeight()
    {
        return this.height;
    }

    public MapControl$ThreadPoolManager getRefreshManager()
    {
        return this.refreshManager;
    }

    /**
     * Composes one screen frame. First comes the background, then the optional custom draw onto
     * the cache, then the map image, either sliding, rotating or still. Overlays follow only when
     * no animation runs, and the scale bar and compass come last when a map and transformation
     * exist.
     */
    public void paint(Canvas canvas) {
        paint.setColor(this.backColor);
        canvas.drawRect(0, 0, this.getWidth(), this.getHeight(), this.paint);

        if (!this.noCustomDraw)
        {
            if (this.customDrawMode)
            {
                if (this.customDraw != null)
                {
                    // In custom draw mode the drawing goes into the cached map image, so it
                    // persists in that image until the next render overwrites it.
                    this.customDraw.draw(this.imageCanvas);
                }
            }
        }

        if (this.animating == true && this.slideBitmap != null)
        {
            // The new frame sits behind the old snapshot by exactly the target distance. With
            // target (100,0) and offset 40, the new frame is drawn at -60 and the snapshot at 40.
            // At offset 100 the new frame reaches 0.
            float offsetX = this.slideOffsetX - this.slideTargetX;
            float offsetY = this.slideOffsetY - this.slideTargetY;

            canvas.drawBitmap(image, offsetX, offsetY, this.paint);
            canvas.drawBitmap(this.slideBitmap, this.slideOffsetX, this.slideOffsetY, this.paint);
        }
        else if (this.animating == true && this.rotateBitmap != null)
        {
            // The freshly rendered frame is drawn unrotated, and the old snapshot is drawn on top,
            // rotated by rotateAngle around the control's centre.
            canvas.drawBitmap(image, 0, 0, this.paint);
            canvas.save();
            canvas.rotate(this.rotateAngle, this.width / 2, this.height / 2);
            canvas.drawBitmap(this.rotateBitmap, 0, 0, this.paint);
            canvas.restore();
        }
        else
        {
            if (this.cacheEnabled)
            {
                if (MapControl.image != null)
                {
                    canvas.drawBitmap(image, 0, 0, this.paint);
                }
            }
        }

        if (this.animating == false)
        {
            if (this.currentTool != null)
            {
                this.currentTool.draw(canvas);
            }

            if (this.blinkT != null)
            {
                this.blinkT.draw(canvas);
            }

            if (!this.noCustomDraw)
            {
                if (this.customDraws != null)
                {
                    ListIterator mLi = this.customDraws.listIterator();

                    while (mLi.hasNext())
                    {
                        ICustomDraw2 icd2 = (ICustomDraw2)mLi.next();
                        icd2.drawOnScreen(canvas);
                    }
                }

                if (this.customDrawMode == false)
                {
                    if (this.customDraw != null)
                    {
                        this.customDraw.draw(canvas);
                    }
                }
            }
        }

        if (this.map != null && this.display.getDisplayTransformation() != null) {

            if (this.scaleBarVisible)
            {
                // A translucent white box backs the bar. Its top is scaleBarY minus the font
                // height, because scaleBarTextHeight already includes one tick length and the tick
                // is added back here. With y 700, tick 5 and font height 20, the box runs from 680
                // to 705.
                this.scaleBarPaint.setColor(0xd0ffffff);
                this.scaleBarPaint.setStyle(Paint.Style.FILL);
                canvas.drawRect(this.scaleBarX - this.scaleBarTickLength,
                        this.scaleBarY - this.scaleBarTextHeight + this.scaleBarTickLength,
                        this.scaleBarX + this.scaleBarLength + this.scaleBarTickLength,
                        this.scaleBarY + this.scaleBarTickLength,
                        this.scaleBarPaint);

                this.scaleBarPaint.setColor(this.scaleBarLineColor);
                this.scaleBarPaint.setStyle(Paint.Style.STROKE);

                this.scaleBarPaint.setStrokeWidth(1.0f);
                // The end ticks are inset by one pixel so that the bar's stroke does not cover
                // them.
                canvas.drawLine(this.scaleBarX + 1, this.scaleBarY - this.scaleBarTickLength, this.scaleBarX + 1, this.scaleBarY, this.scaleBarPaint);
                canvas.drawLine(this.scaleBarX + this.scaleBarLength - 1.0f, this.scaleBarY, this.scaleBarX + this.scaleBarLength - 1.0f, this.scaleBarY - this.scaleBarTickLength, this.scaleBarPaint);

                this.scaleBarPaint.setStrokeWidth(scaleBarStrokeWidth);
                canvas.drawLine(this.scaleBarX, this.scaleBarY, this.scaleBarX + this.scaleBarLength, this.scaleBarY, this.scaleBarPaint);

                this.scaleBarPaint.setColor(this.scaleBarTextColor);
                this.scaleBarPaint.setStyle(Paint.Style.FILL);

                double scaleDis = 0;
                // Map units of 1 measure the real distance between the map points under screen x 0
                // and x equal to the bar length. A first layer of type OpenSourceMapLayer converts
                // both points to longitude and latitude first. Otherwise the zoom is multiplied by
                // the bar's pixel length.
                if (this.map.getMapUnits() == 1)
                {
                    Point pt1 = new Point();
                    Point pt2 = new Point();
                    Point ptT = new Point(0.0, 0.0);
                    this.display.getDisplayTransformation().toMapPoint(ptT, pt1);
                    ptT.setX(this.scaleBarLength);
                    this.display.getDisplayTransformation().toMapPoint(ptT, pt2);

                    scaleDis = Arithmetic.Distance(pt1, pt2, (byte) 1);
                }
                else if (this.map.getLayer(0) instanceof OpenSourceMapLayer)
                {
                    OpenSourceMapLayer ucLayer = (OpenSourceMapLayer)this.map.getLayer(0);

                    Point mapPoint1 = new Point();
                    Point mapPoint2 = new Point();
                    Point ptT = new Point(0.0, 0.0);
                    this.display.getDisplayTransformation().toMapPoint(ptT, mapPoint1);

                    Point pt1 = ucLayer.toLonLat((int)mapPoint1.getX(), (int)mapPoint1.getY());

                    ptT.setX(this.scaleBarLength);
                    this.display.getDisplayTransformation().toMapPoint(ptT, mapPoint2);
                    Point pt2 = ucLayer.toLonLat((int)mapPoint2.getX(), (int)mapPoint2.getY());

                    scaleDis = Arithmetic.Distance(pt1, pt2, (byte) 1);
                }
                else
                {
                    scaleDis = this.display.getDisplayTransformation().getZoom() * this.scaleBarLength;
                }

                String str = null;
                // Picks the unit by size. From 1 up to 1000 the label is in metres, from 1000 up
                // in kilometres and from 0.01 up to 1 in centimetres, with anything smaller in
                // millimetres. For example, 2500 gives "2.5千米" and 0.005 gives "5.0毫米".
                if (1 <= scaleDis && scaleDis < 1000)
                {
                    str = String.format("%.1f米", scaleDis);
                }
                else if (scaleDis >= 1000)
                {
                    str = String.format("%.1f千米", scaleDis / 1000);
                }
                else if (0.01 <= scaleDis && scaleDis < 1)
                {
                    str = String.format("%.1f厘米", scaleDis * 100);
                }
                else
                {
                    str = String.format("%.1f毫米", scaleDis * 1000);
                }
                if (str != null)
                {
                    // Text is centred over the bar because showScaleBar sets centre alignment, and
                    // its baseline sits one tick above the line.
                    canvas.drawText(str, this.scaleBarX + this.scaleBarLength / 2, this.scaleBarY - scaleBarTickLength, this.scaleBarPaint);
                }
            }

            if (this.compassVisible)
            {
                if (this.cachedRotation == -1111)
                {
                    // Converts the transformation angle from radians to degrees: an angle of pi/2
                    // rotates the compass by 90.
                    this.cachedRotation = (float)(this.display.getDisplayTransformation().getAngle() / Math.PI * 180);
                }

                canvas.save();
                canvas.rotate(cachedRotation, this.compassX + this.compassBitmap.getWidth() / 2, this.compassY + this.compassBitmap.getHeight() / 2);
                canvas.drawBitmap(this.compassBitmap, this.compassX, this.compassY, null);
                canvas.restore();
            }
        }
    }

    public IDisplay getDisplay() {
        return this.display;
    }

    /**
     * Stores the bar's geometry and colours, prepares the text paint and turns the bar on. The
     * text height is computed once here, so later changes to the text size need another call.
     */
    public void showScaleBar(int scaleTickLength, float scaleBarLength, int x, int y, int lineColor, int textColor, int lineWidth, int textSize)
    {
        this.scaleBarTickLength = scaleTickLength;
        this.scaleBarLength = scaleBarLength;
        this.scaleBarX = x;
        this.scaleBarY = y;
        this.scaleBarLineColor = lineColor;
        this.scaleBarStrokeWidth = lineWidth;
        this.scaleBarTextColor = textColor;

        this.scaleBarPaint.setTextSize(textSize);
        this.scaleBarPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        this.scaleBarPaint.setTextAlign(Paint.Align.CENTER);

        Paint.FontMetrics fm = this.scaleBarPaint.getFontMetrics();
        // Font height from bottom to top plus one tick length. paint subtracts this and adds the
        // tick back when sizing the background box.
        this.scaleBarTextHeight = fm.bottom - fm.top;
        this.scaleBarTextHeight += this.scaleBarTickLength;

        this.scaleBarVisible = true;
    }

    public void hideScaleBar() {
        this.scaleBarVisible = false;
    }

    /**
     * The bitmap must stay non-null while the compass is visible, because both paint and the tap
     * test in pointerPressed read its width and height.
     */
    public void showCompass(int x, int y, Bitmap compassBitmap)
    {
        this.compassBitmap = compassBitmap;
        this.compassX = x;
        this.compassY = y;

        this.compassVisible = true;
    }

    public void hideCompass() {
        this.compassVisible = false;
    }

    public String getVersion()
    {
        return App.getInstance().getVersion();
    }

    /**
     * Resizes the control. It is skipped while a refresh is running or before a transformation
     * exists. It reallocates the shared bitmaps when their size differs and rebuilds the Display,
     * carrying over zoom, zoom list, angle and label shadow colour.
     */
    public void setSize(int width, int height)
    {
        if (this.refreshManager.isThreadRunning())
            return;

        if (this.display == null) return;
        if (this.display.getDisplayTransformation() == null) return;

        this.width = width;
        this.height = height;

        if (MapControl.image == null)
        {
            MapControl.image = Bitmap.createBitmap(this.getWidth(), getHeight(), Bitmap.Config.RGB_565);
            if (this.smoothMode)
            {
                MapControl.smoothImage = Bitmap.createBitmap(this.getWidth(), getHeight(), Bitmap.Config.RGB_565);
            }
        }
        else
        {
            if (MapControl.image.getWidth() != width || MapControl.image.getHeight() != height)
            {
                MapControl.image.recycle();
                MapControl.image = null;
                MapControl.image = Bitmap.createBitmap(this.getWidth(), getHeight(), Bitmap.Config.RGB_565);
                if (this.smoothMode)
                {
                    MapControl.smoothImage.recycle();
                    MapControl.smoothImage = null;
                    MapControl.smoothImage = Bitmap.createBitmap(this.getWidth(), getHeight(), Bitmap.Config.RGB_565);
                }
            }
        }

        // The old transformation is about to be replaced, so its zoom, zoom index and a copy of
        // its zoom list are saved first.
        float zoom = this.display.getDisplayTransformation().getZoom();
        float[] zooms = null;
        int zoomIndex = 0;
        if (this.display.getDisplayTransformation().getZooms() != null)
        {
            int zoomCount = this.display.getDisplayTransformation().getZooms().length;
            zoomIndex = this.display.getDisplayTransformation().getZoomIndex();
            zooms = new float[zoomCount];
            System.arraycopy(this.display.getDisplayTransformation().getZooms(), 0, zooms, 0, zoomCount);
        }

        int labelShadowColor = this.display.getLabelShadowColor();

        float angle = this.display.getDisplayTransformation().getAngle();

        // display is null from here until the new Display is assigned a few steps later.
        this.display = null;
        this.imageCanvas.setBitmap(MapControl.image);

        if (this.smoothMode)
        {
            this.smoothCanvas.setBitmap(MapControl.smoothImage);
        }

        paint = new Paint();
        display = new Display(this.imageCanvas, null);
        this.display.setLabelShadowColor(labelShadowColor);

        // Without an extent the method stops here, leaving a Display that has no transformation.
        if (this.extent == null) return;
        IPoint center = new Point((this.extent.getXMin() + this.extent.getXMax()) / 2, (this.extent.getYMin() + this.extent.getYMax()) / 2);
        IEnvelope screen = new Envelope(0, width, 0, height);
        double sF = screen.getHeight() / screen.getWidth();
        double eR = this.extent.getHeight() / this.extent.getWidth();
        // Same crop to the new aspect ratio as adjustEnvelope. Here the recentring happens after
        // the new transformation has been built from the extent.
        if (sF < eR)
        {
            this.extent.setHeight(this.extent.getWidth() * sF);
        }
        else
        {
            this.extent.setWidth(this.extent.getHeight() / sF);
        }

        this.display.setDisplayTransformation(new DisplayTransformation(screen, this.extent, null, 11, this.smoothMode));
        this.display.getDisplayTransformation().setAngle(angle);
        this.display.setLabelColor(this.map.getLabelColor());
        IDisplayTransformation dt = this.display.getDisplayTransformation();
        // A saved zoom list restores the previous level by index. Otherwise the single saved zoom
        // value is reapplied.
        if (zooms != null)
        {
            dt.setZooms(zooms, (byte)zoomIndex);
        }
        else
        {
            dt.setZoom(zoom);
        }

        this.extent.centerAt(center);
    }

    /**
     * True while a slide or rotation is in progress.
     */
    public boolean inAnimation()
    {
        return animating;
    }

    /**
     * Sets the animation flag. The fling and pan code ends animations through this, and paint
     * reads the flag to choose between animated and plain drawing.
     */
    void reset(boolean animating)
    {
        this.animating = animating;
    }

    /**
     * Marks whether the pending long press has fired. Once it has, pointerDragged and
     * pointerReleased stop forwarding to the tool.
     */
    void setOnLongPress(boolean triggered)
    {
        this.longPressTriggered = triggered;
    }

    // 新的屏幕中心点
    public void slideAnimation(double mapOffsetX, double mapOffsetY) {
        // Ignored while another animation runs. The two arguments are the new centre in map
        // coordinates, not an offset.
        if (this.animating == true) {
            return;
        }
        // 老的屏幕中心点到新的屏幕中心点的偏移
        Point targetPoint = new Point();
        this.display.getDisplayTransformation().fromMapPoint(mapOffsetX, mapOffsetY, targetPoint);
        // The screen displacement is the device centre minus the target's screen position. On 480
        // by 800, a target drawn at (340,400) gives targetX = 240 - 340 = -100 and targetY = 0.
        int targetX = (int)(this.display.getDisplayTransformation().getDeviceFrame().getWidth() / 2 - targetPoint.getX());
        int targetY = (int)(this.display.getDisplayTransformation().getDeviceFrame().getHeight() / 2 - targetPoint.getY());
        this.animating = true;
        this.slideOffsetX = 0;
        this.slideOffsetY = 0;
        this.slideTargetX = targetX;
        this.slideTargetY = targetY;
        // Copies the current frame before the refresh below overwrites image, so paint can slide
        // the old picture away while the new one comes in.
        this.slideBitmap = Bitmap.createBitmap(image);

        IEnvelope frame = this.getExtent();
        IPoint nCenter = new Point(mapOffsetX, mapOffsetY);
        frame.centerAt(nCenter);

        // The new frame renders on the refresh thread while DualAxisFling, given the pixel target,
        // runs the animation on its own thread.
        this.refresh(frame);
        new Thread(new DualAxisFling(this, targetX, targetY)).start();
    }

    /**
     * Rotates the view to an absolute angle in radians, animating from the current angle. Nothing
     * happens while animating or when the angle is unchanged.
     */
    public void rotateAnimation(final float ang)
    {
        if (this.animating == true) {
            return;
        }

        // endAngle is the change in degrees and startAngle the current angle in degrees mod 360.
        // Going from 0 to pi/2 gives endAngle 90 and startAngle 0.
        double angle = (ang - this.display.getDisplayTransformation().getAngle()) / Math.PI * 180;
        final double endAngle = angle;
        if (angle == 0)
        {
            return;
        }
        angle = this.display.getDisplayTransformation().getAngle() / Math.PI * 180;
        angle %= 360;
        final double startAngle = angle;
        this.animating = true;
        this.rotateAngle = 0;

        // Snapshot of the old frame. paint draws it rotated over the new frame until the animation
        // ends.
        this.rotateBitmap = Bitmap.createBitmap(image);

        // The new angle is applied before the refresh, so the re-rendered image already shows the
        // final rotation.
        this.display.getDisplayTransformation().setAngle(ang);
        this.refresh();
        new Thread(new SingleAxisFling(this, endAngle, startAngle)).start();
    }

    /**
     * Pans by a pixel offset. Nothing happens for a zero offset or while a refresh runs. It
     * converts the offset to map units, cancels any flash and refreshes asynchronously.
     */
    public void offsetMap(int offsetX, int offsetY)
    {
        if (offsetX == 0 && offsetY == 0)
            return;
        if (this.refreshManager.isThreadRunning())
            return;

        this.offsetX = offsetX;
        this.offsetY = offsetY;
        Point from = new Point();
        Point to = new Point();
        // Map delta between screen (0,0) and the offset point. With one unit per pixel, screen x 0
        // maps to 1000 and x 30 to 1030, so the extent moves by -30 and the content follows the
        // drag.
        this.display.getDisplayTransformation().toMapPoint(0, 0, from);
        this.display.getDisplayTransformation().toMapPoint(offsetX, offsetY, to);
        IEnvelope extent = this.getExtent();
        extent.offset(from.getX() - to.getX(), from.getY() - to.getY());

        if (this.blinkT != null)
        {
            this.blinkT.cancel();
            this.blinkT = null;
        }

        this.refreshManager.asyncRefresh(extent);
    }

    /**
     * Saves the current view. Maps whose first layer is an OpenSourceMapLayer update the centre
     * and zoom in the XML file, and other maps update the four bound lines in map.ini. Each
     * rewrite goes through a temporary file that then replaces the original.
     */
    public boolean saveMapVisibleBounds()
    {
        IMap map = this.map;
        if (map != null && map.getLayerCount() > 0 && this.map.getLayer(0) instanceof OpenSourceMapLayer)
        {
            File xmlFile = new File(MapLoader.XMLPathName);
            try
            {
                FileInputStream fi = new FileInputStream(xmlFile);
                InputStreamReader isr = new InputStreamReader(fi);
                BufferedReader br = new BufferedReader(isr, (int)xmlFile.length());
                File tempFile = new File(MapLoader.XMLPathName + ".temp");
                if (tempFile.exists())
                {
                    tempFile.delete();
                }
                FileOutputStream fo = new FileOutputStream(tempFile);
                OutputStreamWriter ow = new OutputStreamWriter(fo, "utf-8");
                boolean centerWritten = false;
                while (true)
                {
                    String line = br.readLine();
                    if (line == null)
                        break;
                    if (!centerWritten)
                    {
                        // Only the first line containing "center=" is rewritten. Everything after
                        // the opening quote on that line is replaced by the new centre, zoom and
                        // closing "\">".
                        int index = line.indexOf("center=");
                        if (index != -1)
                        {
                            OpenSourceMapLayer layer = (OpenSourceMapLayer)this.map.getLayer(0);
                            // The cast applies to the sum before halving, so this is integer
                            // division: 101.0 + 102.0 gives 203 and then 101.
                            int centerX = (int)(extent.getXMin() + extent.getXMax()) / 2;
                            int centerY = (int)(extent.getYMin() + extent.getYMax()) / 2;
                            IPoint lonLat = layer.toLonLat(centerX, centerY);
                            IPoint offset = layer.getOffset(lonLat.getX(), lonLat.getY());
                            // The map centre is converted to longitude and latitude, the layer's
                            // offset for that position is subtracted in map units, and the
                            // adjusted point is converted again.
                            IPoint center = layer.toLonLat((int)(centerX - offset.getX()), (int)(centerY - offset.getY()));
                            // 跳过 center=" 之后写入新的中心点和缩放级别
                            ow.write(line.substring(0, index + 8) + center.getX() + "," + center.getY() + "\" zoom=\""
                                    + this.display.getDisplayTransformation().getZoom() + "\">\r\n");
                            centerWritten = true;
                            continue;
                        }
                    }
                    ow.write(line);
                    ow.write("\r\n");
                }
                ow.close();
                fo.close();
                br.close();
                isr.close();
                fi.close();
                // The original is deleted before the rename. The result of renameTo is not
                // checked, so true is returned even if the rename fails.
                xmlFile.delete();
                tempFile.renameTo(xmlFile);
                return true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return false;
            }
        }

        String mapLib = this.mapPath;
        if (mapLib == null)
            return false;

        // map.ini is looked up in the directory of the loaded map file. With no loaded path, false
        // is returned.
        String mapLibStr = mapLib.substring(0, mapLib.lastIndexOf(File.separatorChar) + 1);
        File mapIni = new File(mapLibStr + "map.ini");
        try
        {
            FileInputStream fi = new FileInputStream(mapIni);
            InputStreamReader isr = new InputStreamReader(fi);
            BufferedReader br = new BufferedReader(isr, (int)mapIni.length());
            File tempFile = new File(mapLibStr + "map.ini.temp");
            if (tempFile.exists())
            {
                tempFile.delete();
            }
            FileOutputStream fo = new FileOutputStream(tempFile);
            OutputStreamWriter ow = new OutputStreamWriter(fo, "utf-8");
            while (true)
            {
                String line = br.readLine();
                if (line == null)
                    break;
                String str;
                // Only lines starting with the four bound keys are replaced, with values from the
                // current extent. Every other line is copied unchanged, and all line endings
                // become CRLF.
                if (line.startsWith("XMin="))
                {
                    str = "XMin=" + extent.getXMin() + "\r\n";
                }
                else if (line.startsWith("YMin="))
                {
                    str = "YMin=" + extent.getYMin() + "\r\n";
                }
                else if (line.startsWith("XMax="))
                {
                    str = "XMax=" + extent.getXMax() + "\r\n";
                }
                else if (line.startsWith("YMax="))
                {
                    str = "YMax=" + extent.getYMax() + "\r\n";
                }
                else
                {
                    ow.write(line);
                    ow.write("\r\n");
                    continue;
                }
                ow.write(str);
            }
            ow.close();
            fo.close();
            br.close();
            isr.close();
            fi.close();
            mapIni.delete();
            tempFile.renameTo(mapIni);
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Runs an SQLite query for a layer and returns one FeatureInfo per row, or null when nothing
     * matches. It prefers an attrib.ind index beside the dictionary file, then falls back to the
     * layer's own database, read differently for fixed and ordinary shapefile layers.
     */
    public FeatureInfo[] searchFeature(String layerName, String[] columns, String selection, String groupBy, String having, String orderBy)
    {
        String[] queryColumns = columns;
        String dicPath = DataProvider.getDataProvider().getDicPath();
        if (dicPath == null)
            return null;

        String indexPath = dicPath.substring(0, dicPath.lastIndexOf('/') + 1) + "attrib.ind";
        File indexFile = new File(indexPath);
        // Brackets quote the layer name as an SQLite identifier, so names with spaces or dashes
        // still work as table names.
        String table = "[" + layerName + "]";
        if (indexFile.exists())
        {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(indexPath, null, SQLiteDatabase.OPEN_READWRITE);
            if (columns != null)
            {
                // Six fixed columns are appended after the requested ones. The row reader takes
                // the last six columns of every row as layer id, feature id and bounding box, and
                // everything before them as attributes.
                queryColumns = new String[columns.length + 6];
                System.arraycopy(columns, 0, queryColumns, 0, columns.length);
                int n = columns.length;
                queryColumns[n] = "LayerID";
                queryColumns[n + 1] = "FeatureID";
                queryColumns[n + 2] = "xmin";
                queryColumns[n + 3] = "ymin";
                queryColumns[n + 4] = "xmax";
                queryColumns[n + 5] = "ymax";
            }
            // With null columns every column is selected, so the table's own last six columns must
            // be those fixed ones.
            Cursor cursor = db.query(table, queryColumns, selection, null, groupBy, having, orderBy);
            cursor.moveToFirst();
            if (cursor.isAfterLast())
            {
                cursor.close();
                db.close();
                return null;
            }
            int count = cursor.getCount();
            int attrCount = cursor.getColumnCount() - 6;
            FeatureInfo[] infos = new FeatureInfo[count];
            int index = 0;
            while (!cursor.isAfterLast())
            {
                String[] values = new String[attrCount];
                int col;
                for (col = 0; col < attrCount; col++)
                {
                    values[col] = cursor.getString(col);
                }
                // The layer id is narrowed to a byte, so ids above 127 wrap to negative values.
                byte layerId = (byte)cursor.getShort(col);
                int featureId = cursor.getInt(col + 1);
                float xmin = cursor.getFloat(col + 2);
                float ymin = cursor.getFloat(col + 3);
                float xmax = cursor.getFloat(col + 4);
                float ymax = cursor.getFloat(col + 5);
                infos[index] = new FeatureInfo(layerId, featureId, values, xmin, ymin, xmax, ymax);
                cursor.moveToNext();
                index++;
            }
            cursor.close();
            // This database is opened by the method and closed on both of its exits. The layer
            // databases below belong to their layers and are not closed here.
            db.close();
            return infos;
        }

        IMap map = this.map;
        if (map == null || map.getLayerCount() == 0)
            return null;

        boolean isFixed = false;
        byte layerIndex = 0;
        SQLiteDatabase db = null;
        for (int i = 0; i < this.map.getLayerCount(); i++)
        {
            ILayer layer = this.map.getLayer(i);
            // Matches the first shapefile layer whose name equals layerName ignoring case. Its
            // position in the map becomes the layer id, narrowed to a byte.
            if (layer.getName() != null && layer.getName().equalsIgnoreCase(layerName) && layer instanceof IShapefileLayer)
            {
                isFixed = layer instanceof FixedShapefileLayer;
                db = ((IShapefileLayer)layer).getDatabase();
                layerIndex = (byte)i;
                break;
            }
        }
        if (db == null)
            return null;

        if (!isFixed)
        {
            String[] shapeColumns;
            if (columns != null)
            {
                shapeColumns = new String[columns.length + 6];
                System.arraycopy(columns, 0, shapeColumns, 0, columns.length);
                int n = columns.length;
                shapeColumns[n] = "xmin";
                shapeColumns[n + 1] = "ymin";
                shapeColumns[n + 2] = "xmax";
                shapeColumns[n + 3] = "ymax";
                shapeColumns[n + 4] = "shape";
                shapeColumns[n + 5] = "rowid";
            }
            else
            {
                // Without explicit columns, rowid is added after "*", so the table's last five
                // columns must be xmin, ymin, xmax, ymax and shape for the fixed offsets below to
                // line up.
                shapeColumns = new String[]{"*", "rowid"};
            }
            Cursor cursor;
            try
            {
                cursor = db.query(table, shapeColumns, selection, null, groupBy, having, orderBy);
            }
            catch (Exception e)
            {
                // A failing query, for example because of a bad selection, gives null rather than
                // an exception.
                return null;
            }
            cursor.moveToFirst();
            if (cursor.isAfterLast())
            {
                cursor.close();
                return null;
            }
            int count = cursor.getCount();
            int attrCount = cursor.getColumnCount() - 6;
            FeatureInfo[] infos = new FeatureInfo[count];
            int index = 0;
            while (!cursor.isAfterLast())
            {
                String[] values = new String[attrCount];
                int col;
                for (col = 0; col < attrCount; col++)
                {
                    values[col] = cursor.getString(col);
                }
                float xmin = cursor.getFloat(col);
                float ymin = cursor.getFloat(col + 1);
                float xmax = cursor.getFloat(col + 2);
                float ymax = cursor.getFloat(col + 3);
                // col + 4 是 shape 列
                int rowId = cursor.getInt(col + 5);
                infos[index] = new FeatureInfo(layerIndex, rowId, values, xmin, ymin, xmax, ymax);
                cursor.moveToNext();
                index++;
            }
            cursor.close();
            return infos;
        }

        // Fixed layers store their bounding box as a single __mbr blob, so only it and rowid
        // follow the requested columns, and the last two columns are taken off.
        String[] fixedColumns;
        if (columns != null)
        {
            fixedColumns = new String[columns.length + 2];
            System.arraycopy(columns, 0, fixedColumns, 0, columns.length);
            int n = columns.length;
            fixedColumns[n] = "__mbr";
            fixedColumns[n + 1] = "rowid";
        }
        else
        {
            fixedColumns = new String[]{"*", "rowid"};
        }
        Cursor cursor;
        try
        {
            cursor = db.query(table, fixedColumns, selection, null, groupBy, having, orderBy);
        }
        catch (Exception e)
        {
            return null;
        }
        cursor.moveToFirst();
        if (cursor.isAfterLast())
        {
            cursor.close();
            return null;
        }
        int count = cursor.getCount();
        int attrCount = cursor.getColumnCount() - 2;
        FeatureInfo[] infos = new FeatureInfo[count];
        int index = 0;
        while (!cursor.isAfterLast())
        {
            String[] values = new String[attrCount];
            int col;
            for (col = 0; col < attrCount; col++)
            {
                values[col] = cursor.getString(col);
            }
            // 外包矩形: 点只存 8 字节, 其余为 16 字节
            byte[] mbr = cursor.getBlob(col);
            // The box is read as little-endian floats at byte offsets 0, 4, 8 and 12. An 8-byte
            // blob gives a degenerate box whose min and max are the same point.
            float xmin = Converter.bytesToFloatLittleEndian(mbr, 0);
            float ymin = Converter.bytesToFloatLittleEndian(mbr, 4);
            float xmax;
            float ymax;
            if (mbr.length == 16)
            {
                xmax = Converter.bytesToFloatLittleEndian(mbr, 8);
                ymax = Converter.bytesToFloatLittleEndian(mbr, 12);
            }
            else
            {
                xmax = xmin;
                ymax = ymin;
            }
            int rowId = cursor.getInt(col + 1);
            infos[index] = new FeatureInfo(layerIndex, rowId, values, xmin, ymin, xmax, ymax);
            cursor.moveToNext();
            index++;
        }
        cursor.close();
        return infos;
    }

    public int getBackColor() {
        return backColor;
    }

    /**
     * Takes effect at the next paint, which fills the whole control with this colour first.
     */
    public void setBackColor(int backColor) {
        this.backColor = backColor;
    }

    /**
     * Chooses whether the single custom draw goes into the cached image or straight onto the
     * screen canvas.
     */
    public void setCustomDrawMode(boolean mode)
    {
        this.customDrawMode = mode;
    }

    public void setPanTool() {
        PanTool panTool = new PanTool(this);
        this.setCurrentTool(panTool);
    }

    public void setPanTool(boolean openSmooth) {
        PanTool panTool = new PanTool(this);
        if (openSmooth)
        {
            panTool.openSmooth();
        }
        this.setCurrentTool(panTool);
    }

    /**
     * The mode is passed unchanged to PanTool.setTwoFingerMode.
     */
    public void setPanTool(boolean openSmooth, int mode) {
        PanTool panTool = new PanTool(this);
        if (openSmooth)
        {
            panTool.openSmooth();
        }
        panTool.setTwoFingerMode(mode);
        this.setCurrentTool(panTool);
    }

    public void setZoomInTool() {
        this.setCurrentTool(new ZoomInTool(this));
    }

    public void setZoomOutTool() {
        this.setCurrentTool(new ZoomOutTool(this));
    }

    /**
     * Asks the view to redraw unless a render is running or the map is being moved, so stale or
     * half-drawn frames are not pushed to the screen.
     */
    public void repaint()
    {
        if (!this.getRefreshManager().isThreadRunning() && !this.isMoving)
        {
            this.view.repaint();
        }
    }

    public Canvas getImageCanvas()
    {
        return this.imageCanvas;
    }

    /**
     * Turns smooth mode off on the transformation, cancels any flash and starts an asynchronous
     * render of the current extent. The transformation must exist, so a map has to be loaded
     * first.
     */
    public void refresh()
    {
        ((DisplayTransformation)this.display.getDisplayTransformation()).setSmoothMode(false);

        if (this.blinkT != null)
        {
            this.blinkT.cancel();
            this.blinkT = null;
        }

        this.refreshManager.asyncRefresh(this.extent);
    }

    /**
     * Rebinds the control to a view and resizes to the view's dimensions if they differ. setSize
     * returns early during a running refresh, in which case the old size is kept.
     */
    public void refresh(MapView view)
    {
        this.view = view;
        if (this.width != view.getWidth() || this.height != view.getHeight())
        {
            this.setSize(view.getWidth(), view.getHeight());
        }
        this.refresh();
    }

    /**
     * Renders the given extent asynchronously instead of the stored one, with smooth mode off and
     * any flash cancelled.
     */
    public void refresh(IEnvelope extent)
    {
        ((DisplayTransformation)this.display.getDisplayTransformation()).setSmoothMode(false);

        if (this.blinkT != null)
        {
            this.blinkT.cancel();
            this.blinkT = null;
        }

        this.refreshManager.asyncRefresh(extent);
    }

    /**
     * With keepSmoothMode true, the transformation's smooth mode is left as it is. Only the flash
     * is cancelled before the asynchronous render.
     */
    public void refresh(IEnvelope extent, boolean keepSmoothMode)
    {
        if (keepSmoothMode == false)
        {
            this.refresh(extent);
            return;
        }

        if (this.blinkT != null)
        {
            this.blinkT.cancel();
            this.blinkT = null;
        }

        this.refreshManager.asyncRefresh(extent);
    }

    /**
     * Smooth mode is switched off at once, but any flash is not cancelled. The render itself is
     * left to the DelayedRefreshThread, which is handed this control.
     */
    public void refreshAfter(int ms)
    {
        ((DisplayTransformation)this.display.getDisplayTransformation()).setSmoothMode(false);
        this.refreshDelay = ms;
        new DelayedRefreshThread(this, this).start();
    }

    /**
     * Blocking counterpart of refresh(): it returns only after the refresh manager's synchronous
     * render of the current extent.
     */
    public void refreshSync()
    {
        ((DisplayTransformation)this.display.getDisplayTransformation()).setSmoothMode(false);

        if (this.blinkT != null)
        {
            this.blinkT.cancel();
            this.blinkT = null;
        }

        this.refreshManager.syncRefresh(this.extent);
    }

    public void refreshSync(IEnvelope extent)
    {
        ((DisplayTransformation)this.display.getDisplayTransformation()).setSmoothMode(false);

        if (this.blinkT != null)
        {
            this.blinkT.cancel();
            this.blinkT = null;
        }

        this.refreshManager.syncRefresh(extent);
    }

    /**
     * Synchronous form of refresh(IEnvelope, boolean): keepSmoothMode false falls through to
     * refreshSync(extent).
     */
    public void refreshSync(IEnvelope extent, boolean keepSmoothMode)
    {
        if (keepSmoothMode == false)
        {
            this.refreshSync(extent);
            return;
        }

        if (this.blinkT != null)
        {
            this.blinkT.cancel();
            this.blinkT = null;
        }

        this.refreshManager.syncRefresh(extent);
    }

    public void setFlashColor(int color, int color2)
    {
        this.flashColor = color;
        this.flashColor2 = color2;
    }

    /**
     * Applies the limit to the first shapefile layer only, then returns. A value of zero or less
     * is ignored, and a map must be loaded.
     */
    public void setMaxMemory(int memory)
    {
        if (memory > 0)
        {
            for (int i = 0; i < this.map.getLayerCount(); i++)
            {
                ILayer layer = this.map.getLayer(i);
                if (layer instanceof IShapefileLayer)
                {
                    IShapefileLayer sfLayer = (IShapefileLayer)layer;
                    sfLayer.setMaxMemory(memory);
                    return;
                }
            }
        }
    }

    /**
     * After this, the static image is null, so the next constructor allocates a new one, and
     * getMapControl(view, width, height) makes a new instance in place of this cleared one.
     */
    public void clear()
    {
        // Only the current shared instance clears the static reference, so an older control
        // calling clear() does not remove a newer one.
        if (instance == this)
        {
            instance = null;
        }
        view = null;
        display = null;
        imageCanvas = null;

        // The shared static bitmap is recycled, so any caller still holding the result of
        // getImageCache can no longer draw it.
        image.recycle();

        image = null;
        refreshManager = null;
        paint = null;
        map = null;
        customDraw = null;
        currentTool = null;
    }
}
