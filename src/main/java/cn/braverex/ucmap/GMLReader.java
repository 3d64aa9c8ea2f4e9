/*
 * Parses a GML 3 feature collection held in a byte range into one DynamicFeatureClass per feature
 * type, stored in fClasses under the type name. readAllGML3 builds a DOM tree from the bytes and
 * hands each feature element to parseFeature. parseFeature merges that feature's child elements
 * into a per-type FeatureTable of column names and records, calling parseGeometry on each child's
 * content. parseGeometry turns coordinate text into points through parseCoordinates. Only after
 * every feature has parsed are the tables converted into feature classes, so an early stop leaves
 * fClasses as it was.
 */
package cn.braverex.ucmap;

import cn.braverex.gridgis.geodatabase.DynamicFeatureClass;
import cn.braverex.gridgis.geodatabase.Feature;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.ILinearRing;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.LinearRing;
import cn.braverex.gridgis.geometry.MultiLineString;
import cn.braverex.gridgis.geometry.MultiPolygon;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;

import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class GMLReader {
    /**
     * Filled only by readAllGML3, keyed by feature type name; entries from an earlier call stay
     * unless a later call produces the same type and replaces them.
     */
    public Hashtable fClasses = new Hashtable();
    /**
     * The bytes from offset to offset + length are the whole document; readAllGML3 decodes them as
     * UTF-8.
     */
    private byte[] data;
    private int offset;
    private int length;

    /**
     * Same as the three-argument form with offset 0.
     */
    public GMLReader(byte[] dat, int len) {
        data = dat;
        length = len;
        offset = 0;
    }

    public GMLReader(byte[] dat, int offset, int len) {
        data = dat;
        this.offset = offset;
        length = len;
    }

    /**
     * Chooses the shape by element name, matched case-insensitively with or without the gml:
     * prefix, and returns null for any other name, including "#text" for a text node. Each branch
     * reaches coordinate text by fixed first-child steps, so it expects each wrapper element to be
     * the first child of its parent.
     */
    private IGeometry parseGeometry(Node node) {
        String name = node.getNodeName();
        if (name.equalsIgnoreCase("gml:Point") || name.equalsIgnoreCase("Point")) {

            // Point -> coordinate element -> text; only the first parsed pair is kept.
            Node gnode = node.getFirstChild();
            gnode = gnode.getFirstChild();
            String locations = gnode.getNodeValue();
            IPoint[] points = parseCoordinates(locations);
            return (Point) points[0];
        } else if (name.equalsIgnoreCase("gml:LineString") || name.equalsIgnoreCase("LineString") || name.equalsIgnoreCase("gml:Curve") || name.equalsIgnoreCase("Curve")) {
            Node gnode = node.getFirstChild();
            gnode = gnode.getFirstChild();
            // An empty coordinate element has no text child, and the line is dropped as null.
            if (gnode == null) {
                return null;
            }
            String locations = gnode.getNodeValue();
            IPoint[] points = parseCoordinates(locations);
            LineString line = new LineString(points, points.length, null);
            line.recalcEnvelope();
            return line;
        } else if (name.equalsIgnoreCase("gml:MultiLineString") || name.equalsIgnoreCase("MultiLineString") || name.equalsIgnoreCase("gml:MultiCurve") || name.equalsIgnoreCase("MultiCurve")) {
            Vector lines = new Vector();

            // The child count caps the sibling walk; stopping after geomLen steps ends at the same
            // place as running out of siblings.
            int geomLen = node.getChildNodes().getLength();
            Node gchd = node.getFirstChild();
            int gi = 0;
            while (gchd != null) {
                // member -> line -> coordinates -> text
                Node giChd = gchd.getFirstChild();
                giChd = giChd.getFirstChild();
                giChd = giChd.getFirstChild();
                // One empty member makes the whole MultiLineString null, not just that member.
                if (giChd == null) {
                    return null;
                }
                String locations = giChd.getNodeValue();
                IPoint[] points = parseCoordinates(locations);
                LineString line = new LineString(points, points.length, null);
                line.recalcEnvelope();
                lines.addElement(line);

                gi++;
                if (gi < geomLen) {
                    gchd = gchd.getNextSibling();
                } else {
                    gchd = null;
                }
            }

            // Members keep document order in the MultiLineString.
            int pnum = lines.size();
            MultiLineString mline = new MultiLineString(pnum, null);
            for (int k = 0; k < pnum; k++) {
                mline.setGeometry(k, (LineString) lines.get(k));
            }
            mline.recalcEnvelope();
            return mline;
        } else if (name.equalsIgnoreCase("gml:Surface") || name.equalsIgnoreCase("Surface") || name.equalsIgnoreCase("gml:Polygon") || name.equalsIgnoreCase("Polygon")) {

            int geomLen = node.getChildNodes().getLength();
            Node gchd = node.getFirstChild();
            int gi = 0;

            Vector interrings = new Vector();
            LinearRing outring = null;
            // Any child not named exterior is read as an interior ring, and a second exterior
            // replaces the first.
            while (gchd != null) {
                // gml:exterior or gml:interior
                if (gchd.getNodeName().equalsIgnoreCase("gml:exterior") || gchd.getNodeName().equalsIgnoreCase("exterior")) {
                    Node giChd = gchd.getFirstChild();
                    giChd = giChd.getFirstChild();
                    giChd = giChd.getFirstChild();
                    if (giChd == null) {
                        return null;
                    }
                    String locations = giChd.getNodeValue();
                    IPoint[] points = parseCoordinates(locations);
                    outring = new LinearRing(points, points.length);
                } else {
                    // Same interior -> LinearRing -> coordinates -> text path as the exterior.
                    Node giChd = gchd.getFirstChild();
                    giChd = giChd.getFirstChild();
                    giChd = giChd.getFirstChild();
                    if (giChd == null) {
                        return null;
                    }
                    String locations = giChd.getNodeValue();
                    IPoint[] points = parseCoordinates(locations);
                    LinearRing line = new LinearRing(points, points.length);
                    interrings.addElement(line);

                }
                gi++;
                if (gi < geomLen) {
                    gchd = gchd.getNextSibling();
                } else {
                    gchd = null;
                }
            }

            // With no interior rings the one-argument Polygon constructor is used. With some, they
            // are copied into an array in document order.
            int rnum = interrings.size();
            if (rnum == 0) {
                Polygon polygon = new Polygon(outring);
                polygon.recalcEnvelope();
                return polygon;
            } else {
                ILinearRing[] rings = new ILinearRing[rnum];
                interrings.copyInto(rings);
                Polygon polygon = new Polygon(outring, rings);
                polygon.recalcEnvelope();
                return polygon;
            }
        } else if (name.equalsIgnoreCase("gml:MultiSurface") || name.equalsIgnoreCase("MultiSurface") || name.equalsIgnoreCase("gml:MultiPolygon") || name.equalsIgnoreCase("MultiPolygon")) {
            Vector polygons = new Vector();
            int geomLen = node.getChildNodes().getLength();
            Node gchd = node.getFirstChild();
            int gi = 0;


            while (gchd != null) {
                // Each member's first child is taken as the polygon, and its own children are
                // walked as exterior and interior rings like the Polygon branch. The ring lists
                // are rebuilt for every member.
                Node mgchd = gchd.getFirstChild();
                Node mgiChd = mgchd.getFirstChild();
                Vector interrings = new Vector();
                LinearRing outring = null;
                int mi = 0;
                int mLen = mgchd.getChildNodes().getLength();
                while (mgiChd != null) {
                    // gml:exterior or gml:interior
                    if (mgiChd.getNodeName().equalsIgnoreCase("gml:exterior") || mgiChd.getNodeName().equalsIgnoreCase("exterior")) {
                        // exterior -> LinearRing -> coordinate element -> text; a missing text
                        // node makes the whole MultiPolygon null.
                        Node ringChd = mgiChd.getFirstChild().getFirstChild().getFirstChild();
                        if (ringChd == null) {
                            return null;
                        }
                        String locations = ringChd.getNodeValue();
                        IPoint[] points = parseCoordinates(locations);
                        outring = new LinearRing(points, points.length);
                    } else {
                        Node ringChd = mgiChd.getFirstChild().getFirstChild().getFirstChild();
                        if (ringChd == null) {
                            return null;
                        }
                        String locations = ringChd.getNodeValue();
                        IPoint[] points = parseCoordinates(locations);
                        LinearRing line = new LinearRing(points, points.length);
                        interrings.addElement(line);

                    }
                    mi++;
                    if (mi < mLen) {
                        mgiChd = mgiChd.getNextSibling();
                    } else {
                        mgiChd = null;
                    }
                }
                int rnum = interrings.size();
                if (rnum == 0) {
                    Polygon polygon = new Polygon(outring);
                    polygon.recalcEnvelope();
                    polygons.addElement(polygon);
                } else {
                    ILinearRing[] rings = new ILinearRing[rnum];
                    interrings.copyInto(rings);
                    Polygon polygon = new Polygon(outring, rings);
                    polygon.recalcEnvelope();
                    polygons.addElement(polygon);
                }

                gi++;
                if (gi < geomLen) {
                    gchd = gchd.getNextSibling();
                } else {
                    gchd = null;
                }
            }

            int pnum = polygons.size();
            MultiPolygon mpoly = new MultiPolygon(pnum, null);
            for (int k = 0; k < pnum; k++) {
                mpoly.setGeometry(k, (Polygon) polygons.get(k));
            }
            mpoly.recalcEnvelope();
            return mpoly;
        }

        return null;
    }

    /**
     * Name of the child element, matched case-insensitively without its prefix, that supplies the
     * id when a feature element has no attributes. While it is null no child matches, so the id
     * stays -1.
     */
    public static String idField;

    /**
     * Adds one feature element as a record to the table for its type in fTabs, creating the table
     * on that type's first feature. Returns false only when the first attribute value has no dot.
     */
    private boolean parseFeature(Node node, Hashtable fTabs) {
        Node nid = null;

        // Only the first attribute is read, whatever its name.
        if (node.getAttributes().getLength() > 0) {
            nid = node.getAttributes().item(0);
        }
        int id = -1;
        String type;
        if (nid == null) {
            String name = node.getNodeName();
            int j = name.indexOf(':');
            if (j != -1) {
                type = name.substring(j + 1, name.length());
            } else {
                type = name;
            }

            // without an id attribute the id is read from the child named idField
            Node ni = node.getFirstChild();
            while (ni != null) {
                name = ni.getNodeName();
                j = name.indexOf(':');
                if (j != -1) {
                    name = name.substring(j + 1, name.length());
                }
                if (name.equalsIgnoreCase(idField)) {
                    // The text of the matching child must be an integer or parseInt throws. With
                    // no matching child the id stays -1.
                    id = Integer.parseInt(ni.getFirstChild().getNodeValue());
                    break;
                }
                ni = ni.getNextSibling();
            }

        } else {
            // The value splits at the first dot into type and id, e.g. "roads.12" gives type
            // "roads" and id 12; text after the dot must parse as an integer.
            String temp = nid.getNodeValue();
            int i = temp.indexOf('.');
            if (i == -1) {
                // readAllGML3 stops on false, so later features are not read.
                return false;
            }

            String sid = temp.substring(i + 1, temp.length());
            type = temp.substring(0, i);
            id = Integer.parseInt(sid);
        }

        int state = 0;
        FeatureTable fTab = (FeatureTable) fTabs.get(type);
        Vector fields = null;
        Vector values = new Vector();

        Vector orderedFields;
        // state 0 builds a new column list from this feature. state 1 aligns this feature with the
        // existing table's columns and changes that table's own name vectors in place.
        if (fTab == null) {
            state = 0;
            fields = new Vector();
            orderedFields = new Vector();
        } else {
            fields = fTab.names;
            orderedFields = fTab.orderedNames;
            state = 1;
        }

        IGeometry geom = null;
        Node ni = node.getFirstChild();
        int geomLen = node.getChildNodes().getLength();
        int i = 0;

        // fIdx is the index of the column expected next. After each processed child it equals
        // values.size(), so padding and insertions keep this record aligned with the columns.
        int fIdx = 0;
        String shapeFname = null;
        while (ni != null) {

            String value = "";
            if (state == 0) {
                String fieldName = ni.getNodeName();
                // Children in the gml namespace prefix, such as gml:boundedBy, are skipped and get
                // no column; they are still counted as processed.
                if (fieldName.length() > 3
                        && ((fieldName.charAt(0) == 'g' || fieldName.charAt(0) == 'G')
                        && (fieldName.charAt(1) == 'm' || fieldName.charAt(1) == 'M')
                        && (fieldName.charAt(2) == 'l' || fieldName.charAt(2) == 'L')
                        && (fieldName.charAt(3) == ':'))) {
                    ni = ni.getNextSibling();
                    continue;
                }

                int j = fieldName.indexOf(':');
                if (j != -1) {
                    fieldName = fieldName.substring(j + 1, fieldName.length());
                }

                // Columns are named by the local name; the first feature of a type fixes their
                // initial order.
                fields.addElement(fieldName);
                orderedFields.addElement(fieldName);

                // A child's first child is tried as geometry first. Plain text gives null there
                // and is stored as the value; an empty child stores "".
                Node g = ni.getFirstChild();
                if (g != null) {
                    IGeometry lg = parseGeometry(g);
                    if (lg != null) {
                        geom = lg;
                        // The column just added is the current one, so it becomes the shape field.
                        // Its own value stays "" because the geometry is held apart from the
                        // values.
                        shapeFname = (String) fields.get(fields.size() - 1);
                        values.addElement("");
                    } else {
                        value = g.getNodeValue();
                        values.addElement(value);
                    }
                } else {
                    values.addElement("");
                }
            } else {

                String fieldName = ni.getNodeName();

                if (fieldName.length() > 3
                        && ((fieldName.charAt(0) == 'g' || fieldName.charAt(0) == 'G')
                        && (fieldName.charAt(1) == 'm' || fieldName.charAt(1) == 'M')
                        && (fieldName.charAt(2) == 'l' || fieldName.charAt(2) == 'L')
                        && (fieldName.charAt(3) == ':'))) {
                    ni = ni.getNextSibling();
                    continue;
                }

                int j = fieldName.indexOf(':');
                if (j != -1) {
                    fieldName = fieldName.substring(j + 1, fieldName.length());
                }

                // Once a table exists, its column order is fixed and fIdx is the column expected
                // next. Example: with columns a, b, c and a feature holding only a and c, reaching
                // c finds b expected, pads one empty value, and the record stores a, "", c.
                // past the last column every field is new
                String f2 = fIdx < fields.size() ? (String) fields.get(fIdx) : "";
                // Matching the expected column is case-insensitive, but the search for it in
                // orderedFields below is an exact equals.
                if (!f2.equalsIgnoreCase(fieldName)) {
                    j = orderedFields.indexOf(fieldName);
                    if (j == -1) {
                        // new field: insert it and give every stored record an empty value
                        fields.insertElementAt(fieldName, fIdx);
                        orderedFields.insertElementAt(fieldName, fIdx);
                        Enumeration e2 = fTab.records.elements();
                        while (e2.hasMoreElements()) {
                            FeatureRecord r = (FeatureRecord) e2.nextElement();
                            r.values.insertElementAt("", fIdx);
                        }
                    } else {
                        // The field exists further on, so skipped columns get empty values until
                        // fIdx reaches it. Example: expected index 1, found at 3, adds two ""
                        // values.
                        while (fIdx < j) {
                            values.addElement("");
                            fIdx++;
                        }
                    }
                }
                // Moves past the column this child fills; the value appended next lands at index
                // fIdx - 1.
                fIdx++;

                Node g = ni.getFirstChild();
                if (g != null) {
                    IGeometry lg = parseGeometry(g);
                    if (lg != null) {
                        geom = lg;
                        shapeFname = (String) fields.get(fields.size() - 1);
                        values.addElement("");
                    } else {
                        value = g.getNodeValue();
                        values.addElement(value);
                    }
                } else {
                    values.addElement(value);
                }
            }

            i++;
            if (i < geomLen) {
                ni = ni.getNextSibling();
            } else {
                ni = null;
            }
        }

        FeatureRecord rec;
        if (state == 0) {
            // Geometry type comes from the last geometry found in the first feature of the type,
            // or 0 when it had none.
            fTab = new FeatureTable(this, fields, geom != null ? (int) geom.getGeometryType() : 0, shapeFname, orderedFields);
            fTabs.put(type, fTab);
            rec = new FeatureRecord(this, id, values, geom);
            fTab.records.addElement(rec);
        } else {
            rec = new FeatureRecord(this, id, values, geom);
            fTab.records.addElement(rec);
        }
        return true;
    }

    /**
     * Reads space-separated numbers as coordinate pairs. A trailing odd number is dropped by the
     * integer division. Consecutive spaces give empty tokens, and Float.parseFloat throws
     * NumberFormatException on them.
     */
    private static IPoint[] parseCoordinates(String temp) {
        String[] lg = temp.split(" ");
        float x, y;
        int numPoint = lg.length / 2;
        IPoint[] points = new IPoint[numPoint];
        for (int j = 0; j < numPoint; j++) {
            x = Float.parseFloat(lg[2 * j]);
            y = Float.parseFloat(lg[2 * j + 1]);

            // the larger value of each pair becomes x
            if (x > y) {
                // Example: "31.2 121.5" gives x = 121.5 and y = 31.2, and so does "121.5 31.2".
                points[j] = new Point(x, y);
            } else {
                points[j] = new Point(y, x);
            }

            // Clears each used token once its pair has been converted.
            lg[2 * j] = null;
            lg[2 * j + 1] = null;
        }

        return points;
    }

    /**
     * Returns the number of features read, or 0 when the bytes do not parse or the root has no
     * featureMember or featureMembers child. Exceptions thrown while reading features are not
     * caught here.
     */
    public int readAllGML3() {
        Document doc;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // Turns off external entities and external DTD loading. A parser that rejects one
                // of these throws, and the remaining settings are skipped while parsing goes
                // ahead.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (ParserConfigurationException e) {
                // not every parser supports these features; parse without them
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Failures in decoding or parsing both fall into the catch below and return 0.
            String xml = new String(data, offset, length, "UTF-8");
            doc = builder.parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            return 0;
        }

        Element wfs = doc.getDocumentElement();
        if (wfs == null) {
            return 0;
        }

        DynamicFeatureClass fclass = null;
        FeatureTable fTab = null;


        Hashtable fTabs = new Hashtable();

        boolean isFeature = false;
        int cnt = 0;
        Node nodeN = wfs.getFirstChild();
        int numChd = wfs.getChildNodes().getLength();
        int i = 0;

        while (nodeN != null) {
            String name = nodeN.getNodeName();
            // featureMembers is tested first because featureMember is a substring of it and would
            // also match. Its every child is parsed as a feature, while a featureMember holds one
            // feature as its first child.
            if (!(name.indexOf("featureMembers") == -1)) {
                Node fn = nodeN.getFirstChild();
                int fenumChd = nodeN.getChildNodes().getLength();
                int j = 0;
                while (fn != null) {
                    // Stops with the count so far and skips building feature classes, so fClasses
                    // is not updated for this call.
                    if (!parseFeature(fn, fTabs)) {
                        return cnt;
                    }
                    cnt++;

                    j++;
                    if (j < fenumChd) {
                        fn = fn.getNextSibling();
                    } else {
                        fn = null;
                    }
                }
                isFeature = true;
            } else if (!(name.indexOf("featureMember") == -1)) {
                Node fn = nodeN.getFirstChild();
                if (!parseFeature(fn, fTabs)) {
                    return cnt;
                }
                cnt++;
                isFeature = true;
            }


            i++;
            if (i < numChd) {
                nodeN = nodeN.getNextSibling();
            } else {
                nodeN = null;
            }
        }

        // A root with no member elements returns 0 even if parsing succeeded.
        if (!isFeature) {
            return 0;
        }

        Set keys = fTabs.keySet();
        Iterator keyIt = keys.iterator();
        while (keyIt.hasNext()) {
            String key = (String) keyIt.next();
            fTab = (FeatureTable) fTabs.get(key);

            Vector fields = fTab.names;
            String[] directFields = new String[fields.size()];
            fields.copyInto(directFields);
            // Columns of the feature class follow the table's name order, including columns added
            // by later features.
            fclass = new DynamicFeatureClass(directFields, fTab.geometryType);
            fclass.setShapeFieldName(fTab.shapeFieldName);

            Enumeration en = fTab.records.elements();
            while (en.hasMoreElements()) {
                FeatureRecord fr = (FeatureRecord) en.nextElement();
                Vector values = fr.values;
                // Each record becomes a Feature with its parsed id, -1 if none was found, and its
                // geometry. Its values are copied into an array in column order.
                Feature feat = new Feature(fr.geometry, null, fr.id, 0, 0);
                String[] dirValues = new String[values.size()];
                values.copyInto(dirValues);
                feat.setValues(dirValues);
                fclass.addFeature(feat);
            }

            // A type already in fClasses from an earlier call is replaced.
            fClasses.put(key, fclass);
        }

        return cnt;
    }
}
