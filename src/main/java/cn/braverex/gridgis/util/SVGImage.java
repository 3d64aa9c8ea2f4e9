/*
 * Turns SVG markup into Android drawing in two stages. parse walks the XML with a pull parser and
 * builds a flat list of SVGObjects, and the constructor records that list once into a Picture,
 * which getBitmap rasterises on its first call and then keeps. During parsing, a stack of style
 * maps follows the element nesting: each start tag pushes a copy of its parent's map with its own
 * values added, and each end tag pops it. shape builds one primitive per element, add splits it
 * into fill and stroke objects, and the view array carries the svg element's sizes back to the
 * constructor.
 */
package cn.braverex.gridgis.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * An SVG picture drawn scaled by rateX, rateY and then turned by angle degrees (clockwise on the
 * screen) about its centre. Its size is the bounding box of the scaled, turned picture. Fills and
 * strokes whose RGB equals the original colour's are drawn in the replace colour's RGB, keeping
 * their own alpha.
 * <p>
 * Read are svg (width, height, viewBox), g, line, circle, ellipse, rect, path, polyline, polygon
 * and text, with fill, stroke, stroke-width, stroke-linecap, stroke-linejoin, stroke-dasharray and
 * font-size as attributes or in style, inherited from the parents. Transforms are not read.
 */
public class SVGImage {

	/**
	 * These names are read from plain attributes, and the style attribute is read after them, so
	 * where both give a value the style attribute wins.
	 */
	private static final String[] STYLES = { "fill", "stroke", "stroke-width", "stroke-linecap",
			"stroke-linejoin", "stroke-dasharray", "font-size" };

	/** The file the picture was read from, null when it came from a stream. */
	public String fileName;

	private final float rateX, rateY, angle;
	private final int originalColor, replaceColor;
	private final float width, height;
	/**
	 * The constructor records it in full and it never changes afterwards; getPicture hands out
	 * this same instance.
	 */
	private final Picture picture = new Picture();
	private Bitmap bitmap;

	public SVGImage(InputStream input, float rateX, float rateY, float degree, int originalColor, int replaceColor) {
		this.rateX = rateX;
		this.rateY = rateY;
		this.angle = degree;
		this.originalColor = originalColor;
		this.replaceColor = replaceColor;
		// width, height, viewBox x, y, width, height, and 1 when preserveAspectRatio is none
		float[] view = new float[7];
		ArrayList<SVGObject> objects = parse(input, originalColor, replaceColor, view);
		// This is the size after scaling but before turning; abs stops a negative rate, which
		// mirrors the picture, from giving a negative size.
		float w = Math.abs(view[0] * rateX), h = Math.abs(view[1] * rateY);
		double a = Math.toRadians(degree);
		float cos = (float) Math.abs(Math.cos(a)), sin = (float) Math.abs(Math.sin(a));
		// Takes the bounding box of the turned rectangle. For w = 100 and h = 50 at 90 degrees,
		// cos 0 and sin 1 give 50 by 100; at 45 degrees both sides are about 106.07.
		width = w * cos + h * sin;
		height = w * sin + h * cos;
		Canvas canvas = picture.beginRecording((int) Math.ceil(width), (int) Math.ceil(height));
		// With no objects, because parse failed, or no positive viewBox size, the picture is still
		// recorded at the computed size but left empty.
		if (objects != null && view[4] > 0 && view[5] > 0) {
			// Read from bottom to top, these steps map a point from viewBox units. They shift by
			// the viewBox origin, scale to the svg width and height, and centre on the origin.
			// Then they apply the rates, turn, and move to the middle of the bounding box.
			canvas.translate(width / 2, height / 2);
			canvas.rotate(degree);
			canvas.scale(rateX, rateY);
			canvas.translate(-view[0] / 2, -view[1] / 2);
			float sx = view[0] / view[4], sy = view[1] / view[5];
			if (view[6] == 0) {
				// preserveAspectRatio xMidYMid meet
				sx = sy = Math.min(sx, sy);
				// The meet mode keeps the whole viewBox visible and centred. For example, width
				// 100, height 50 and viewBox 0 0 10 10 give sx = 10 and sy = 5, so both become 5
				// and the content is 50 by 50, shifted 25 to the right.
				canvas.translate((view[0] - view[4] * sx) / 2, (view[1] - view[5] * sy) / 2);
			}
			canvas.scale(sx, sy);
			canvas.translate(-view[2], -view[3]);
			// One paint serves every object; SVGObject.render resets all of its settings on each
			// call, so nothing carries over between objects.
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			for (SVGObject o : objects)
				o.render(canvas, paint);
		}
		picture.endRecording();
	}

	public SVGImage(String filename, float rateX, float rateY, float degree, int originalColor, int replaceColor) {
		this(open(filename), rateX, rateY, degree, originalColor, replaceColor);
		fileName = filename;
	}

	private static InputStream open(String filename) {
		try {
			return new ByteArrayInputStream(Files.readAllBytes(Paths.get(filename)));
		} catch (IOException e) {
			e.printStackTrace();
			// An unreadable file becomes an empty stream, and the view then stays all zero, so the
			// image comes out empty with size 0 instead of throwing.
			return new ByteArrayInputStream(new byte[0]);
		}
	}

	/** The primitives of the file in its own units, or null when it cannot be read. */
	public static SVGObject[] getSVGObjects(InputStream input, int originalColor, int replaceColor) {
		// The view array is filled and then thrown away, so no viewport scaling, rate or turn is
		// applied to these objects.
		ArrayList<SVGObject> objects = parse(input, originalColor, replaceColor, new float[7]);
		return objects == null ? null : objects.toArray(new SVGObject[0]);
	}

	public Picture getPicture() {
		return picture;
	}

	/** The picture drawn into a bitmap of its size (at least 1 x 1). */
	public Bitmap getBitmap() {
		if (bitmap == null) {
			// Bitmap.createBitmap rejects a zero size, so an empty picture gets a 1 by 1 bitmap;
			// the picture sizes are the rounded-up recording sizes.
			bitmap = Bitmap.createBitmap(Math.max(1, picture.getWidth()), Math.max(1, picture.getHeight()),
					Bitmap.Config.ARGB_8888);
			new Canvas(bitmap).drawPicture(picture);
		}
		return bitmap;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	public float getRateX() {
		return rateX;
	}

	public float getRateY() {
		return rateY;
	}

	public float getAngle() {
		return angle;
	}

	public int getOriginalColor() {
		return originalColor;
	}

	public int getReplaceColor() {
		return replaceColor;
	}

	private static ArrayList<SVGObject> parse(InputStream input, int originalColor, int replaceColor, float[] view) {
		ArrayList<SVGObject> objects = new ArrayList<SVGObject>();
		ArrayDeque<HashMap<String, String>> styles = new ArrayDeque<HashMap<String, String>>();
		// The root map is empty, so the outermost element inherits nothing and the defaults in add
		// apply.
		styles.push(new HashMap<String, String>());
		SVGText text = null;
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(input, null);
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.END_TAG) {
					// Every start tag pushed exactly one map, whatever the element, so popping on
					// every end tag keeps the stack in step with the nesting.
					styles.pop();
					if (text != null && parser.getName().equals("text")) {
						text.text = text.text.trim();
						text = null;
					}
					continue;
				}
				// While a text element is open, all character data inside it is appended, nested
				// tspan content included; only the closing text tag ends collection.
				if (event == XmlPullParser.TEXT && text != null)
					text.text += parser.getText();
				if (event != XmlPullParser.START_TAG)
					continue;
				HashMap<String, String> style = new HashMap<String, String>(styles.peek());
				for (String name : STYLES)
					if (parser.getAttributeValue(null, name) != null)
						style.put(name, parser.getAttributeValue(null, name));
				String css = parser.getAttributeValue(null, "style");
				// A style of fill:red; stroke:none sets fill to red and stroke to none, and items
				// without a colon, or with nothing before it, are skipped.
				if (css != null)
					for (String item : css.split(";")) {
						int colon = item.indexOf(':');
						if (colon > 0)
							style.put(item.substring(0, colon).trim(), item.substring(colon + 1).trim());
					}
				// A map is pushed for every start tag, known element or not, so its children
				// inherit it and the matching end tag can pop it.
				styles.push(style);
				SVGObject o = shape(parser, style, view);
				if (o instanceof SVGText)
					text = (SVGText) o;
				if (o != null)
					add(objects, o, style, originalColor, replaceColor);
			}
		} catch (Exception e) {
			// Any error, such as a malformed number in a viewBox or point list, throws away
			// everything parsed so far.
			e.printStackTrace();
			return null;
		}
		return objects;
	}

	/** The shape of the element the parser is on, or null; svg fills in the view. */
	private static SVGObject shape(XmlPullParser p, HashMap<String, String> style, float[] view) {
		switch (p.getName()) {
		case "svg":
			// Only the first svg element that yields a positive viewBox width sets the view; svg
			// elements after it change nothing.
			if (view[4] > 0)
				return null;
			Numbers box = new Numbers(p.getAttributeValue(null, "viewBox"));
			// A viewBox with fewer than four numbers throws from next and makes the whole parse
			// fail.
			if (box.more())
				for (int i = 2; i < 6; i++)
					view[i] = box.next();
			// A missing or percentage width or height falls back to the viewBox size; without a
			// viewBox, the size then becomes the viewBox below.
			view[0] = length(p, "width", view[4]);
			view[1] = length(p, "height", view[5]);
			if (view[4] <= 0 || view[5] <= 0) {
				view[4] = view[0];
				view[5] = view[1];
			}
			// Any other preserveAspectRatio value, or none at all, is treated as centred meet.
			view[6] = "none".equals(p.getAttributeValue(null, "preserveAspectRatio")) ? 1 : 0;
			return null;
		case "line":
			SVGLine line = new SVGLine();
			line.x1 = length(p, "x1", 0);
			line.y1 = length(p, "y1", 0);
			line.x2 = length(p, "x2", 0);
			line.y2 = length(p, "y2", 0);
			return line;
		case "circle":
			SVGCircle circle = new SVGCircle();
			circle.x = length(p, "cx", 0);
			circle.y = length(p, "cy", 0);
			circle.r = length(p, "r", 0);
			return circle;
		case "ellipse":
			SVGEllipse ellipse = new SVGEllipse();
			ellipse.x = length(p, "cx", 0);
			ellipse.y = length(p, "cy", 0);
			ellipse.rx = length(p, "rx", 0);
			ellipse.ry = length(p, "ry", 0);
			return ellipse;
		case "rect":
			SVGRect rect = new SVGRect();
			rect.x = length(p, "x", 0);
			rect.y = length(p, "y", 0);
			rect.width = length(p, "width", 0);
			rect.height = length(p, "height", 0);
			// rx and ry fill in for each other: rx 3 alone gives 3 and 3, ry 4 alone gives 4 and
			// 4, and neither gives square corners of 0 and 0.
			rect.rx = length(p, "rx", -1);
			rect.ry = length(p, "ry", rect.rx);
			if (rect.rx < 0)
				rect.rx = rect.ry < 0 ? 0 : rect.ry;
			if (rect.ry < 0)
				rect.ry = rect.rx;
			return rect;
		case "path":
			return path(p.getAttributeValue(null, "d"));
		case "polyline":
		case "polygon":
			SVGPath path = new SVGPath();
			Numbers points = new Numbers(p.getAttributeValue(null, "points"));
			// The first pair becomes a move and the rest become lines; an odd count of numbers
			// makes the second next throw and the whole parse fail.
			while (points.more())
				path.points.add(point(path.points.isEmpty() ? 'M' : 'L', points.next(), points.next()));
			if (p.getName().equals("polygon"))
				path.points.add(point('Z', 0, 0));
			return path;
		case "text":
			SVGText text = new SVGText();
			text.x = length(p, "x", 0);
			text.y = length(p, "y", 0);
			// font-size comes from the inherited map, so a size set on a parent g applies; without
			// one, SVGText's own default stays.
			text.size = length(style.get("font-size"), text.size);
			return text;
		default:
			return null;
		}
	}

	private static SVGControlPoint point(char type, float x, float y) {
		SVGControlPoint point = new SVGControlPoint();
		point.type = type;
		point.x = x;
		point.y = y;
		return point;
	}

	/** Path data; reading stops at the first error, keeping the commands before it. */
	private static SVGPath path(String d) {
		SVGPath path = new SVGPath();
		Numbers n = new Numbers(d);
		char command = 0;
		try {
			while (n.more()) {
				// A letter starts a new command, and bare numbers repeat the last command. Before
				// any command, or after Z, bare numbers end the reading instead.
				if (Character.isLetter(n.peek()))
					command = n.letter();
				else if (command == 0 || command == 'Z' || command == 'z')
					break;
				SVGControlPoint point = new SVGControlPoint();
				point.type = command;
				switch (Character.toUpperCase(command)) {
				case 'H':
					point.x = n.next();
					break;
				case 'V':
					point.y = n.next();
					break;
				// C reads its first control point and then falls through to the reads of S; Q
				// falls through in the same way to the end point of M, L and T.
				case 'C':
					point.x1 = n.next();
					point.y1 = n.next();
				case 'S':
					point.x2 = n.next();
					point.y2 = n.next();
					point.x = n.next();
					point.y = n.next();
					break;
				case 'Q':
					point.x1 = n.next();
					point.y1 = n.next();
				case 'M':
				case 'L':
				case 'T':
					point.x = n.next();
					point.y = n.next();
					break;
				case 'A':
					point.x1 = n.next();
					point.y1 = n.next();
					point.x2 = n.next();
					point.i1 = n.flag();
					point.i2 = n.flag();
					point.x = n.next();
					point.y = n.next();
					break;
				case 'Z':
					break;
				default:
					// An unknown command letter ends the reading and keeps the commands that came
					// before it.
					return path;
				}
				// For M0 0 10 0 10 10Z this gives M 0,0, L 10,0, L 10,10 and then Z, because the
				// letter shift below turns the repeated M into L.
				path.points.add(point);
				// Pairs after a move are lines.
				if (command == 'M' || command == 'm')
					command += 'L' - 'M';
			}
		} catch (RuntimeException e) {
			// a number is missing or broken
		}
		// A command whose numbers ran out is left out of the result, because next threw before the
		// point was added.
		return path;
	}

	/** Gives the shape its fill and then its stroke, each as an object of its own. */
	private static void add(ArrayList<SVGObject> objects, SVGObject o, HashMap<String, String> style, int originalColor, int replaceColor) {
		// As in SVG, fill defaults to black when no element up the chain sets it, and stroke
		// defaults to none.
		int fill = color(style.containsKey("fill") ? style.get("fill") : "black", originalColor, replaceColor);
		int stroke = color(style.get("stroke"), originalColor, replaceColor);
		o.strokeWidth = length(style.get("stroke-width"), 1);
		String cap = style.get("stroke-linecap"), join = style.get("stroke-linejoin");
		// Only round and square caps and round and bevel joins are recognised; any other value
		// keeps the butt and miter defaults from SVGObject.
		if ("round".equals(cap) || "square".equals(cap))
			o.strokeCap = Paint.Cap.valueOf(cap.toUpperCase());
		if ("round".equals(join) || "bevel".equals(join))
			o.strokeJoin = Paint.Join.valueOf(join.toUpperCase());
		// A value of none reads an empty number and throws at once, leaving no dashes; a list that
		// breaks part-way keeps the numbers before the break.
		Numbers dashes = new Numbers(style.get("stroke-dasharray"));
		Vector<Float> dash = new Vector<Float>();
		try {
			while (dashes.more())
				dash.add(dashes.next());
		} catch (NumberFormatException e) {
			// none
		}
		if (!dash.isEmpty()) {
			// An odd list is repeated to make it even.
			int count = dash.size() % 2 == 0 ? dash.size() : dash.size() * 2;
			// For 5,3,2 the intervals become 5, 3, 2, 5, 3, 2.
			o.dash = new float[count];
			for (int i = 0; i < count; i++)
				o.dash[i] = dash.get(i % dash.size());
		}
		// Lines are never filled and text is never stroked, so a line whose stroke is none adds
		// nothing.
		boolean filled = fill != 0 && !(o instanceof SVGLine);
		if (filled) {
			o.paintType = 0;
			o.color = fill;
			objects.add(o);
		}
		if (stroke != 0 && !(o instanceof SVGText)) {
			// When a shape has both paints, the stroke is a shallow copy added after the fill, so
			// it draws on top; the two share the dash array.
			SVGObject s = filled ? o.copy() : o;
			s.paintType = 1;
			s.color = stroke;
			objects.add(s);
		}
	}

	/** An SVG colour with originalColor replaced by replaceColor; none or an unknown colour gives 0. */
	private static int color(String value, int originalColor, int replaceColor) {
		if (value == null || value.equals("none"))
			return 0;
		int c;
		try {
			// A three-digit hex colour is widened, so #f80 becomes #ff8800.
			if (value.length() == 4 && value.charAt(0) == '#') {
				char[] s = value.toCharArray();
				value = new String(new char[] { '#', s[1], s[1], s[2], s[2], s[3], s[3] });
			}
			// SVG's green is half as bright as Android's.
			c = value.equalsIgnoreCase("green") ? 0xFF008000 : Color.parseColor(value);
		} catch (IllegalArgumentException e) {
			return 0;
		}
		// Only the RGB is compared and the parsed alpha is kept: with red as the original,
		// #80ff0000 becomes the replacement colour's RGB at alpha 0x80.
		if ((c & 0xFFFFFF) == (originalColor & 0xFFFFFF))
			c = (c & 0xFF000000) | (replaceColor & 0xFFFFFF);
		// A result of 0 is also the none value, so fully transparent black reads as no paint in
		// add.
		return c;
	}

	private static float length(XmlPullParser p, String name, float otherwise) {
		return length(p.getAttributeValue(null, name), otherwise);
	}

	/** A number with or without a unit; a percentage or a missing value gives otherwise. */
	private static float length(String value, float otherwise) {
		// Units are dropped, so 12px gives 12 because next stops at the p; abc gives otherwise,
		// because the empty number fails to parse.
		if (value == null || value.endsWith("%"))
			return otherwise;
		try {
			return new Numbers(value).next();
		} catch (RuntimeException e) {
			return otherwise;
		}
	}

	/** Reads numbers, flags and command letters from an attribute. */
	private static final class Numbers {

		private final String s;
		private int i;

		Numbers(String s) {
			this.s = s == null ? "" : s;
		}

		/** Skips spaces and commas; true while anything is left. */
		boolean more() {
			// Any character at or below a space counts as a separator, tabs and newlines included,
			// along with commas.
			while (i < s.length() && (s.charAt(i) <= ' ' || s.charAt(i) == ','))
				i++;
			return i < s.length();
		}

		/**
		 * Only valid after more has returned true; otherwise charAt throws.
		 */
		char peek() {
			return s.charAt(i);
		}

		char letter() {
			return s.charAt(i++);
		}

		int flag() {
			more();
			// A flag is a single digit, so compact arc flags such as 11 read as 1 and 1.
			return s.charAt(i++) - '0';
		}

		float next() {
			more();
			int start = i;
			// A sign is accepted only at the start, so -5-3 reads as -5 and then -3; a second
			// point ends the number, so 1.5.5 reads as 1.5 and then .5.
			if (i < s.length() && (s.charAt(i) == '-' || s.charAt(i) == '+'))
				i++;
			boolean point = false;
			for (; i < s.length(); i++) {
				char c = s.charAt(i);
				// An e counts as an exponent only after at least one character and before a digit
				// or sign, so 1e-3 reads as one number; a point after the exponent ends the
				// number.
				if (c == '.' && !point)
					point = true;
				else if ((c == 'e' || c == 'E') && i + 1 < s.length() && i > start
						&& (Character.isDigit(s.charAt(i + 1)) || s.charAt(i + 1) == '-' || s.charAt(i + 1) == '+')) {
					i++;
					point = true;
				} else if (!Character.isDigit(c))
					break;
			}
			// When nothing readable is found, the substring is empty and Float.parseFloat throws a
			// NumberFormatException, which callers use to stop.
			return Float.parseFloat(s.substring(start, i));
		}
	}
}
