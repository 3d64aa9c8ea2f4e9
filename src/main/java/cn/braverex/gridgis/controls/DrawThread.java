/*
 * Runs map redraws on their own thread: a caller stores an envelope and raises a request, and the
 * run loop calls drawMap until no new request arrived during the last draw. drawMap takes a shared
 * App semaphore permit and makes the envelope the visible bounds. It then redraws the control's
 * image cache layer by layer and places labels in passes ordered by sorted label styles and by
 * layer shape type. finalDraw output, custom draws and the cosmetic layer follow, and the view is
 * repainted and the elapsed time reported. Many MapControl fields and the static Display offsets
 * are read and changed directly, so their values carry over from one draw to the next.
 */
package cn.braverex.gridgis.controls;

import android.graphics.Rect;
import android.graphics.Region;

import cn.braverex.cosmetic.CosmeticLayer;
import cn.braverex.gridgis.display.Display;
import cn.braverex.gridgis.display.DisplayTransformation;
import cn.braverex.gridgis.display.IMarkerSymbol;
import cn.braverex.gridgis.display.ISymbol;
import cn.braverex.gridgis.display.MultiLayerSymbol;
import cn.braverex.gridgis.geodatabase.DataProvider;
import cn.braverex.gridgis.geodatabase.IDataProvider;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.mapLayer.IFeatureLayer;
import cn.braverex.gridgis.mapLayer.ILayer;
import cn.braverex.gridgis.shapefile.FixedShapefileLayer;
import cn.braverex.gridgis.shapefile.IShapefileLayer;

import java.util.ListIterator;

/** 地图绘制线程 */
final class DrawThread extends Thread {
    /** 地图显示组件对象 */
    private MapControl mapControl;
    /**
     * Envelope for the next draw; drawMap makes it the visible bounds of the display
     * transformation, and run passes whatever value is stored when a draw starts.
     */
    private IEnvelope envelope;
    /**
     * True asks the run loop to draw. The loop sets it back to false after a draw that no newer
     * request came in during.
     */
    private volatile boolean running;
    /**
     * Counts the requests, so that the end of a draw keeps one made while it ran.
     */
    private volatile int requests;

    /**
     * Only keeps the control whose display, map, canvases, offsets and flags drawMap reads and
     * writes; the thread must still be started before any request is served.
     */
    DrawThread(MapControl control) {
        this.mapControl = control;
        new Rect();
        new Rect();
    }

    /**
     * 地图绘制函数
     *
     * @param envelope 绘制地图时的区域
     */
    final void drawMap(IEnvelope envelope) {
        try {
            // Serialises drawing with every other user of the shared App permit; if the wait is
            // interrupted the trace is printed and the draw goes ahead anyway.
            App.getInstance().semp.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        long start = System.currentTimeMillis();
        // The transformation angle is in radians and is cached in degrees, e.g. an angle of π/2
        // gives 90.0.
        mapControl.cachedRotation = (float) (mapControl.display
                .getDisplayTransformation().getAngle() / Math.PI * 180.0);

        // Runs before the new envelope is set below, so prepareData sees the bounds of the
        // previous view, not the one about to be drawn.
        if (mapControl.hasShapefileLayer) {
            FixedShapefileLayer.prepareData(mapControl.display
                    .getDisplayTransformation().getVisibleBounds());
        }

        mapControl.display.getDisplayTransformation().setVisibleBounds(
                envelope);
        ((cn.braverex.gridgis.display.Display) mapControl.display)
                .beginDraw();

        // Paired with the restore after the layer loop, so clip or transform changes made while
        // drawing layers do not leak into label drawing.
        mapControl.imageGraphics.save();
        DisplayTransformation dt = (DisplayTransformation) mapControl.display
                .getDisplayTransformation();
        boolean oldSmoothMode = mapControl.smoothMode;
        boolean refreshSmoothMode = dt.isSmoothMode();
        // In smooth mode with a pending pan offset, initRefresh0 reuses the existing images
        // shifted by the offset, and the offset is added to the static Display offsets; e.g. a
        // stored OffsetX of 10 and offsetX of 5 give 15.
        if (refreshSmoothMode && (mapControl.offsetX != 0 || mapControl.offsetY != 0)) {
            mapControl.initRefresh0(mapControl.imageGraphics, mapControl.smoothGraphics, mapControl.paint, MapControl.image,
                    MapControl.smoothImage, mapControl.offsetX, mapControl.offsetY,
                    mapControl.width, mapControl.height, mapControl.backColor, Region.Op.UNION);
            cn.braverex.gridgis.display.Display.OffsetX += mapControl.offsetX;
            cn.braverex.gridgis.display.Display.OffsetY += mapControl.offsetY;
        }
        // Outside smooth mode the accumulated static offsets are dropped, so the next smooth pan
        // starts counting from zero.
        if (!refreshSmoothMode) {
            cn.braverex.gridgis.display.Display.OffsetX = 0;
            cn.braverex.gridgis.display.Display.OffsetY = 0;
        }
        // A false clearBack skips the background fill for exactly one draw and is flipped back to
        // true, so the next draw clears again.
        if (!mapControl.clearBack) {
            mapControl.clearBack = !mapControl.clearBack;
        } else if (!refreshSmoothMode
                || (refreshSmoothMode && mapControl.offsetX == 0 && mapControl.offsetY == 0)) {
            mapControl.paint.setColor(mapControl.backColor);
            mapControl.imageGraphics.drawPaint(mapControl.paint);
        }
        // beginZoomRate here and endZoomRate after the loop bracket every layer draw in this pass
        // when a filter is set.
        if (((DisplayTransformation) mapControl.display.getDisplayTransformation())
                .getFilter() != null) {
            ((DisplayTransformation) mapControl.display.getDisplayTransformation())
                    .getFilter().beginZoomRate();
        }
        // Zoom at the new bounds; used only to refresh data provider nodes.
        float currentScale = mapControl.display.getDisplayTransformation().getZoom();
        boolean hasName = false; // 是否有带标注字段的shapefile图层
        IDataProvider dp = DataProvider.getDataProvider();
        // Any running blink timer is stopped and dropped before layers are redrawn.
        if (mapControl.blinkT != null) {
            mapControl.blinkT.cancel();
            mapControl.blinkT = null;
        }
        // Nodes are refreshed only when a dictionary path is set, using the bounds just applied.
        if (dp.getDicPath() != null) {
            dp.refreshNodes(mapControl.display.getDisplayTransformation().getVisibleBounds(),
                    currentScale);
        }
        int layerCount = mapControl.map.getLayerCount();
        // Starts at refreshLayerId, so layers below that index are not redrawn in this pass;
        // layerCount is read once, before the loop.
        for (int i = mapControl.refreshManager.refreshLayerId; i < layerCount; i++) {
            ILayer layer = mapControl.map.getLayer(i);
            // Null layers are skipped; the instanceof test below is false for null, so they also
            // never set hasName.
            if (layer != null) {
                mapControl.map.getLayer(i).draw(mapControl.display);
            }
            if (layer instanceof IShapefileLayer) {
                IShapefileLayer shp = (IShapefileLayer) layer;
                // One shapefile layer in the drawn range with a name field is enough to run every
                // labelling pass below.
                if (shp.getNameField() != null)
                    hasName = true;
            }
            // 从第0层刷新时，画到endLayerId层即结束，后续按图层的标注与finalDraw都跳过
            if (mapControl.refreshManager.refreshLayerId == 0 && i == mapControl.refreshManager.endLayerId) {
                // Zeroing layerCount makes every later loop bounded by it run zero times, which is
                // how labels and finalDraw are skipped.
                layerCount = 0;
                break;
            }
        }

        if (((DisplayTransformation) mapControl.display.getDisplayTransformation())
                .getFilter() != null) {
            ((DisplayTransformation) mapControl.display.getDisplayTransformation())
                    .getFilter().endZoomRate();
        }
        // Matches the save before the background fill; the filter's zoom-rate bracket is closed
        // first.
        mapControl.imageGraphics.restore();

        cn.braverex.gridgis.display.Display display = (cn.braverex.gridgis.display.Display) mapControl.display;
        if (hasName) {
            // With per-layer styles off, one default size, the map label colour and location 0 are
            // set once here; the passes below then change them only through the sorted style
            // entries.
            if (!mapControl.labelStylesEnabled) {
                display.setLabelSize(cn.braverex.gridgis.display.Display.DEFAULT_FONT_SIZE);
                display.setLabelColor(mapControl.map.getLabelColor());
                display.setLabelLocation(0);
            }

            // Smooth mode as it stood when the draw began decides which label overload is used:
            // this branch passes the layer index, the other branch does not.
            if (oldSmoothMode) {
                // If smooth mode is still on, only the window at the current offset and control
                // size is cleared; otherwise the whole grid is cleared.
                if (dt.isSmoothMode()) {
                    mapControl.display.clearGrid(mapControl.offsetX, mapControl.offsetY,
                            mapControl.width, mapControl.height);
                } else {
                    mapControl.display.clearGrid();
                }

                // Sorted style entries are labelled first, in list order; each names its layer by
                // layerIndex, and hidden or non-feature layers are passed over.
                int count = mapControl.sortedLabelStyles.size();
                for (int i = 0; i < count; i++) {
                    FeatureLabelInfo label = (FeatureLabelInfo) mapControl.sortedLabelStyles
                            .get(i);
                    ILayer layer = mapControl.map.getLayer(label.layerIndex);
                    if (layer instanceof IFeatureLayer && layer.getVisible()) {
                        IFeatureLayer featureLayer = (IFeatureLayer) layer;
                        if (featureLayer.getShapeType() == 1) {
                            ISymbol symbol = featureLayer.getRenderer().getSymbolByFeature(null);
                            // For a multi-layer symbol only its first sub-symbol is consulted for
                            // the marker size.
                            if (symbol != null && symbol instanceof MultiLayerSymbol) {
                                MultiLayerSymbol tempSymbol = (MultiLayerSymbol) symbol;
                                symbol = tempSymbol.getSymbol(0);
                            }
                            int size;
                            // Marker size is truncated to int; a symbol that is not a marker gives
                            // 0, so the label offset below is 6.
                            if (symbol instanceof IMarkerSymbol) {
                                IMarkerSymbol markerSymbol = (IMarkerSymbol) symbol;
                                size = (int) markerSymbol.getSize();
                            } else {
                                size = 0;
                            }
                            mapControl.display
                                    .fillGrid(featureLayer.getFeatureClass(), size);
                            display.setLabelSize(label.fontSize);
                            display.setLabelColor(label.color);
                            display.setLabelLocation(label.location);
                            // Offset is marker size plus 6, e.g. a marker size of 12.7 gives 12
                            // and an offset of 18.
                            mapControl.display.label(featureLayer.getFeatureClass(), -1,
                                    size + 6, label.layerIndex);
                        } else {
                            // Layers of other shape types get size and colour from the entry but
                            // no location, so the location last set stays in force.
                            display.setLabelSize(label.fontSize);
                            display.setLabelColor(label.color);
                            mapControl.display.label(featureLayer.getFeatureClass(), -1,
                                    0, label.layerIndex);
                        }
                    }
                }

                // Enters every visible type 1 layer in the grid, from the top index down, whether
                // or not it has a name field, before the per-layer label passes start.
                for (int i = layerCount - 1; i >= 0; i--) {
                    ILayer layer = mapControl.map.getLayer(i);
                    if (layer instanceof IFeatureLayer && layer.getVisible()) {
                        IFeatureLayer featureLayer = (IFeatureLayer) layer;
                        if (featureLayer.getShapeType() == 1) {
                            int size = 0;
                            ISymbol symbol = featureLayer.getRenderer().getSymbolByFeature(null);
                            if (symbol != null && symbol instanceof MultiLayerSymbol) {
                                MultiLayerSymbol tempSymbol = (MultiLayerSymbol) symbol;
                                symbol = tempSymbol.getSymbol(0);
                            }
                            if (symbol instanceof IMarkerSymbol) {
                                IMarkerSymbol markerSymbol = (IMarkerSymbol) symbol;
                                size = (int) markerSymbol.getSize();
                            }
                            mapControl.display
                                    .fillGrid(featureLayer.getFeatureClass(), size);
                        }
                    }
                }

                // Per-layer passes run in the fixed order shape type 3, then 1, then 5, each from
                // the highest layer index down; shapefile layers without a name field are skipped.
                for (int i = layerCount - 1; i >= 0; i--) {
                    ILayer layer = mapControl.map.getLayer(i);
                    if (layer instanceof IFeatureLayer && layer.getVisible()) {
                        IFeatureLayer featureLayer = (IFeatureLayer) layer;
                        if (featureLayer instanceof IShapefileLayer
                                && ((IShapefileLayer) featureLayer).getNameField() == null) {
                            continue;
                        }
                        if (featureLayer.getShapeType() == 3) {
                            // With styles on, a missing labelStyles entry falls back to the
                            // defaults, and an entry with hideLevel above 0 drops the layer from
                            // this pass.
                            if (mapControl.labelStylesEnabled) {
                                FeatureLabelInfo info = ((FeatureLabelInfo) mapControl.labelStyles
                                        .get(i));
                                if (info == null) {
                                    display
                                            .setLabelSize(cn.braverex.gridgis.display.Display.DEFAULT_FONT_SIZE);
                                    display.setLabelColor(mapControl.map.getLabelColor());
                                } else {
                                    // 过滤隐藏图层
                                    if (info.hideLevel > 0) {
                                        continue;
                                    }
                                    display.setLabelSize(info.fontSize);
                                    display.setLabelColor(info.color);
                                }
                            }
                            mapControl.display.label(featureLayer.getFeatureClass(), -1, 0, i);
                        }
                    }
                }

                // Shape type 1 pass: unlike the sorted-style pass, 6 is added only for a marker
                // symbol, so a non-marker symbol gives an offset of 0, not 6.
                for (int i = layerCount - 1; i >= 0; i--) {
                    ILayer layer = mapControl.map.getLayer(i);
                    if (layer instanceof IFeatureLayer && layer.getVisible()) {
                        IFeatureLayer featureLayer = (IFeatureLayer) layer;
                        if (featureLayer instanceof IShapefileLayer
                                && ((IShapefileLayer) featureLayer).getNameField() == null) {
                            continue;
                        }
                        if (featureLayer.getShapeType() == 1) {
                            int size = 0;
                            ISymbol symbol = featureLayer.getRenderer().getSymbolByFeature(null);
                            if (symbol != null && symbol instanceof MultiLayerSymbol) {
                                MultiLayerSymbol tempSymbol = (MultiLayerSymbol) symbol;
                                symbol = tempSymbol.getSymbol(0);
                            }
                            if (symbol instanceof IMarkerSymbol) {
                                IMarkerSymbol markerSymbol = (IMarkerSymbol) symbol;
                                size = (int) markerSymbol.getSize();
                                size += 6;
                            }
                            // A missing entry also resets the location to 0 here, because point
                            // labels use the location that the other passes leave untouched.
                            if (mapControl.labelStylesEnabled) {
                                FeatureLabelInfo info = ((FeatureLabelInfo) mapControl.labelStyles
                                        .get(i));
                                if (info == null) {
                                    display
                                            .setLabelSize(cn.braverex.gridgis.display.Display.DEFAULT_FONT_SIZE);
                                    display.setLabelColor(mapControl.map.getLabelColor());
                                    display.setLabelLocation(0);
                                } else {
                                    // 过滤隐藏图层
                                    if (info.hideLevel > 0) {
                                        continue;
                                    }
                                    display.setLabelSize(info.fontSize);
                                    display.setLabelColor(info.color);
                                    display.setLabelLocation(info.location);
                                }
                            }
                            mapControl.display.label(featureLayer.getFeatureClass(), -1, size, i);
                        }
                    }
                }

                // Shape type 5 layers are labelled last, with offset 0 and no location change.
                for (int i = layerCount - 1; i >= 0; i--) {
                    ILayer layer = mapControl.map.getLayer(i);
                    if (layer instanceof IFeatureLayer && layer.getVisible()) {
                        IFeatureLayer featureLayer = (IFeatureLayer) layer;
                        if (featureLayer instanceof IShapefileLayer
                                && ((IShapefileLayer) featureLayer).getNameField() == null) {
                            continue;
                        }
                        if (featureLayer.getShapeType() == 5) {
                            if (mapControl.labelStylesEnabled) {
                                FeatureLabelInfo info = ((FeatureLabelInfo) mapControl.labelStyles
                                        .get(i));
                                if (info == null) {
                                    display
                                            .setLabelSize(cn.braverex.gridgis.display.Display.DEFAULT_FONT_SIZE);
                                    display.setLabelColor(mapControl.map.getLabelColor());
                                } else {
                                    // 过滤隐藏图层
                                    if (info.hideLevel > 0) {
                                        continue;
                                    }
                                    display.setLabelSize(info.fontSize);
                                    display.setLabelColor(info.color);
                                }
                            }
                            mapControl.display.label(featureLayer.getFeatureClass(), -1, 0, i);
                        }
                    }
                }
            } else {
                // Without smooth mode at the start of the draw the whole grid is always cleared;
                // the passes below repeat the ones above but call label without a layer index.
                mapControl.display.clearGrid();
                int count = mapControl.sortedLabelStyles.size();
                // Same sorted-style pass as in the smooth branch; point entries get offset size
                // plus 6 and other entries offset 0.
                for (int i = 0; i < count; i++) {
                    FeatureLabelInfo label = (FeatureLabelInfo) mapControl.sortedLabelStyles
                            .get(i);
                    ILayer layer = mapControl.map.getLayer(label.layerIndex);
                    if (layer instanceof IFeatureLayer && layer.getVisible()) {
                        IFeatureLayer featureLayer = (IFeatureLayer) layer;
                        if (featureLayer.getShapeType() == 1) {
                            ISymbol symbol = featureLayer.getRenderer().getSymbolByFeature(null);
                            if (symbol != null && symbol instanceof MultiLayerSymbol) {
                                MultiLayerSymbol tempSymbol = (MultiLayerSymbol) symbol;
                                symbol = tempSymbol.getSymbol(0);
                            }
                            int size;
                            if (symbol instanceof IMarkerSymbol) {
                                IMarkerSymbol markerSymbol = (IMarkerSymbol) symbol;
                                size = (int) markerSymbol.getSize();
                            } else {
                                size = 0;
                            }
                            mapControl.display
                                    .fillGrid(featureLayer.getFeatureClass(), size);
                            display.setLabelSize(label.fontSize);
                            display.setLabelColor(label.color);
                            display.setLabelLocation(label.location);
                            mapControl.display.label(featureLayer.getFeatureClass(), -1,
                                    size + 6);
                        } else {
                            display.setLabelSize(label.fontSize);
                            display.setLabelColor(label.color);
                            mapControl.display.label(featureLayer.getFeatureClass(), -1,
                                    0);
                        }
                    }
                }

                // Fills the grid with every visible type 1 layer, top index first, before any
                // per-layer label pass.
                for (int i = layerCount - 1; i >= 0; i--) {
                    ILayer layer = mapControl.map.getLayer(i);
                    if (layer instanceof IFeatureLayer && layer.getVisible()) {
                        IFeatureLayer featureLayer = (IFeatureLayer) layer;
                        if (featureLayer.getShapeType() == 1) {
                            int size = 0;
                            ISymbol symbol = featureLayer.getRenderer().getSymbolByFeature(null);
                            if (symbol != null && symbol instanceof MultiLayerSymbol) {
                                MultiLayerSymbol tempSymbol = (MultiLayerSymbol) symbol;
                                symbol = tempSymbol.getSymbol(0);
                            }
                            if (symbol instanceof IMarkerSymbol) {
                                IMarkerSymbol markerSymbol = (IMarkerSymbol) symbol;
                                size = (int) markerSymbol.getSize();
                            }
                            mapControl.display
                                    .fillGrid(featureLayer.getFeatureClass(), size);
                        }
                    }
                }

                // Shape type 3 labels; a hideLevel above 0 skips the layer only when styles are
                // enabled.
                for (int i = layerCount - 1; i >= 0; i--) {
                    ILayer layer = mapControl.map.getLayer(i);
                    if (layer instanceof IFeatureLayer && layer.getVisible()) {
                        IFeatureLayer featureLayer = (IFeatureLayer) layer;
                        if (featureLayer instanceof IShapefileLayer
                                && ((IShapefileLayer) featureLayer).getNameField() == null) {
                            continue;
                        }
                        if (featureLayer.getShapeType() == 3) {
                            if (mapControl.labelStylesEnabled) {
                                FeatureLabelInfo info = ((FeatureLabelInfo) mapControl.labelStyles
                                        .get(i));
                                if (info == null) {
                                    display
                                            .setLabelSize(cn.braverex.gridgis.display.Display.DEFAULT_FONT_SIZE);
                                    display.setLabelColor(mapControl.map.getLabelColor());
                                } else {
                                    // 过滤隐藏图层
                                    if (info.hideLevel > 0) {
                                        continue;
                                    }
                                    display.setLabelSize(info.fontSize);
                                    display.setLabelColor(info.color);
                                }
                            }
                            mapControl.display
                                    .label(featureLayer.getFeatureClass(), -1, 0);
                        }
                    }
                }

                // Shape type 1 labels; the offset is the truncated marker size plus 6, or 0 when
                // the symbol is not a marker.
                for (int i = layerCount - 1; i >= 0; i--) {
                    ILayer layer = mapControl.map.getLayer(i);
                    if (layer instanceof IFeatureLayer && layer.getVisible()) {
                        IFeatureLayer featureLayer = (IFeatureLayer) layer;
                        if (featureLayer instanceof IShapefileLayer
                                && ((IShapefileLayer) featureLayer).getNameField() == null) {
                            continue;
                        }
                        if (featureLayer.getShapeType() == 1) {
                            int size = 0;
                            ISymbol symbol = featureLayer.getRenderer().getSymbolByFeature(null);
                            if (symbol != null && symbol instanceof MultiLayerSymbol) {
                                MultiLayerSymbol tempSymbol = (MultiLayerSymbol) symbol;
                                symbol = tempSymbol.getSymbol(0);
                            }
                            if (symbol instanceof IMarkerSymbol) {
                                IMarkerSymbol markerSymbol = (IMarkerSymbol) symbol;
                                size = (int) markerSymbol.getSize();
                                size += 6;
                            }
                            if (mapControl.labelStylesEnabled) {
                                FeatureLabelInfo info = ((FeatureLabelInfo) mapControl.labelStyles
                                        .get(i));
                                if (info == null) {
                                    display
                                            .setLabelSize(cn.braverex.gridgis.display.Display.DEFAULT_FONT_SIZE);
                                    display.setLabelColor(mapControl.map.getLabelColor());
                                    display.setLabelLocation(0);
                                } else {
                                    // 过滤隐藏图层
                                    if (info.hideLevel > 0) {
                                        continue;
                                    }
                                    display.setLabelSize(info.fontSize);
                                    display.setLabelColor(info.color);
                                    display.setLabelLocation(info.location);
                                }
                            }
                            mapControl.display
                                    .label(featureLayer.getFeatureClass(), -1, size);
                        }
                    }
                }

                // Shape type 5 labels are drawn last in this branch too.
                for (int i = layerCount - 1; i >= 0; i--) {
                    ILayer layer = mapControl.map.getLayer(i);
                    if (layer instanceof IFeatureLayer && layer.getVisible()) {
                        IFeatureLayer featureLayer = (IFeatureLayer) layer;
                        if (featureLayer instanceof IShapefileLayer
                                && ((IShapefileLayer) featureLayer).getNameField() == null) {
                            continue;
                        }
                        if (featureLayer.getShapeType() == 5) {
                            if (mapControl.labelStylesEnabled) {
                                FeatureLabelInfo info = ((FeatureLabelInfo) mapControl.labelStyles
                                        .get(i));
                                if (info == null) {
                                    display
                                            .setLabelSize(cn.braverex.gridgis.display.Display.DEFAULT_FONT_SIZE);
                                    display.setLabelColor(mapControl.map.getLabelColor());
                                } else {
                                    // 过滤隐藏图层
                                    if (info.hideLevel > 0) {
                                        continue;
                                    }
                                    display.setLabelSize(info.fontSize);
                                    display.setLabelColor(info.color);
                                }
                            }
                            mapControl.display
                                    .label(featureLayer.getFeatureClass(), -1, 0);
                        }
                    }
                }
            }

        }
        // 平滑模式下对各要素图层调用finalDraw
        if (refreshSmoothMode) {
            // Uses the same range as the layer loop; after an early stop at endLayerId layerCount
            // is 0 and no layer gets finalDraw. Visibility is not checked here.
            for (int i = mapControl.refreshManager.refreshLayerId; i < layerCount; i++) {
                ILayer layer = mapControl.map.getLayer(i);
                if (layer instanceof IFeatureLayer) {
                    IFeatureLayer featureLayer = (IFeatureLayer) layer;
                    featureLayer.finalDraw();
                }
            }
        }
        // Custom draws go onto the image cache after layers and labels, in list order;
        // noCustomDraw turns them off without clearing the list.
        if (!mapControl.noCustomDraw && mapControl.customDraws != null) {
            if (refreshSmoothMode) {
                mapControl.imageGraphics.save();
                // In smooth mode initRefresh2 prepares the canvas with the current offset, and the
                // save/restore pair keeps that state out of later drawing.
                mapControl.initRefresh2(mapControl.imageGraphics, mapControl.smoothGraphics, mapControl.paint, MapControl.image,
                    MapControl.smoothImage, mapControl.offsetX, mapControl.offsetY,
                    mapControl.width, mapControl.height, mapControl.backColor, Region.Op.UNION);
            }
            for (ListIterator<ICustomDraw2> iter = mapControl.customDraws.listIterator(); iter.hasNext();) {
                iter.next().drawOnMapCache(mapControl.imageGraphics);
            }
            if (refreshSmoothMode) {
                mapControl.imageGraphics.restore();
            }
        }
        // The pan offset has been applied above; it is zeroed so the next draw does not shift the
        // image again.
        mapControl.offsetX = 0;
        mapControl.offsetY = 0;
        // If smooth mode was on when this draw began, it is set on again, whatever the drawing did
        // to the transformation's flag.
        if (oldSmoothMode) {
            dt.setSmoothMode(true);
        }
        // The cosmetic layer is drawn after the image cache is complete, only when one exists.
        CosmeticLayer layer = CosmeticLayer.getCosmeticLayer();
        if (layer != null) {
            layer.draw(mapControl.display);
        }

        // The view is repainted only after every layer, label and overlay for this envelope is in
        // place.
        mapControl.view.repaint();

        // Elapsed time runs from after the permit was taken to here, and it is both stored on the
        // control and passed to the listener.
        mapControl.costTime = System.currentTimeMillis() - start;
        if (mapControl.displayListener != null) {
            mapControl.displayListener.onDisplayNotify(
                    mapControl.display.getDisplayTransformation(), mapControl.costTime);
        }
        // Only reached when nothing above threw; run gives the permit back itself on a
        // RuntimeException.
        App.getInstance().semp.release();
    }

    /**
     * A true value increments the request count and wakes the run loop; false only clears the
     * flag, and run itself uses it after a draw with no newer request.
     */
    public final void setRunning(boolean isRunning) {
        synchronized (this) {
            this.running = isRunning;
            if (isRunning) {
                requests++;
                notify();
            }
        }
    }

    /**
     * Volatile read without the lock; a draw may still be in progress while this returns false,
     * since run clears the flag only after drawMap returns.
     */
    public final boolean isRunning() {
        return running;
    }

    /**
     * Only stores the envelope, without waking the thread; a draw starts after setRunning(true),
     * and a draw already in progress keeps the envelope it was given.
     */
    public final void setEnvelope(IEnvelope envelope) {
        this.envelope = envelope;
    }

    /**
     * Each wake-up re-checks running, so a wake-up without a request goes back to waiting. The
     * flag is checked again under the lock before waiting, so a request made just before is not
     * slept through. Requests made during a draw give one more draw, of the last envelope. A draw
     * that throws gives its permit back, and the thread goes on.
     */
    public void run() {
        while (true) {
            // The unlocked read skips the monitor in the common case; the locked re-check below
            // closes the gap before waiting.
            if (!running) {
                synchronized (this) {
                    try {
                        if (!running)
                            wait();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Snapshot of the request count at draw start; e.g. requests is 3 here, so drawn
                // is 3.
                int drawn = requests;
                try {
                    // The envelope is read at call time, so an envelope stored during an earlier
                    // draw is the one used now.
                    drawMap(envelope);
                } catch (RuntimeException e) {
                    // drawMap gives its permit back only on its last line
                    App.getInstance().semp.release();
                    e.printStackTrace();
                }
                synchronized (this) {
                    // Continuing the example: a setRunning(true) during the draw makes requests 4,
                    // 3 is not 4, running stays true and the loop draws again; with no new request
                    // the flag is cleared and the loop waits.
                    if (drawn == requests)
                        setRunning(false);
                }
            }
        }
    }

    /**
     * Shows the thread's name, set through the Thread API.
     */
    public String toString() {
        return getName();
    }

}
