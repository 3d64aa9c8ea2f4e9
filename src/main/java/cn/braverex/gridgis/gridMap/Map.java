/*
 * Map keeps an ordered array of layers and the map-wide settings, and builds both by reading a
 * line-based text file one line after another. load records the path and calls loadMapFile.
 * loadMapFile reads the label color and then one of two header blocks. The zoom/dictionary block
 * configures the shared DataProvider, while the label block registers styles on MapControl. It
 * then reads an envelope and one section per layer, calling readSymbol (recursively for nested
 * symbols) to build renderers. The layer methods replace, rewrite or reorder the layers array that
 * getLayers hands out. getFullExtent grows the stored fullExtent field by union.
 */
package cn.braverex.gridgis.gridMap;

import android.graphics.Color;

import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.display.FeatureRenderer;
import cn.braverex.gridgis.display.FillSymbol;
import cn.braverex.gridgis.display.IFillSymbol;
import cn.braverex.gridgis.display.ILineSymbol;
import cn.braverex.gridgis.display.ISimpleLineSymbol;
import cn.braverex.gridgis.display.ISymbol;
import cn.braverex.gridgis.display.LineSymbol;
import cn.braverex.gridgis.display.MarkerLineSymbol;
import cn.braverex.gridgis.display.MarkerSymbol;
import cn.braverex.gridgis.display.MultiLayerSymbol;
import cn.braverex.gridgis.display.PictureMarkerSymbol;
import cn.braverex.gridgis.display.SVGFillSymbol;
import cn.braverex.gridgis.display.SVGLineSymbol;
import cn.braverex.gridgis.display.SVGMarkerSymbol;
import cn.braverex.gridgis.display.SimpleLineSymbol;
import cn.braverex.gridgis.display.SimpleRenderer;
import cn.braverex.gridgis.display.Symbol;
import cn.braverex.gridgis.display.UniqueValueRenderer;
import cn.braverex.gridgis.geodatabase.DataProvider;
import cn.braverex.gridgis.geodatabase.DataProvider.FileHeader;
import cn.braverex.gridgis.geodatabase.IDataProvider;
import cn.braverex.gridgis.geodatabase.ISet;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IClone;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.mapLayer.ILayer;
import cn.braverex.gridgis.shapefile.FixedShapefileLayer;
import cn.braverex.gridgis.shapefile.IShapefileLayer;
import cn.braverex.gridgis.shapefile.ShapefileLayer;
import cn.braverex.gridgis.util.BufferedReader;
import cn.braverex.gridgis.util.Image;
import cn.braverex.ucmap.OpenSourceMapLayer;
import cn.braverex.ucmap.RasterLayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * The layers array order is the map's layer order. addLayer, addLayers and deleteLayer install a
 * new array, while moveLayer and clearLayers write into the existing one.
 */
public final class Map implements IMap
{
	private String name;
	/**
	 * Null until load or addLayers runs; getLayerCount treats null as zero layers, and slots can
	 * hold null.
	 */
	private ILayer[] layers;
	private float mapScale;
	private int distanceUnits;
	private int mapUnits;
	private ISet featureSelection;
	/**
	 * Built with Color.rgb, so its alpha is always 255.
	 */
	private int labelColor;
	/**
	 * Set from the data provider header, from init, or by getFullExtent, which unions layer
	 * extents into this same object.
	 */
	private IEnvelope fullExtent;
	/**
	 * Turned on only by load(path, 1) and never turned off again; while on, loading records the
	 * layer at index 0 in firstLayer.
	 */
	private boolean firstLayerEnabled = false;
	private ILayer firstLayer;
	/**
	 * This field and the four below it are read only from the eagleZoom header block; with the
	 * label-style header they keep their previous values (0 on a fresh object).
	 */
	private float eagleZoom;
	private float eagleSizeGene;
	private float defaultZoom;
	private int dicSizePerFile;
	private int dicIndSizePerFile;
	private String iniPathName;
	
	public Map(){}
	
	/**
	 * Stores the given array itself, so later in-place changes by moveLayer or clearLayers are
	 * seen through the caller's reference.
	 */
	public Map(String name, ILayer[] layers, float mapScale, int distanceUnits, int mapUnits)
	{
		this.name = name;
		this.layers = layers;
		this.mapScale = mapScale;
		this.distanceUnits = distanceUnits;
		this.mapUnits = mapUnits;
	}

	/**
	 * Reads one symbol section: a bracketed header line picks the type, then a fixed sequence of
	 * "key=value" lines follows. Every color line has the form key[_A]=R,G,B, where the optional
	 * number after '_' is alpha and defaults to 255. nDelim is a directory prefix ending in '/'.
	 * Returns null for an unknown SimpleLineStyle. Any header not listed falls to type 0 and is
	 * read as a fill symbol.
	 */
	private ISymbol readSymbol(BufferedReader br, String nDelim) throws IOException
	{
		Symbol resultSymbol = null;
		String symbolSection = br.readLine();
		int i;
		// Type codes for the switch below; 0 (the initial value, kept for any unmatched header)
		// selects the fill layout.
		int nMarkerSym = 1, nLinSym = 2, nSlinSym = 3, nPicMar = 4, nSVGMarkerSym = 5, nSVGLinSym = 6, nSVGFillSym = 7, nMutiSymbol = 8, nMarkerLinSymbol = 9;
		int nSymbolType = 0;
		if (symbolSection.equalsIgnoreCase("[MarkerSymbol]"))
			nSymbolType = nMarkerSym;
		else if (symbolSection.equalsIgnoreCase("[LineSymbol]"))
			nSymbolType = nLinSym;
		else if (symbolSection.equalsIgnoreCase("[SimpleLineSymbol]"))
			nSymbolType = nSlinSym;
		else if (symbolSection.equalsIgnoreCase("[PictureMarkerSymbol]"))
			nSymbolType = nPicMar;
		else if (symbolSection.equalsIgnoreCase("[SVGMarkerSymbol]"))
			nSymbolType = nSVGMarkerSym;
		else if (symbolSection.equalsIgnoreCase("[SVGLineSymbol]"))
			nSymbolType = nSVGLinSym;
		else if (symbolSection.equalsIgnoreCase("[SVGFillSymbol]"))
			nSymbolType = nSVGFillSym;			
		else if (symbolSection.equalsIgnoreCase("[MultiLayerSymbol]"))
			nSymbolType = nMutiSymbol;
		else if (symbolSection.equalsIgnoreCase("[MarkerLineSymbol]"))
			nSymbolType = nMarkerLinSymbol;				
		switch (nSymbolType)
		{
		    // Fill layout, three lines: fill color, outline width, outline color.
		    case 0://Fill
            {
                String strTemp = br.readLine();
                int nA;
                // Alpha comes from between '_' and '='; e.g. "C_128=255,0,0" gives nA = 128, while
                // "C=255,0,0" gives 255.
                int nAPos = strTemp.indexOf('_');
                if (nAPos != -1)
                    nA = Integer.parseInt(strTemp.substring(nAPos + 1,
                            strTemp.indexOf('=')));
                else
                    nA = 255;

                strTemp = strTemp.substring(strTemp.indexOf('=') + 1,
                        strTemp.length());
                int nR, nG, nB;
                int nCommaPos1 = strTemp.indexOf(',');
                // R is before the first comma, G between the first and last comma, B after the
                // last; "255,10,0" gives R=255, G=10, B=0.
                int nCommaPos2 = strTemp.lastIndexOf(',');
                nR = Integer.parseInt(strTemp.substring(0, nCommaPos1));
                nG = Integer.parseInt(strTemp.substring(nCommaPos1 + 1,
                        nCommaPos2));
                nB = Integer.parseInt(strTemp.substring(nCommaPos2 + 1,
                        strTemp.length()));
                
                strTemp = br.readLine();
                float outlineWidth=Float.parseFloat(strTemp.substring(strTemp.indexOf('=') + 1,
                        strTemp.length()));
                // Both the fill and its outline start with color 0 and are colored after
                // construction.
                IFillSymbol fSymbol=new FillSymbol(0, new LineSymbol(outlineWidth, 0));
                resultSymbol=(FillSymbol)fSymbol;
                // Packs ARGB into one int; A=128, R=255, G=0, B=0 gives 0x80FF0000, which is
                // negative as an int whenever alpha is 128 or more.
                fSymbol.setColor((nA << 24) | (nR << 16) | (nG << 8) | nB);
                
                strTemp = br.readLine();
                int nAOl;
                nAPos = strTemp.indexOf('_');
                if (nAPos != -1)
                    nAOl = Integer.parseInt(strTemp.substring(nAPos + 1,
                            strTemp.indexOf('=')));
                else
                    nAOl = 255;

                strTemp = strTemp.substring(strTemp.indexOf('=') + 1,
                        strTemp.length());
                int nROl, nGOl, nBOl;
                nCommaPos1 = strTemp.indexOf(',');
                nCommaPos2 = strTemp.lastIndexOf(',');
                nROl = Integer.parseInt(strTemp.substring(0, nCommaPos1));
                nGOl = Integer.parseInt(strTemp.substring(nCommaPos1 + 1,
                        nCommaPos2));
                nBOl = Integer.parseInt(strTemp.substring(nCommaPos2 + 1,
                        strTemp.length()));
                
                fSymbol.getOutline().setColor((nAOl << 24) | (nROl << 16) | (nGOl << 8) | nBOl);
			}
				break;
		    // Marker and picture marker share five lines: width, height, color, x offset, y
		    // offset. The picture marker then reads one more line naming an image file.
		    case 1://MarkerSymbol
		    case 4://PictureMarkerSymbol
            {
                String strTemp = br.readLine();
                float width = Float.parseFloat(strTemp.substring(strTemp
                        .indexOf('=') + 1, strTemp.length()));
                strTemp = br.readLine();
                float height = Float.parseFloat(strTemp.substring(strTemp
                        .indexOf('=') + 1, strTemp.length()));
                
                strTemp = br.readLine();
                int nA;
                int nAPos = strTemp.indexOf('_');
                if (nAPos != -1)
                    nA = Integer.parseInt(strTemp.substring(nAPos + 1,
                            strTemp.indexOf('=')));
                else
                    nA = 255;

                strTemp = strTemp.substring(strTemp.indexOf('=') + 1,
                        strTemp.length());
                int nR, nG, nB;
                int nCommaPos1 = strTemp.indexOf(',');
                int nCommaPos2 = strTemp.lastIndexOf(',');
                nR = Integer.parseInt(strTemp.substring(0, nCommaPos1));
                nG = Integer.parseInt(strTemp.substring(nCommaPos1 + 1,
                        nCommaPos2));
                nB = Integer.parseInt(strTemp.substring(nCommaPos2 + 1,
                        strTemp.length()));

                strTemp = br.readLine();
                float xOffset = Float.parseFloat(strTemp.substring(strTemp
                        .indexOf('=') + 1, strTemp.length()));
                strTemp = br.readLine();
                float yOffset = Float.parseFloat(strTemp.substring(strTemp
                        .indexOf('=') + 1, strTemp.length()));
                if (nSymbolType == 1) {
                    MarkerSymbol mSymbol = new MarkerSymbol(width, height,
                            0, xOffset, yOffset);
                    resultSymbol = mSymbol;
                    mSymbol.setColor((nA << 24) | (nR << 16) | (nG << 8) | nB);
                }
                else if (nSymbolType == 4) {
                    strTemp = br.readLine();
                    // The image is looked up under "lib/" in the map directory; nDelim
                    // "/data/map/" with value "pin.png" gives "/data/map/lib/pin.png".
                    strTemp = String.format("%slib/%s", nDelim, strTemp
                            .substring(strTemp.indexOf('=') + 1, strTemp
                                    .length()));
                    Image bitmap = new Image(strTemp, -1);
                    PictureMarkerSymbol pSymbol = new PictureMarkerSymbol(width,
                            height, 0, xOffset,
                            yOffset, bitmap);
                    // Only R, G and B are passed to the picture symbol; the alpha read above is
                    // not part of this call.
                    pSymbol.setColor(nR, nG, nB);
                    resultSymbol = pSymbol;
                }
            }
				break;
		    // Line layout, two lines: width, then color.
		    case 2://LineSymbol
            {
                String strTemp = br.readLine();
                float width = Float.parseFloat(strTemp.substring(strTemp
                        .indexOf('=') + 1, strTemp.length()));

                strTemp = br.readLine();
                int nA;
                int nAPos = strTemp.indexOf('_');
                if (nAPos != -1)
                    nA = Integer.parseInt(strTemp.substring(nAPos + 1,
                            strTemp.indexOf('=')));
                else
                    nA = 255;

                strTemp = strTemp.substring(strTemp.indexOf('=') + 1,
                        strTemp.length());
                int nR, nG, nB;
                int nCommaPos1 = strTemp.indexOf(',');
                int nCommaPos2 = strTemp.lastIndexOf(',');
                nR = Integer.parseInt(strTemp.substring(0, nCommaPos1));
                nG = Integer.parseInt(strTemp.substring(nCommaPos1 + 1,
                        nCommaPos2));
                nB = Integer.parseInt(strTemp.substring(nCommaPos2 + 1,
                        strTemp.length()));
                
                ILineSymbol lSymbol = new LineSymbol(width, 0);
                resultSymbol = (Symbol) lSymbol;
                lSymbol.setColor((nA << 24) | (nR << 16) | (nG << 8) | nB);
            }
				break;
		    // Simple line layout, four lines: width, first color, style name, second color; each
		    // style name maps to a byte code from 0 to 6.
		    case 3://SimpleLineSymbol
            {
                String strTemp = br.readLine();
                float width = Float.parseFloat(strTemp.substring(strTemp
                        .indexOf('=') + 1, strTemp.length()));

                strTemp = br.readLine();
                int nA;
                int nAPos = strTemp.indexOf('_');
                if (nAPos != -1)
                    nA = Integer.parseInt(strTemp.substring(nAPos + 1,
                            strTemp.indexOf('=')));
                else
                    nA = 255;

                strTemp = strTemp.substring(strTemp.indexOf('=') + 1,
                        strTemp.length());
                int nR, nG, nB;
                int nCommaPos1 = strTemp.indexOf(',');
                int nCommaPos2 = strTemp.lastIndexOf(',');
                nR = Integer.parseInt(strTemp.substring(0, nCommaPos1));
                nG = Integer.parseInt(strTemp.substring(nCommaPos1 + 1,
                        nCommaPos2));
                nB = Integer.parseInt(strTemp.substring(nCommaPos2 + 1,
                        strTemp.length()));
                
                strTemp = br.readLine();
                byte nSimpleLineStyle;
                strTemp = strTemp.substring(strTemp.indexOf('=') + 1,
                        strTemp.length());
                if(strTemp.equalsIgnoreCase("Road"))
                	nSimpleLineStyle=0;
                else if(strTemp.equalsIgnoreCase("Railway"))
                	nSimpleLineStyle=1;
                else if(strTemp.equalsIgnoreCase("DashDot"))
                	nSimpleLineStyle=2;
                else if(strTemp.equalsIgnoreCase("Dash"))
                	nSimpleLineStyle=3;
                else if(strTemp.equalsIgnoreCase("CarStorageBracket"))
                	nSimpleLineStyle=4;
                else if(strTemp.equalsIgnoreCase("TrafficBarrier"))
                	nSimpleLineStyle=5;
                else if(strTemp.equalsIgnoreCase("FloodControlWall"))
                	nSimpleLineStyle=6;
                else
                {
                	System.out.println("不支持的SimpleLineStyle");
                	// An unknown style yields a null symbol; its second color line is read past.
                	br.readLine();
                	return null;
                }
            	ISimpleLineSymbol sLineSymbol = new SimpleLineSymbol(width,
            			0, nSimpleLineStyle, 0);
            	// The first color is set here and the second color only after the next line is
            	// parsed.
            	resultSymbol = (Symbol) sLineSymbol;
            	sLineSymbol.setColor((nA << 24) | (nR << 16) | (nG << 8) | nB);
                
                strTemp = br.readLine();
                int nAOl;
                nAPos = strTemp.indexOf('_');
                if (nAPos != -1)
                    nAOl = Integer.parseInt(strTemp.substring(nAPos + 1,
                            strTemp.indexOf('=')));
                else
                    nAOl = 255;

                strTemp = strTemp.substring(strTemp.indexOf('=') + 1,
                        strTemp.length());
                int nROl, nGOl, nBOl;
                nCommaPos1 = strTemp.indexOf(',');
                nCommaPos2 = strTemp.lastIndexOf(',');
                nROl = Integer.parseInt(strTemp.substring(0, nCommaPos1));
                nGOl = Integer.parseInt(strTemp.substring(nCommaPos1 + 1,
                        nCommaPos2));
                nBOl = Integer.parseInt(strTemp.substring(nCommaPos2 + 1,
                        strTemp.length()));
                // The second color line is stored through setColor2, not as an outline.
                sLineSymbol.setColor2((nAOl << 24) | (nROl << 16) | (nGOl << 8) | nBOl);
            }    
				break;
		    // SVG marker layout, eight lines: width, height, angle, x offset, y offset, first
		    // color, second color, then the library entry name passed to createFromLib.
		    case 5://SVGMarkerSymbol
            {
                String strTemp = br.readLine();
                float width = Float.parseFloat(strTemp.substring(strTemp
                        .indexOf('=') + 1, strTemp.length()));
                strTemp = br.readLine();
                float height = Float.parseFloat(strTemp.substring(strTemp
                        .indexOf('=') + 1, strTemp.length()));
                strTemp = br.readLine();
                float angle = Float.parseFloat(strTemp.substring(strTemp
                        .indexOf('=') + 1, strTemp.length()));
                strTemp = br.readLine();
                float xoffset = Float.parseFloat(strTemp.substring(strTemp
                        .indexOf('=') + 1, strTemp.length()));
                strTemp = br.readLine();
                float yoffset = Float.parseFloat(strTemp.substring(strTemp
                        .indexOf('=') + 1, strTemp.length()));
                strTemp = br.readLine();
                int nA;
                int nAPos = strTemp.indexOf('_');
                if (nAPos != -1)
                    nA = Integer.parseInt(strTemp.substring(nAPos + 1,
                            strTemp.indexOf('=')));
                else
                    nA = 255;

                strTemp = strTemp.substring(strTemp.indexOf('=') + 1,
                        strTemp.length());
                int nR, nG, nB, nColor = 0;
                int nCommaPos1 = strTemp.indexOf(',');
                int nCommaPos2 = strTemp.lastIndexOf(',');
                nR = Integer.parseInt(strTemp.substring(0, nCommaPos1));
                nG = Integer.parseInt(strTemp.substring(nCommaPos1 + 1,
                        nCommaPos2));
                nB = Integer.parseInt(strTemp.substring(nCommaPos2 + 1,
                        strTemp.length()));
                nColor = (nA << 24) | (nR << 16) | (nG << 8) | nB;

                strTemp = br.readLine();
                nAPos = strTemp.indexOf('_');
                if (nAPos != -1)
                    nA = Integer.parseInt(strTemp.substring(nAPos + 1,
                            strTemp.indexOf('=')));
                else
                    nA = 255;
                strTemp = strTemp.substring(strTemp.indexOf('=') + 1,
                        strTemp.length());
                nCommaPos1 = strTemp.indexOf(',');
                nCommaPos2 = strTemp.lastIndexOf(',');
                nR = Integer.parseInt(strTemp.substring(0, nCommaPos1));
                nG = Integer.parseInt(strTemp.substring(nCommaPos1 + 1,
                        nCommaPos2));
                nB = Integer.parseInt(strTemp.substring(nCommaPos2 + 1,
                        strTemp.length()));
                int nColor2 = (nA << 24) | (nR << 16) | (nG << 8) | nB;

                strTemp = br.readLine();
                strTemp = strTemp.substring(strTemp.indexOf('=') + 1,
                        strTemp.length());
                // The cast expects createFromLib to return an SVGMarkerSymbol; offsets are applied
                // afterward because createFromLib takes none.
                SVGMarkerSymbol svgmSymbol = (SVGMarkerSymbol) SVGMarkerSymbol
                        .createFromLib(strTemp, width, height, angle, nColor,
                                nColor2);
                svgmSymbol.setXOffset(xoffset);
                svgmSymbol.setYOffset(yoffset);
                resultSymbol = svgmSymbol;
            }
				break;
		    // SVG line layout, three lines: first color, second color, library entry name; it has
		    // no width line.
		    case 6://SVGLineSymbol
            {
                String strTemp = br.readLine();
                int nA;
                int nAPos = strTemp.indexOf('_');
                if (nAPos != -1)
                    nA = Integer.parseInt(strTemp.substring(nAPos + 1,
                            strTemp.indexOf('=')));
                else
                    nA = 255;
                strTemp = strTemp.substring(strTemp.indexOf('=') + 1,
                        strTemp.length());
                int nR, nG, nB, nColor = 0;
                int nCommaPos1 = strTemp.indexOf(',');
                int nCommaPos2 = strTemp.lastIndexOf(',');
                nR = Integer.parseInt(strTemp.substring(0, nCommaPos1));
                nG = Integer.parseInt(strTemp.substring(nCommaPos1 + 1,
                        nCommaPos2));
                nB = Integer.parseInt(strTemp.substring(nCommaPos2 + 1,
                        strTemp.length()));
                nColor = (nA << 24) | (nR << 16) | (nG << 8) | nB;

                strTemp = br.readLine();
                nAPos = strTemp.indexOf('_');
                if (nAPos != -1)
                    nA = Integer.parseInt(strTemp.substring(nAPos + 1,
                            strTemp.indexOf('=')));
                else
                    nA = 255;
                strTemp = strTemp.substring(strTemp.indexOf('=') + 1,
                        strTemp.length());
                int nColor2 = 0;
                nCommaPos1 = strTemp.indexOf(',');
                nCommaPos2 = strTemp.lastIndexOf(',');
                nR = Integer.parseInt(strTemp.substring(0, nCommaPos1));
                nG = Integer.parseInt(strTemp.substring(nCommaPos1 + 1,
                        nCommaPos2));
                nB = Integer.parseInt(strTemp.substring(nCommaPos2 + 1,
                        strTemp.length()));
                nColor2 = (nA << 24) | (nR << 16) | (nG << 8) | nB;

                // svgFile
                strTemp = br.readLine();
                strTemp = strTemp.substring(strTemp.indexOf('=') + 1, strTemp
                        .length());
                SVGLineSymbol svgLineSymbol = (SVGLineSymbol) SVGLineSymbol
                        .createFromLib(strTemp, nColor, nColor2);
                resultSymbol = svgLineSymbol;
            }
				break;
		    // SVG fill layout, nine lines: width, height, angle, first color, second color,
		    // outline width, outline color, library entry name.
		    case 7://SVGFillSymbol
            {
                String strTemp = br.readLine();
                float width = Float.parseFloat(strTemp.substring(strTemp
                        .indexOf('=') + 1, strTemp.length()));
                strTemp = br.readLine();
                float height = Float.parseFloat(strTemp.substring(strTemp
                        .indexOf('=') + 1, strTemp.length()));
                strTemp = br.readLine();
                float angle = Float.parseFloat(strTemp.substring(strTemp
                        .indexOf('=') + 1, strTemp.length()));
                strTemp = br.readLine();
                int nA;
                int nAPos = strTemp.indexOf('_');
                if (nAPos != -1)
                    nA = Integer.parseInt(strTemp.substring(nAPos + 1,
                            strTemp.indexOf('=')));
                else
                    nA = 255;

                strTemp = strTemp.substring(strTemp.indexOf('=') + 1,
                        strTemp.length());
                int nR, nG, nB, nColor = 0;
                int nCommaPos1 = strTemp.indexOf(',');
                int nCommaPos2 = strTemp.lastIndexOf(',');
                nR = Integer.parseInt(strTemp.substring(0, nCommaPos1));
                nG = Integer.parseInt(strTemp.substring(nCommaPos1 + 1,
                        nCommaPos2));
                nB = Integer.parseInt(strTemp.substring(nCommaPos2 + 1,
                        strTemp.length()));
                nColor = (nA << 24) | (nR << 16) | (nG << 8) | nB;

                strTemp = br.readLine();
                nAPos = strTemp.indexOf('_');
                if (nAPos != -1)
                    nA = Integer.parseInt(strTemp.substring(nAPos + 1,
                            strTemp.indexOf('=')));
                else
                    nA = 255;
                strTemp = strTemp.substring(strTemp.indexOf('=') + 1,
                        strTemp.length());
                nCommaPos1 = strTemp.indexOf(',');
                nCommaPos2 = strTemp.lastIndexOf(',');
                nR = Integer.parseInt(strTemp.substring(0, nCommaPos1));
                nG = Integer.parseInt(strTemp.substring(nCommaPos1 + 1,
                        nCommaPos2));
                nB = Integer.parseInt(strTemp.substring(nCommaPos2 + 1,
                        strTemp.length()));
                int nColor2 = (nA << 24) | (nR << 16) | (nG << 8) | nB;
                strTemp = br.readLine();
                float olwidth = Float.parseFloat(strTemp.substring(strTemp
                        .indexOf('=') + 1, strTemp.length()));
                strTemp = br.readLine();
                int nAol;
                nAPos = strTemp.indexOf('_');
                if (nAPos != -1)
                    nAol = Integer.parseInt(strTemp.substring(nAPos + 1,
                            strTemp.indexOf('=')));
                else
                    nAol = 255;

                strTemp = strTemp.substring(strTemp.indexOf('=') + 1,
                        strTemp.length());
                int nROl, nGOl, nBOl;
                nCommaPos1 = strTemp.indexOf(',');
                nCommaPos2 = strTemp.lastIndexOf(',');
                nROl = Integer.parseInt(strTemp.substring(0, nCommaPos1));
                nGOl = Integer.parseInt(strTemp.substring(nCommaPos1 + 1,
                        nCommaPos2));
                nBOl = Integer.parseInt(strTemp.substring(nCommaPos2 + 1,
                        strTemp.length()));
                int nOutlineColor = (nAol << 24) | (nROl << 16) | (nGOl << 8) | nBOl;

                strTemp = br.readLine();
                strTemp = strTemp.substring(strTemp.indexOf('=') + 1, strTemp
                        .length());
                // The outline is a LineSymbol built directly with its parsed width and color,
                // unlike the fill case, which colors its outline after construction.
                SVGFillSymbol svgFillSymbol = (SVGFillSymbol) SVGFillSymbol
                        .createFromLib(strTemp, width, height, angle, nColor,
                                nColor2, new LineSymbol(olwidth, nOutlineColor));
                resultSymbol = svgFillSymbol;
            }    
				break;
		    // One count line, then that many complete symbol sections, each read by a recursive
		    // call on the same reader. Nested sections therefore must follow directly in file
		    // order. A nested null, from an unknown line style, is passed to addLayer as is.
		    case 8://MultiLayerSymbol
            {
                String strTemp = br.readLine();
                int nLayers = Integer.parseInt(strTemp.substring(strTemp
                        .indexOf('=') + 1, strTemp.length()));
                
                MultiLayerSymbol mutiLayerSymbol = new MultiLayerSymbol();
                resultSymbol = mutiLayerSymbol;
                for(i=0; i<nLayers; i++)
                {
                	mutiLayerSymbol.addLayer(readSymbol(br, nDelim));
                }
            }
				break; 
		    // Marker line layout: width, minimum interval, rotate flag, then one nested symbol
		    // section for the marker. Boolean.parseBoolean yields true only for "true" in any
		    // letter case.
		    case 9://MarkerLineSymbol
            { 
                String strTemp = br.readLine();
                float width = Float.parseFloat(strTemp.substring(strTemp
                        .indexOf('=') + 1, strTemp.length()));
                strTemp = br.readLine();
                float minInterval = Float.parseFloat(strTemp.substring(strTemp
                        .indexOf('=') + 1, strTemp.length()));
                
                strTemp = br.readLine();
                boolean rotateToAngle = Boolean.parseBoolean(strTemp.substring(strTemp
                        .indexOf('=') + 1, strTemp.length()));
                ISymbol markerSymbol=readSymbol(br, nDelim);
                MarkerLineSymbol markerLineSymbol = new MarkerLineSymbol(markerSymbol,width,minInterval,rotateToAngle);
                resultSymbol = markerLineSymbol;
            }    
            	break;			
			default:
				break;
		}
		return resultSymbol;
	}
	
	/**
	 * Returns the envelope read from the file, or null when the file is missing, parsing throws,
	 * or data provider init fails. Fields, DataProvider settings and MapControl label styles
	 * changed before a failure stay changed. The file must follow the exact line order below;
	 * there is no key lookup, so one missing or extra line shifts every later read.
	 */
	private final IEnvelope loadMapFile(String pathName, int nType)
	{
		try
		{
			File file = new File(pathName);
			if (!file.exists())  
				return null;
			String tempString = pathName.substring(0,
					pathName.lastIndexOf('/') + 1);
			FileInputStream fis = new FileInputStream(file);
			InputStreamReader isr = new InputStreamReader(fis);
			// The reader buffer is sized to the whole file length.
			BufferedReader br = new BufferedReader(isr, (int) file.length());
			// The first line is skipped. The second holds the label color as key=R,G,B, with no
			// alpha part, unlike symbol colors.
			tempString = br.readLine();
			tempString = br.readLine();
			tempString = tempString.substring(tempString.indexOf('=') + 1, tempString.length());
			int firstComma = tempString.indexOf(',');
			int secondComma = tempString.lastIndexOf(',');
			labelColor = Color.rgb(Integer.parseInt(tempString.substring(0,
					firstComma)), Integer.parseInt(tempString.substring(
					firstComma + 1, secondComma)), Integer.parseInt(tempString
					.substring(secondComma + 1, tempString.length())));
			tempString = br.readLine();
			// The third line chooses the header form: "eagleZoom=" starts the zoom/dictionary
			// block, and anything else is read as the label-style count line.
			if (tempString.startsWith("eagleZoom="))
			{
				eagleZoom = Float.parseFloat(tempString.substring(tempString
						.lastIndexOf('=') + 1, tempString.length()));
				tempString = br.readLine();
				eagleSizeGene = Float.parseFloat(tempString.substring(tempString
						.lastIndexOf('=') + 1, tempString.length()));
				tempString = br.readLine();
				defaultZoom = Float.parseFloat(tempString.substring(tempString
						.lastIndexOf('=') + 1, tempString.length()));
				tempString = br.readLine();
				int dicCacheSize = Integer.parseInt(tempString.substring(tempString
						.lastIndexOf('=') + 1, tempString.length()));
				tempString = br.readLine();
				dicSizePerFile = Integer.parseInt(tempString.substring(tempString
						.lastIndexOf('=') + 1, tempString.length()));
				tempString = br.readLine();
				dicIndSizePerFile = Integer.parseInt(tempString.substring(tempString
						.lastIndexOf('=') + 1, tempString.length()));
				
				IDataProvider dp = DataProvider.getDataProvider();
				tempString = br.readLine();	
				
				// The dictionary file name is resolved against the map file's directory;
				// "/data/map/city.ini" with value "dict.dat" gives "/data/map/dict.dat".
				String dictFile = pathName.substring(0, pathName.lastIndexOf('/')+1)+tempString.substring(tempString.indexOf('=')+1, tempString.length());
				dp.setDataSource(dictFile, dicCacheSize);
				
				tempString = br.readLine();	
				// A count line, then one line per grid index of the form min;max;file, split at
				// the first and last ';'. For example, "0;5;g0.dat" gives bounds 0 and 5 and the
				// file dir + "g0.dat".
				int nDemCount = Integer.parseInt(tempString.substring(tempString.lastIndexOf('=') + 1, tempString.length()));
				float[] minZoomBound = new float[nDemCount], maxZoomBound = new float[nDemCount];
				String[] dem = new String[nDemCount];
				for (int i=0; i<nDemCount; i++)
				{
					tempString = br.readLine();
					String demLine = tempString.substring(tempString.indexOf('=')+1, tempString.length());
					int semicolon1 = demLine.indexOf(';'), semicolon2 = demLine.lastIndexOf(';');
					minZoomBound[i] = Float.parseFloat(demLine.substring(0, semicolon1));
					maxZoomBound[i] = Float.parseFloat(demLine.substring(semicolon1+1, semicolon2));
					dem[i] = pathName.substring(0, pathName.lastIndexOf('/')+1)+demLine.substring(semicolon2+1, demLine.length());
				}
				dp.setGridIndexs(dem, minZoomBound, maxZoomBound);
				// a failed data provider init aborts loading
				if (nDemCount > 0){
					if(dp.init()){
						FileHeader header = dp.getFileHeader();
						
						fullExtent = header.fullExtent;
						name = header.mapName;
						distanceUnits = header.distanceUnit;
					}else{
						return null;
					}
					
				}
			}
			else
			{
				// Label-style form: the data source is always "main.map" beside the map file, with
				// a fixed cache size of 1000.
				String mainMapFile = pathName.substring(0, pathName.lastIndexOf('/')+1)+"main.map";
				IDataProvider dp = DataProvider.getDataProvider();
				dp.setDataSource(mainMapFile, 1000);
				int labelCount = Integer.parseInt(tempString.substring(tempString.lastIndexOf('=') + 1, tempString.length()));
				MapControl mapCtl = MapControl.getMapControl();
				for (int i=0; i<labelCount; i++)
				{
					tempString = br.readLine();
					int minZoom, maxZoom, style, color;
					String[] temp = tempString.substring(tempString.lastIndexOf('=') + 1, tempString.length()).split(",");
					minZoom = Integer.parseInt(temp[0]);
					maxZoom = Integer.parseInt(temp[1]);
					// Five comma-separated values: min zoom, max zoom, red byte, green byte,
					// style. Style is ORed into the low byte. For example, "1,5,255,0,3" gives
					// 0xFFFF0003; a style above 255 would overlap the green bits.
					color = 0xff000000 | (Integer.parseInt(temp[2])<<16) | (Integer.parseInt(temp[3])<<8);
					style = Integer.parseInt(temp[4]);
					color |= style;
					mapCtl.addLabelStyle(minZoom, maxZoom, color);
				}
			}
			
			
			// After either header come four envelope lines, in the order xmin, ymin, xmax, ymax,
			// then the layer count.
			IEnvelope env = new Envelope();
			tempString = br.readLine();
			env.setXMin(Float.parseFloat(tempString.substring(tempString.indexOf('=') + 1, tempString.length())));
			tempString = br.readLine();
			env.setYMin(Float.parseFloat(tempString.substring(tempString.indexOf('=') + 1, tempString.length())));
			tempString = br.readLine();
			env.setXMax(Float.parseFloat(tempString.substring(tempString.indexOf('=') + 1, tempString.length())));
			tempString = br.readLine();
			env.setYMax(Float.parseFloat(tempString.substring(tempString.indexOf('=') + 1, tempString.length())));
			tempString = br.readLine();
			int nLayers = Integer.parseInt(tempString.substring(tempString.lastIndexOf('=') + 1, tempString.length()));
			String strPath;
			// Replaces any existing layers. A section whose header is none of the three known
			// kinds still consumes its lines but leaves its slot null.
			layers = new ILayer[nLayers];
			for (int i = 0; i < nLayers; i++)
			{
				tempString = br.readLine();
				// Raster section: one path line. A value starting with '/' is used as an absolute
				// path; otherwise it is joined to the map directory and used as the name too.
				if (tempString.startsWith("[RasterLayer]"))
				{
					tempString = br.readLine();
					tempString = tempString.substring(tempString.lastIndexOf('=') + 1, tempString.length());
					String rasterName;
					if (tempString.startsWith("/"))
					{
						strPath = tempString;
						rasterName = tempString.substring(
								tempString.lastIndexOf("/") + 1,
								tempString.length());
					}
					else
					{
						strPath = pathName.substring(0, pathName.lastIndexOf('/') + 1)
								+ tempString;
						rasterName = tempString;
					}

					// fileName keeps the raw value from the file, not the resolved path.
					layers[i] = new RasterLayer(strPath, rasterName, 100000.0f, 0, true, true);
					((RasterLayer) layers[i]).fileName = tempString;
                    if (i == 0 && firstLayerEnabled) {  
                            firstLayer = layers[i];    
                    }   		                
				}
				else
				{
					// Shapefile sections give max visible scale first, then min; for other headers
					// both stay 0.0 and these two lines are not read.
					int nLayerType = -1;
					int nShapefile = 1, nFixedShapefile = 3;
					float fMaxVisibleScale = 0.0f;
					float fMinVisibleScale = 0.0f;
					if (tempString.startsWith("[ShapefileLayer]"))
					{
						nLayerType = nShapefile;
					}
					else if (tempString.startsWith("[FixedShapefileLayer]"))
					{
						nLayerType = nFixedShapefile;
					}
					if (nLayerType == nShapefile || nLayerType == nFixedShapefile)
					{
						tempString = br.readLine();
						tempString = tempString.substring(
								tempString.lastIndexOf('=') + 1, tempString
										.length());
						fMaxVisibleScale = Float.parseFloat(tempString);
						tempString = br.readLine();
						tempString = tempString.substring(
								tempString.lastIndexOf('=') + 1, tempString
										.length());
						fMinVisibleScale = Float.parseFloat(tempString);
					}
					tempString = br.readLine();
					// A flag is true only when the line's last character is '1'; "Visible=1" is
					// true, and "Visible=0" or "Visible=yes" is false.
					boolean bVisibility = tempString.charAt(tempString.length()-1) == '1';
					tempString = br.readLine();
					boolean bSelectable = tempString.charAt(tempString.length()-1) == '1';
					tempString = br.readLine();
					tempString = tempString.substring(
							tempString.indexOf('=') + 1, tempString.length());
					// The shapefile path is used exactly as written, without joining it to the map
					// directory as raster paths are.
					strPath = tempString;
					// two lines that are not used
					tempString = br.readLine();
					tempString = br.readLine();
					// This is the renderer header; a value matching neither known renderer leaves
					// renderer null.
					tempString = br.readLine();
					boolean bSimpleRenderer = false, bUniqueValueRenderer = false;
					if (tempString
							.equalsIgnoreCase("[SimpleRenderer]")) // SimpleRenderer
						bSimpleRenderer = true;
					else if (tempString
							.equalsIgnoreCase("[UniqueValueRenderer]")) // UniqueValueRenderer
						bUniqueValueRenderer = true;
					
					FeatureRenderer renderer = null;
					if(bSimpleRenderer)
					{
						// Symbols receive the map directory as nDelim so picture markers resolve
						// under its lib folder.
						ISymbol symbol=readSymbol(br, pathName.substring(0,
								pathName.lastIndexOf('/') + 1));
						renderer=new SimpleRenderer("", "", symbol);
					}
					else if(bUniqueValueRenderer)
					{
						// The count line has the form key[_zoom]=count; for example, "N_12.5=3"
						// gives standardZoom 12.5 and three symbols, and with no '_' the zoom
						// stays 0.
						int nUniqueValueRendererSymbolCount=0;
						float standardZoom=0;
						tempString = br.readLine();
						int nTmpPos = tempString.indexOf('_');
						if (nTmpPos != -1)
						{
							int nTmpPos2 = tempString.indexOf('=');
							standardZoom = Float.parseFloat(tempString
									.substring(nTmpPos+1, nTmpPos2));
						}
						tempString = tempString
								.substring(
										tempString.lastIndexOf('=') + 1,
										tempString.length());
						nUniqueValueRendererSymbolCount = Integer
								.parseInt(tempString);
						// The field line has the form key[_angleField]=fieldIndex; the angle field
						// index is -1 when there is no '_'.
						tempString = br.readLine();
						int nStartPos = tempString.indexOf('_');
						int nEndPos = tempString.indexOf('=');
						
						int nBgAngleFeildIndex = -1;
						if (nStartPos != -1) 
							nBgAngleFeildIndex = Integer.parseInt(tempString.substring(nStartPos + 1,
									nEndPos));
						tempString = tempString.substring(
								tempString.lastIndexOf('=') + 1, tempString.length());
						int nFieldIndex = Integer.parseInt(tempString);
						renderer=new UniqueValueRenderer(null,null);
						((UniqueValueRenderer)renderer).setFieldIndex(nFieldIndex);
						((UniqueValueRenderer)renderer).setAngleFieldIndex(nBgAngleFeildIndex);
						// Each value is a key line (the text after its last '=') followed directly
						// by a full symbol section.
						for (int j = 0; j < nUniqueValueRendererSymbolCount; j++)
		                {
							tempString = br.readLine();
		                    String key = tempString.substring(
		                            tempString.lastIndexOf('=') + 1, tempString.length());
		                    ISymbol uSymbol = readSymbol(br, pathName
		                            .substring(0, pathName.lastIndexOf('/') + 1));
		                    ((UniqueValueRenderer)renderer).setSymbol(key,uSymbol);
		                }
						((UniqueValueRenderer)renderer).setStandardZoom(standardZoom);
					}
					if (nLayerType == nShapefile) {
						
						// The loop index, cast to short, becomes the layer's id, so it matches the
						// layer's position in the file.
						layers[i] = new ShapefileLayer((short) i, strPath,
								fMinVisibleScale, fMaxVisibleScale, bVisibility,
								bSelectable, renderer);
					} else if (nLayerType == nFixedShapefile) {
						layers[i] = new FixedShapefileLayer((short) i, strPath,
								fMinVisibleScale, fMaxVisibleScale, bVisibility,
								bSelectable, renderer);
					}
                    if (i == 0 && firstLayerEnabled) {  
                            firstLayer = layers[i];    
                    }   
					// The renderer can only be linked to its layer after the layer object exists;
					// the link is made even if the slot stayed null.
					if(renderer instanceof UniqueValueRenderer)
						((UniqueValueRenderer) renderer).setLayer((IShapefileLayer)layers[i]);
				}
			}
			// The readers are closed only on this success path.
			br.close();
			isr.close();
			fis.close();

			// A center that lies within longitude/latitude range sets both unit fields to 1. This
			// overrides distanceUnits from the file header. For example, x from -10 to 10 and y
			// from 40 to 50 give center (0, 45), so the override applies.
			double dCenterX = (env.getXMin() + env.getXMax()) / 2;
			double dCenterY = (env.getYMin() + env.getYMax()) / 2;
			if (-180 <= dCenterX && dCenterX <= 180 && -90 <= dCenterY
					&& dCenterY <= 90)
			{
				distanceUnits = 1;
				mapUnits = 1;
			}
			return env;
		}
		catch (Exception e)
		{
			// Any exception during parsing is printed and turned into a null result.
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Copies into an array one slot longer and appends at the end; works when layers is null,
	 * since the count is then 0.
	 */
	public final void addLayer(ILayer lyr)
	{
		int count = getLayerCount();
		ILayer newLayers[] = new ILayer[count + 1];
		int i = 0;
		for (i = 0; i < count; i++)
			newLayers[i] = layers[i];
		newLayers[i] = lyr;
		layers = null;
		layers = newLayers;
	}
	/**
	 * When no layers exist yet, the passed array itself is adopted rather than copied into a new
	 * one.
	 */
	public final void addLayers(ILayer[] lyrs)
	{
		if (layers == null)
		{//当本来的图层数组为空时，抽取待添加图层数组
			layers = lyrs;
			return;
		}
		else
		{//当本来图层数组不为空时，将新的图层添加在原图层数组中
			ILayer newLayers[] = new ILayer[layers.length + lyrs.length];
			System.arraycopy(layers, 0, newLayers, 0, layers.length);
			System.arraycopy(lyrs, 0, newLayers, layers.length, lyrs.length);
			layers = null;
			layers = newLayers;
		}
	}
	/**
	 * Empties each slot but keeps the array length, so getLayerCount still reports the old count
	 * and getLayer(int) returns null.
	 */
	public final void clearLayers()
	{
		if (layers == null)
		{
			return;
		}
		for (int i = 0; i < layers.length; i++)
		{
			if (layers[i] != null)
			{
				layers[i] = null;
			}
		}
	}
	
	/**
	 * featureSelection must be set through setFeatureSelection first; otherwise this call throws
	 * NullPointerException.
	 */
	@Override
	public final void clearSelection()
	{
		featureSelection.removeAll();
		return;
	}
	
	/**
	 * Vector.remove drops only the first element equal to lyr by equals(); when none matches, the
	 * array is left untouched.
	 */
	public final void deleteLayer(ILayer lyr)
	{
		if (getLayerCount() == 0)
		{
			return;
		}
		int i = 0;
		Vector<ILayer> vec = new Vector<ILayer>();
		for (i = 0; i < layers.length; i++)
			vec.addElement(layers[i]);
		boolean bRemoved = vec.remove(lyr);
		if (bRemoved)
		{
			layers = null;
			layers = new ILayer[vec.size()];
			vec.copyInto(layers);
		}
	}
	
	@Override
	public final float getDefaultZoom() {
		return defaultZoom;
	}
	
	@Override
	public int getDicIndSizePerFile() {
		return dicIndSizePerFile;
	}
	
	@Override
	public int getDicSizePerFile() {
		return dicSizePerFile;
	}
	
	@Override
	public final int getDistanceUnits()
	{
		return distanceUnits;
	}
	
	@Override
	public float getEagleSizeGene() {
		return eagleSizeGene;
	}
	
	@Override
	public float getEagleZoom() {
		return eagleZoom;
	}
	
	@Override
	public final ISet getFeatureSelection()
	{
		return featureSelection;
	}
	
	/**
	 * Null unless the map was loaded through load(path, 1) and index 0 held a known layer kind.
	 */
	public ILayer getFirstLayer()
	{
		return firstLayer;
	}

	/**
	 * 重载IMap函数，用来返回所有图层的最大范围之和
	 */
	public final IEnvelope getFullExtent()
	{
		if (layers == null)
		{
			return null;
		}
		if (fullExtent == null)
			fullExtent = Envelope.createEnvelope(Double.MAX_VALUE,
					-Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE);
		int nLayerCount = layers.length;
		if (nLayerCount > 0)
		{
			for (int i = 0; i < nLayerCount; i++)
			{
				// An OpenSourceMapLayer anywhere yields null, even after earlier layers were
				// already unioned into the field.
				if(layers[i] instanceof OpenSourceMapLayer)
					return null;
				else if (layers[i] instanceof ShapefileLayer)
				{
					fullExtent.union(((ShapefileLayer) layers[i])
							.getFullExtent());
				}
				else if (layers[i] instanceof FixedShapefileLayer)
				{
					fullExtent.union(((FixedShapefileLayer) layers[i])
							.getFullExtent());
				}
				else if (layers[i] instanceof RasterLayer)
				{
					fullExtent.union(((RasterLayer) layers[i]).getFullExtent());
				}
			}
			// Returns the result of Clone() on the accumulated field instead of the field itself.
			return (IEnvelope) ((Envelope) fullExtent).Clone();
		}
		return null;
	}
	public String getIniPathName() {
		return iniPathName;
	}

	@Override
	public int getLabelColor()
	{
		return labelColor;
	}
	
	/**
	 * No bounds or null check: an index outside the array, or a null layers array, throws.
	 */
	public final ILayer getLayer(int index)
	{
		return this.layers[index];
	}

	/**
	 * Passing null as the name finds nothing, since equalsIgnoreCase(null) is false.
	 */
	public final ILayer getLayer(String strLayerName)
	{
		if (layers == null)
		{
			return null;
		}
		int nLayerCount = layers.length;
		// Matching is case-insensitive and returns the first hit; empty slots and nameless layers
		// are skipped.
		for (int i = 0; i < nLayerCount; i++)
		{
			if (layers[i] == null || layers[i].getName() == null)
				continue;
			else if (layers[i].getName().equalsIgnoreCase(strLayerName))
			{
				return layers[i];
			}
		}
		return null;
	}
	
	/**
	 * Counts array slots, including empty (null) ones left by clearLayers or by unknown layer
	 * sections.
	 */
	public final int getLayerCount()
	{
		if (layers == null)
		{
			return 0;
		}
		return layers.length;
	}

	/**
	 * 返回主对象持有的图层数组
	 * 
	 * @return 返回参太对该地图持有的所有图层的数组
	 */
	public final ILayer[] getLayers()
	{
		return layers;
	}
	public final float getMapScale()
	{
		return mapScale;
	}
	public final int getMapUnits()
	{
		return mapUnits;
	}
	public final String getName()
	{
		return name;
	}
	
	/**
	 * Always 0 here.
	 */
	@Override
	public byte getStartZoomIndex() {
		return 0;
	}
	
	/**
	 * Always null here.
	 */
	@Override
	public float[] getZooms() {
		return null;
	}
	
	/**
	 * The extent must implement IClone, otherwise the cast throws ClassCastException; later
	 * getFullExtent calls union layer extents into this clone.
	 */
	@Override
	public void init(IEnvelope iniExtent) {
		fullExtent = (IEnvelope) ((IClone) iniExtent).Clone();
	}
	
	@Override
	public final IEnvelope load(String pathName)
	{
		// The path is recorded before parsing, so it is kept even when loading fails.
		iniPathName = pathName;
		return loadMapFile(pathName, 0);
	}
	
	@Override
	public final IEnvelope load(String pathName, int modelType)
	{
		iniPathName = pathName;
		// Only model type 1 turns on first-layer capture; other values leave the flag as it was.
		if (modelType == 1)
			firstLayerEnabled = true;
		return loadMapFile(pathName, 0);
	}

	/**
	 * Finds the layer by reference identity and rebuilds the order in a temporary array, then
	 * writes it back into the same array. When moving toward the front, the layer lands at
	 * nToIndex: moving D in [A,B,C,D] to 1 gives [A,D,B,C]. When moving toward the back, it lands
	 * just before the element that was at nToIndex: moving A to 3 gives [B,C,A,D], and moving A to
	 * 4 gives [B,C,D,A].
	 */
	public final void moveLayer(ILayer layerToMove, int nToIndex)
	{
		if (layers == null)
		{
			return;
		}
		int nCurIndex = -1;
		int nCount = layers.length;
		for (int i = 0; i < layers.length; i++)
		{
			if (layers[i] == layerToMove)
			{
				nCurIndex = i;
				break;
			}
		}
		// An unknown layer or an unchanged index leaves the array as is.
		if (nCurIndex == -1 || nCurIndex == nToIndex)
			return;
		ILayer[] newLayers = new ILayer[nCount];
		int i, j;
		if (nCurIndex > nToIndex)
		{
			for (i = 0; i < nToIndex; i++)
				newLayers[i] = layers[i];
			newLayers[i++] = layers[nCurIndex];
			for (j = i; j < nCurIndex + 1; j++)
				newLayers[j] = layers[j - 1];
			for (; j < nCount; j++)
				newLayers[j] = layers[j];
		}
		else
		{
			for (i = 0; i < nCurIndex; i++)
				newLayers[i] = layers[i];
			for (; i < nToIndex - 1; i++)
				newLayers[i] = layers[i + 1];
			newLayers[i++] = layers[nCurIndex];
			for (; i < nCount; i++)
				newLayers[i] = layers[i];
		}
		// Writes back into the existing array so references obtained from getLayers see the new
		// order.
		for (i = 0; i < nCount; i++)
			layers[i] = newLayers[i];
	}

	/**
	 * 设置图层要素的长度、面积单位
	 * 
	 * @param nDistanceUnits
	 */
	public final void setDistanceUnits(int nDistanceUnits)
	{
		this.distanceUnits = nDistanceUnits;
	}

	/**
	 * 设置本对象持有的地图要素集合
	 * 
	 * @param featureSet
	 *            形参，本方法用来传递要设置的ISet对象
	 */
	public final void setFeatureSelection(ISet featureSet)
	{
		if(featureSelection != null)
		{
			featureSelection.removeAll();
			featureSelection=null;
		}
		this.featureSelection = featureSet;
		return;
	}
	
	/**
	 * 设置该对象的比例尺
	 */
	public final void setMapScale(float scale)
	{
		this.mapScale = scale;
		return;
	}

	public final void setMapUnits(int nMapUnits)
	{
		this.mapUnits = nMapUnits;
	}

	/**
	 * 设置该对象的名字
	 * 
	 * @param name
	 *            参数用来传递获取该对象的名称
	 */
	public final void setName(String name)
	{
		this.name = name;
		return;
	}

}
