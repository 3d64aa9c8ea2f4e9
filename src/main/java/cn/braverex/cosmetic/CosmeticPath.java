/*
 * Holds an SVG-style list of path segments for one shape, keeps a bounding envelope of their end
 * points, and turns the list into an Android Path. Segments come in through addPoint, which
 * rewrites relative commands to absolute ones and widens the envelope, or through fromBinary,
 * which restores them exactly as stored, in the field order toBinary writes, without touching the
 * envelope. makePath walks the list with its own pen state and handles relative and absolute
 * commands alike, so it serves both sources; getPath returns its result. move, movePoint and
 * hitTest edit or probe stored end points in place. Before a fresh series of addPoint calls, call
 * both clear and beginAddPoint, since each resets only part of the state.
 */
package cn.braverex.cosmetic;

import android.graphics.Path;

import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.util.Converter;
import cn.braverex.gridgis.util.SVGPath;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

public class CosmeticPath {

	/**
	 * Segment objects in drawing order; fromBinary replaces the whole Vector, the other methods
	 * change it or its elements in place.
	 */
	private Vector points;
	
	/**
	 * Pen position used only by addPoint to turn relative segments into absolute ones; makePath
	 * keeps its own copy.
	 */
	private float currentX = 0;
	private float currentY = 0;
	/**
	 * Set when addPoint stores a C or S segment; only beginAddPoint clears it.
	 */
	private boolean hasCurves = false;
	/**
	 * Start of the current subpath, so that a 'Z' in addPoint can return the pen there.
	 */
	private float startX = 0;
	private float startY = 0;
	
	/**
	 * Bounding box of segment end points; null until the first segment is added, after clear, or
	 * after setEnvelope(null).
	 */
	private Envelope	envelope;

	/**
	 * Null until makePath has run, and not rebuilt automatically when segments change.
	 */
	private Path path;

	public Path getPath() {
		return path;
	}
	

	public CosmeticPath() {
		points = new Vector();
	}

	
	/**
	 * Stores the segment and, for 'm', 'l', 'c', 's' and 'a', rewrites it in place to absolute
	 * coordinates with an upper-case command. The caller's object is changed. For example, with
	 * the pen at (10,5), 'l' (3,2) is stored as 'L' (13,7).
	 */
	public void addPoint(PathSegment point){
		float endX = 0;
		float endY = 0;
		switch(point.command) {
		case 'M':
		case 'm': {
			MoveSegment ms = (MoveSegment) point;
			// A relative move is taken from the pen and also starts a new subpath; with the pen at
			// (10,5), 'm' (2,3) is stored as 'M' (12,8), and (12,8) becomes the point 'Z' returns
			// to.
			if (point.command == 'm') {
				currentX += ms.x;
				currentY += ms.y;
				startX = currentX;
				startY = currentY;
				
				point.command = 'M';
				ms.x = currentX;
				ms.y = currentY;
			} else {
				currentX = ms.x;
				currentY = ms.y;
				
				startX = ms.x;
				startY = ms.y;
			}

			// The first segment creates a zero-size envelope at its point; each later one only
			// stretches the sides it lies outside.
			if(envelope==null){
				envelope = new Envelope(ms.x,ms.x,ms.y,ms.y);
			} else {
				if(ms.x<envelope.getXMin()){
					envelope.setXMin(ms.x);
				}
				if(ms.x>envelope.getXMax()){
					envelope.setXMax(ms.x);
				}
				if(ms.y<envelope.getYMin()){
					envelope.setYMin(ms.y);
				}
				if(ms.y>envelope.getYMax()){
					envelope.setYMax(ms.y);
				}
			}
		}
		break;
		case 'C':
		case 'c': {
			hasCurves = true;
			CubicCurveSegment ccs = (CubicCurveSegment) point;
			// All three points of a relative curve are offsets from the segment's start, so each
			// is shifted by the same pen: from (10,10), 'c' (1,0, 2,0, 3,3) becomes 'C' (11,10,
			// 12,10, 13,13).
			if (point.command == 'c') {
				ccs.x1 += currentX;
				ccs.x2 += currentX;
				ccs.x += currentX;
				ccs.y1 += currentY;
				ccs.y2 += currentY;
				ccs.y += currentY;
				point.command = 'C';
			}
			endX = ccs.x;
			endY = ccs.y;
			
			// Only the end point moves the pen and widens the envelope; the control points are not
			// added to it.
			currentX = endX;
			currentY = endY;
			
			if(envelope==null){
				envelope = new Envelope(ccs.x,ccs.x,ccs.y,ccs.y);
			} else {
				if(ccs.x<envelope.getXMin()){
					envelope.setXMin(ccs.x);
				}
				if(ccs.x>envelope.getXMax()){
					envelope.setXMax(ccs.x);
				}
				if(ccs.y<envelope.getYMin()){
					envelope.setYMin(ccs.y);
				}
				if(ccs.y>envelope.getYMax()){
					envelope.setYMax(ccs.y);
				}
			}
		}
		break;
		case 'S':
		case 's':{
			hasCurves = true;
			SmoothCubicCurveSegment sccs = (SmoothCubicCurveSegment) point;
			// Only the second control point and the end are stored; the first control point is
			// derived later in makePath by reflection, so nothing else needs shifting here.
			if (point.command == 's') {
				sccs.x2 += currentX;
				sccs.x += currentX;
				sccs.y2 += currentY;
				sccs.y += currentY;
				point.command = 'S';
			}
			endX = sccs.x;
			endY = sccs.y;
			currentX = endX;
			currentY = endY;
			
			if(envelope==null){
				envelope = new Envelope(sccs.x,sccs.x,sccs.y,sccs.y);				
			} else {
				if(sccs.x<envelope.getXMin()){
					envelope.setXMin(sccs.x);
				}
				if(sccs.x>envelope.getXMax()){
					envelope.setXMax(sccs.x);
				}
				if(sccs.y<envelope.getYMin()){
					envelope.setYMin(sccs.y);
				}
				if(sccs.y>envelope.getYMax()){
					envelope.setYMax(sccs.y);
				}
			}
		}
		break;
		case 'A':
		case 'a':{
			ArcSegment ars = (ArcSegment) point;
			// Only the arc's end point is relative; radii, rotation and flags are kept as given,
			// and the envelope takes the end point only.
			if (point.command == 'a') {
				ars.x += currentX;
				ars.y += currentY;
				point.command = 'A';
			}
			endX = ars.x;
			endY = ars.y;
			currentX = endX;
			currentY = endY;			
			
			if(envelope==null){
				envelope = new Envelope(ars.x,ars.x,ars.y,ars.y);
			} else {
				if(ars.x<envelope.getXMin()){
					envelope.setXMin(ars.x);
				}
				if(ars.x>envelope.getXMax()){
					envelope.setXMax(ars.x);
				}
				if(ars.y<envelope.getYMin()){
					envelope.setYMin(ars.y);
				}
				if(ars.y>envelope.getYMax()){
					envelope.setYMax(ars.y);
				}
			}

		}
			break;
		case 'Z':
		case 'z':{
			// Closing returns the pen to the subpath start; the segment is stored unchanged and
			// the envelope is untouched.
			endX = startX;
			endY = startY;
			currentX = endX;
			currentY = endY;
		}
		break;
		case 'L':
		case 'l':{
			LineSegment ls = (LineSegment) point;
			// With the pen at (10,5), 'l' (3,2) moves the pen to (13,7) and is stored as 'L'
			// (13,7).
			if (point.command == 'l') {
				currentX += ls.x;
				currentY += ls.y;
				
				ls.command = 'L';
				ls.x = currentX;
				ls.y = currentY;
			} else {
				currentX = ls.x;
				currentY = ls.y;
			}
			
			if(envelope==null){
				envelope = new Envelope(ls.x,ls.x,ls.y,ls.y);
			} else {
				if(ls.x<envelope.getXMin()){
					envelope.setXMin(ls.x);
				}
				if(ls.x>envelope.getXMax()){
					envelope.setXMax(ls.x);
				}
				if(ls.y<envelope.getYMin()){
					envelope.setYMin(ls.y);
				}
				if(ls.y>envelope.getYMax()){
					envelope.setYMax(ls.y);
				}
			}
			
		}
		break;
		case 'H':
		case 'h':{
			AxisLineSegment als = (AxisLineSegment) point;
			// Horizontal and vertical lines are not stored as such: with the pen at (10,5), 'h' 4
			// sets the pen to (14,5) and a new 'L' (14,5) is added through the recursive call.
			if (point.command == 'h') {
				currentX += als.value;
			} else {
				currentX = als.value;
			}
			addPoint(new LineSegment('L', currentX, currentY));
			
			// Returning here stops the axis segment itself from also being appended, since the
			// recursive call already stored the 'L'.
			return;
		}
		case 'V':
		case 'v':{
			AxisLineSegment als = (AxisLineSegment) point;
			if (point.command == 'v') {
				currentY += als.value;
			} else {
				currentY = als.value;
			}
			addPoint(new LineSegment('L', currentX, currentY));
			
			return;
		}
		// Other commands are stored as given, without moving the pen or touching the envelope.
		default:
			break;
		}
		// The caller's object is stored, not a copy, so later edits by move or movePoint also show
		// through any reference the caller kept.
		points.addElement(point);
	}
	
	
	/**
	 * Resets only the pen state; the stored segments and the envelope stay as they are.
	 */
	public void beginAddPoint() {
			currentX = 0;
			currentY = 0;
			hasCurves = false;
			startX = 0;
			startY = 0;
	}
	
	/**
	 * Empties the segments and the envelope but leaves the pen state and the last built Path.
	 */
	public void clear(){
		points.clear();
		envelope = null;
	}
	
	/**
	 * Layout: a 4-byte little-endian count, then per segment one command byte and its fields as
	 * 4-byte little-endian values: C 6 floats, S 4, H and V 1, M and L 2, Z none, A 5 floats and 2
	 * ints. Returns the bytes consumed; one 'L' segment takes 4 + 1 + 8 = 13.
	 */
	public int fromBinary(byte[] position,int offset){
		int o = offset;
		int count = Converter.bytesToIntLittleEndian(position, o);
		o += 4;
		// With a count of zero or less the current segments are kept, and only the 4 count bytes
		// are consumed.
		if(count>0){
			// Segments are kept as stored, relative ones included; the envelope and the pen are
			// not rebuilt.
			points = new Vector(count);
			for(int i=0;i<count;i++){
				// Each command takes one byte, cast straight to a char.
				char cmd = (char) position[o++];
				switch(cmd){
				case 'C':
				case 'c':
					float x1 = Converter.bytesToFloatLittleEndian(position, o);
					o+=4;
					float y1 = Converter.bytesToFloatLittleEndian(position, o);
					o+=4;
					float x2 = Converter.bytesToFloatLittleEndian(position, o);
					o+=4;
					float y2 = Converter.bytesToFloatLittleEndian(position, o);
					o+=4;
					float x = Converter.bytesToFloatLittleEndian(position, o);
					o+=4;
					float y = Converter.bytesToFloatLittleEndian(position, o);
					o+=4;
					points.addElement(new CubicCurveSegment(cmd, x1, y1, x2, y2, x, y));
					break;
				case 'S':
				case 's':
					x2 = Converter.bytesToFloatLittleEndian(position, o);
					o+=4;
					y2 = Converter.bytesToFloatLittleEndian(position, o);
					o+=4;
					x = Converter.bytesToFloatLittleEndian(position, o);
					o+=4;
					y = Converter.bytesToFloatLittleEndian(position, o);
					o+=4;
					points.addElement(new SmoothCubicCurveSegment(cmd, x2, y2, x, y));
					break;
				case 'H':
				case 'h':
					float value = Converter.bytesToFloatLittleEndian(position, o);
					o+=4;
					points.addElement(new AxisLineSegment(cmd, value));
					break;
				case 'V':
				case 'v':
					value = Converter.bytesToFloatLittleEndian(position, o);
					o+=4;
					points.addElement(new AxisLineSegment(cmd, value));
					break;
				case 'M':
				case 'm':
					x = Converter.bytesToFloatLittleEndian(position, o);
					o+=4;
					y = Converter.bytesToFloatLittleEndian(position, o);
					o+=4;
					points.addElement(new MoveSegment(cmd, x, y));
					break;
				case 'L':
				case 'l':
					x = Converter.bytesToFloatLittleEndian(position, o);
					o+=4;
					y = Converter.bytesToFloatLittleEndian(position, o);
					o+=4;
					points.addElement(new LineSegment(cmd, x, y));
					break;
				case 'Z':
				case 'z':
					points.addElement(new ClosePathSegment());
					break;
				case 'A':
				case 'a':
					x = Converter.bytesToFloatLittleEndian(position, o);
					o+=4;
					y = Converter.bytesToFloatLittleEndian(position, o);
					o+=4;
					float rx = Converter.bytesToFloatLittleEndian(position, o);
					o+=4;
					float ry = Converter.bytesToFloatLittleEndian(position, o);
					o+=4;
					float rotation = Converter.bytesToFloatLittleEndian(position, o);
					o+=4;
					int largeArc = Converter.bytesToIntLittleEndian(position, o);
					o+=4;
					int sweep = Converter.bytesToIntLittleEndian(position, o);
					o+=4;
					ArcSegment arc = new ArcSegment(x, y, rx, ry, rotation, largeArc, sweep);
					// The arc keeps the command in both fields, upper or lower case as read.
					arc.command = arc.type = cmd;
					points.addElement(arc);
					break;
				// An unknown command byte reads no fields and adds no segment.
				default:
					break;
				}
			}
		}
		
		// Lets the caller step past this record to whatever follows in the same buffer.
		return o-offset;
	}
	
	public Envelope getEnvelope() {
		return envelope;
	}

	/**
	 * Vector.elementAt throws ArrayIndexOutOfBoundsException for an index outside 0 to
	 * getPointCount() - 1.
	 */
	public PathSegment getPoint(int i){
		return (PathSegment) points.elementAt(i);
	}
	
	public int getPointCount(){
		return points.size();
	}
	
	/**
	 * Returns the index of the first segment whose stored end point lies less than 10 units from
	 * (x,y), or -1; control points are not tested. Coordinates are compared as stored, so a
	 * relative segment left by fromBinary is compared by its offset.
	 */
	public int hitTest(float x,float y){
		float x0=0,y0=0;
		float dx,dy;
		double distance;
		PathSegment point;
		int c = points.size();
		for(int i=0;i<c;i++){
			point = (PathSegment) points.elementAt(i);
			switch(point.command) {
			case 'M':
			case 'm': {
				MoveSegment ms = (MoveSegment) point;
				x0 = ms.x;
				y0 = ms.y;
			}
			break;
			case 'C':
			case 'c': {
				CubicCurveSegment ccs = (CubicCurveSegment) point;
				x0 = ccs.x;
				y0 = ccs.y;
			}
			break;
			case 'S':
			case 's':{
				SmoothCubicCurveSegment sccs = (SmoothCubicCurveSegment) point;
				x0 = sccs.x;
				y0 = sccs.y;
			}
			break;
			case 'A':
			case 'a':{
				ArcSegment ars = (ArcSegment) point;
				x0 = ars.x;
				y0 = ars.y;
			}
				break;
			case 'L':
			case 'l':{
				LineSegment ls = (LineSegment) point;
				x0 = ls.x;
				y0 = ls.y;
			}
			break;
			// Close and axis segments have no end point of their own here, so the loop moves on
			// without testing them.
			case 'Z':
			case 'z':
				continue;
			case 'H':
			case 'h':
				continue;
			case 'V':
			case 'v':
				continue;
			default:
				break;
			}
			dx = x0-x;
			dy = y0-y;
			// Euclidean distance: an end point at (3,4) against (0,0) gives 5 and hits, while
			// (6,8) gives exactly 10 and does not, as the test is strict.
			distance = Math.sqrt(dx*dx+dy*dy);
			if(distance<10){
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * 根据SVG 路径文档转出Android系统的绘制路径
	 */
	public void makePath() {
		// A new Path replaces any earlier one on each call; the pen variables below are locals
		// that shadow the fields, so addPoint's state is not disturbed.
		path = new Path();
		float currentX = 0;
		float currentY = 0;
		// Second control point of the last curve, kept for the reflection that S needs.
		float cp2X = 0;
		float cp2Y = 0;
		float startX = 0;
		float startY = 0;
		int count = points.size();
		for (int i = 0; i < count; i++) {
			// Declared inside the loop so it starts false for every segment; only C and S set it.
			boolean previousWasCurve = false;
			PathSegment point = (PathSegment) points.elementAt(i);
			char command = point.command;
			float x1 = 0, y1 = 0;
			float x2 = 0, y2 = 0;
			float x = 0, y = 0;
			switch (command) {
			case 'M':
			case 'm': {
				MoveSegment ms = (MoveSegment) point;
				x = ms.x;
				y = ms.y;
				if (point.command == 'm') {
					// The new subpath starts at pen plus offset, which is also where 'Z' will
					// return.
					startX = currentX + x;
					startY = currentY + y;
					path.rMoveTo(x, y);
					currentX += x;
					currentY += y;
				} else {
					startX = x;
					currentX = startX;
					startY = y;
					currentY = startY;
					path.moveTo(x, y);
				}
			}
				break;
			case 'C':
			case 'c': {
				CubicCurveSegment ccs = (CubicCurveSegment) point;
				x1 = ccs.x1;
				y1 = ccs.y1;
				x2 = ccs.x2;
				y2 = ccs.y2;
				x = ccs.x;
				y = ccs.y;
				// A relative curve shifts both control points and the end by the pen at the
				// segment's start.
				if (point.command == 'c') {
					x1 += currentX;
					x2 += currentX;
					x += currentX;
					y1 += currentY;
					y2 += currentY;
					y += currentY;
				}
				path.cubicTo(x1, y1, x2, y2, x, y);
				currentX = x;
				currentY = y;
				
				cp2X = x2;
				cp2Y = y2;

				previousWasCurve = true;
			}
				break;
			case 'S':
			case 's':{
				SmoothCubicCurveSegment sccs = (SmoothCubicCurveSegment) point;
				// The first control point reflects the previous second control point through the
				// pen: pen (10,10) and previous (8,6) give (12,14). After a non-curve segment cp2
				// equals the pen, so the reflection is the pen itself.
				float cp1X = 2 * currentX - cp2X;
				float cp1Y = 2 * currentY - cp2Y;
				x2 = sccs.x2;
				y2 = sccs.y2;
				x = sccs.x;
				y = sccs.y;
				if (point.command == 's') {
					x2 += currentX;
					x += currentX;
					y2 += currentY;
					y += currentY;
				}
				path.cubicTo(cp1X, cp1Y, x2, y2, x, y);
				currentX = x;
				currentY = y;
				
				cp2X = x2;
				cp2Y = y2;
				previousWasCurve = true;
			}
				break;
			case 'A':
			case 'a':{
				ArcSegment ars = (ArcSegment) point;
				float rx=0,ry=0;
				float xAxisRotation=0;
				int largeArcFlag=0,sweepFlag=0;
				
				rx = ars.rx;
				ry = ars.ry;
				xAxisRotation = ars.rotation;
				largeArcFlag = ars.largeArc;
				sweepFlag = ars.sweep;
				
				x = ars.x;
				y = ars.y;
				if (point.command == 'a') {
					x += currentX;
					y += currentY;
				}
				// SVGPath.arc draws from the current pen to the end point; a nonzero flag counts
				// as set.
				SVGPath.arc(path, currentX, currentY, rx, ry, xAxisRotation, largeArcFlag != 0, sweepFlag != 0, x, y);
				currentX = x;
				currentY = y;
			}
				break;
			case 'Z':
			case 'z': {
				// After closing, the pen is put back at the subpath start so a following relative
				// command is measured from there.
				path.close();
				path.moveTo(startX,startY);
				currentX = startX;
				currentY = startY;
			}
				break;
			case 'L':
			case 'l': {
				LineSegment ls = (LineSegment) point;
				x = ls.x;
				y = ls.y;
				if (point.command == 'l') {
					path.rLineTo(x, y);
					currentX += x;
					currentY += y;
				} else {
					path.lineTo(x, y);
					currentX = x;
					currentY = y;
				}
			}
				break;
			case 'H':
			case 'h':{
				AxisLineSegment als = (AxisLineSegment) point;
				x = als.value;
				if (point.command == 'h') {
					// A relative horizontal line keeps y with a zero offset; the absolute form
					// below reuses the pen's y.
					path.rLineTo(x,0);
					currentX += x;
				} else {
					path.lineTo(x,currentY);
					currentX = x;
				}
			}
				break;
			case 'V':
			case 'v':{
				AxisLineSegment als = (AxisLineSegment) point;
				y = als.value;
				if (point.command == 'v') {
					path.rLineTo(0,y);
					currentY += y;
				} else {
					path.lineTo(currentX,y);
					currentY = y;
				}
			}
				break;
			}
			// Keeping cp2 at the pen after lines, moves, arcs and closes makes a following S start
			// with its first control point on the pen.
			if (!previousWasCurve) {
				cp2X = currentX;
				cp2Y = currentY;
			}
		}
	}
	
	/**
	 * 移动空间对象
	 * Only absolute points move: a relative segment goes on from the moved pen, except a leading
	 * 'm', which is taken from (0,0).
	 * @param x
	 * @param y
	 */
	public void move(float x,float y){
		PathSegment point;
		// Expects an existing envelope, built by addPoint, movePoint or setEnvelope; it is shifted
		// by the same offset as the points.
		envelope.offset(x,y);
		int c = points.size();
		for(int i=0;i<c;i++){
			point = (PathSegment) points.elementAt(i);

			switch(point.command) {
			case 'M': {
				MoveSegment ms = (MoveSegment) point;
				ms.x += x;
				ms.y += y;
				break;
			}
			case 'm': {
				// Only a leading relative move is shifted, since it is measured from (0,0); later
				// ones follow the moved pen.
				if (i > 0)
					break;
				MoveSegment ms = (MoveSegment) point;
				ms.x += x;
				ms.y += y;
				break;
			}
			case 'C':{
				// All three points of an absolute curve are shifted so its shape is kept.
				CubicCurveSegment ccs = (CubicCurveSegment) point;
				ccs.x1 += x;
				ccs.y1 += y;
				ccs.x2 += x;
				ccs.y2 += y;
				ccs.x += x;
				ccs.y += y;
			}
				break;
			case 'S':{
				SmoothCubicCurveSegment sccs = (SmoothCubicCurveSegment) point;
				sccs.x2 += x;
				sccs.y2 += y;
				sccs.x += x;
				sccs.y += y;
			}
				break;
			case 'A':{
				ArcSegment ars = (ArcSegment) point;
				ars.x += x;
				ars.y += y;
			}
				break;
			case 'L':{
				LineSegment ls = (LineSegment) point;
				ls.x += x;
				ls.y += y;
			}
				break;
			// An absolute horizontal line holds only an x, so it takes the x offset; a vertical
			// one takes the y offset.
			case 'H':
				((AxisLineSegment) point).value += x;
				break;
			case 'V':
				((AxisLineSegment) point).value += y;
				break;
			
			}
		}
	}
	
	
	/**
	 * 移动空间对象的某个点（顶点）
	 * @param point
	 * @param x
	 * @param y
	 */
	public void movePoint(int point,float x,float y){
		// Sets the end point of the segment at this index; control points of curves stay where
		// they were. List.get throws for an index out of range, and 'Z' segments fall through
		// unchanged.
		PathSegment p = (PathSegment) points.get(point);
		
		switch(p.command){
		case 'M':
		case 'm':{
			MoveSegment ms = (MoveSegment) p;
			ms.x = x;
			ms.y = y;

			// The envelope only grows to include the new point; it never shrinks when a point
			// moves inward.
			if(envelope==null){
				envelope = new Envelope(ms.x,ms.x,ms.y,ms.y);
			} else {
				if(ms.x<envelope.getXMin()){
					envelope.setXMin(ms.x);
				}
				if(ms.x>envelope.getXMax()){
					envelope.setXMax(ms.x);
				}
				if(ms.y<envelope.getYMin()){
					envelope.setYMin(ms.y);
				}
				if(ms.y>envelope.getYMax()){
					envelope.setYMax(ms.y);
				}
			}
			break;
		}
		case 'L':
		case 'l':{
			LineSegment ls = (LineSegment) p;
			ls.x = x;
			ls.y = y;

			if(envelope==null){
				envelope = new Envelope(ls.x,ls.x,ls.y,ls.y);
			} else {
				if(ls.x<envelope.getXMin()){
					envelope.setXMin(ls.x);
				}
				if(ls.x>envelope.getXMax()){
					envelope.setXMax(ls.x);
				}
				if(ls.y<envelope.getYMin()){
					envelope.setYMin(ls.y);
				}
				if(ls.y>envelope.getYMax()){
					envelope.setYMax(ls.y);
				}
			}
			break;
		}
		case 'H':
		case 'h':{
			AxisLineSegment als = (AxisLineSegment) p;
			// Only x applies to a horizontal line; without an envelope the new one gets a y range
			// of 0 to 0.
			als.value = x;

			if(envelope==null){
				envelope = new Envelope(als.value,als.value,0,0);
			} else {
				if(als.value<envelope.getXMin()){
					envelope.setXMin(als.value);
				}
				if(als.value>envelope.getXMax()){
					envelope.setXMax(als.value);
				}
			}
		}
		break;
		case 'V':
		case 'v':{
			AxisLineSegment als = (AxisLineSegment) p;
			// Only y applies to a vertical line; without an envelope the new one gets an x range
			// of 0 to 0.
			als.value = y;
			if(envelope==null){
				envelope = new Envelope(0,0,als.value,als.value);
			} else {
				if(als.value<envelope.getYMin()){
					envelope.setYMin(als.value);
				}
				if(als.value>envelope.getYMax()){
					envelope.setYMax(als.value);
				}
			}
		}
		break;
			case 'S':
			case 's':{
				SmoothCubicCurveSegment sccs = (SmoothCubicCurveSegment) p;
				// The second control point (x2, y2) is left as it was.
				sccs.x = x;
				sccs.y = y;
			
				if(envelope==null){
					envelope = new Envelope(sccs.x,sccs.x,sccs.y,sccs.y);				
				} else {
					if(sccs.x<envelope.getXMin()){
						envelope.setXMin(sccs.x);
					}
					if(sccs.x>envelope.getXMax()){
						envelope.setXMax(sccs.x);
					}
					if(sccs.y<envelope.getYMin()){
						envelope.setYMin(sccs.y);
					}
					if(sccs.y>envelope.getYMax()){
						envelope.setYMax(sccs.y);
					}
				}
				break;
			}
		case 'C':
		case 'c':{
			CubicCurveSegment ccs = (CubicCurveSegment) p;
			// Both control points are left as they were.
			ccs.x = x;
			ccs.y = y;

			if(envelope==null){
				envelope = new Envelope(ccs.x,ccs.x,ccs.y,ccs.y);
			} else {
				if(ccs.x<envelope.getXMin()){
					envelope.setXMin(ccs.x);
				}
				if(ccs.x>envelope.getXMax()){
					envelope.setXMax(ccs.x);
				}
				if(ccs.y<envelope.getYMin()){
					envelope.setYMin(ccs.y);
				}
				if(ccs.y>envelope.getYMax()){
					envelope.setYMax(ccs.y);
				}
			}
			break;
		}
		case 'A':
		case 'a':{
			ArcSegment ars = (ArcSegment) p;
			ars.x = x;
			ars.y = y;

			if(envelope==null){
				envelope = new Envelope(ars.x,ars.x,ars.y,ars.y);
			} else {
				if(ars.x<envelope.getXMin()){
					envelope.setXMin(ars.x);
				}
				if(ars.x>envelope.getXMax()){
					envelope.setXMax(ars.x);
				}
				if(ars.y<envelope.getYMin()){
					envelope.setYMin(ars.y);
				}
				if(ars.y>envelope.getYMax()){
					envelope.setYMax(ars.y);
				}
			}
			break;
		}
		}
	}
	
	public void setEnvelope(Envelope envelope) {
		// The given object is kept by reference, so move, movePoint and addPoint later change that
		// same object.
		this.envelope = envelope;
	}
	
	/**
	 * Writes a count, then per segment its command byte and the same fields in the same order that
	 * fromBinary reads. Commands with no case here still get their byte written. Returns null if
	 * any write fails.
	 */
	public byte[] toBinary(){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] bs;
		try {
			int count = points.size();
			// The byte order comes from Converter.intToBytes, unlike the reader's explicit
			// little-endian helpers.
			bs = Converter.intToBytes(count);
			baos.write(bs);
			for(int i=0;i<count;i++){
				PathSegment ps =  (PathSegment) points.elementAt(i);
				
				// ByteArrayOutputStream.write(int) keeps only the low 8 bits of the command char.
				baos.write(ps.command);
				
				switch(ps.command){
				case 'C':{
					CubicCurveSegment ccs = (CubicCurveSegment) ps;
					bs = Converter.floatToBytes(ccs.x1);
					baos.write(bs);
					bs = Converter.floatToBytes(ccs.y1);
					baos.write(bs);
					bs = Converter.floatToBytes(ccs.x2);
					baos.write(bs);
					bs = Converter.floatToBytes(ccs.y2);
					baos.write(bs);
					bs = Converter.floatToBytes(ccs.x);
					baos.write(bs);
					bs = Converter.floatToBytes(ccs.y);
					baos.write(bs);
					break;
				}
				case 'c':{
					CubicCurveSegment ccs = (CubicCurveSegment) ps;
					bs = Converter.floatToBytes(ccs.x1);
					baos.write(bs);
					bs = Converter.floatToBytes(ccs.y1);
					baos.write(bs);
					bs = Converter.floatToBytes(ccs.x2);
					baos.write(bs);
					bs = Converter.floatToBytes(ccs.y2);
					baos.write(bs);
					bs = Converter.floatToBytes(ccs.x);
					baos.write(bs);
					bs = Converter.floatToBytes(ccs.y);
					baos.write(bs);
					break;
				}
				case 'A':{
					ArcSegment ars = (ArcSegment) ps;
					bs = Converter.floatToBytes(ars.x);
					baos.write(bs);
					bs = Converter.floatToBytes(ars.y);
					baos.write(bs);
					bs = Converter.floatToBytes(ars.rx);
					baos.write(bs);
					bs = Converter.floatToBytes(ars.ry);
					baos.write(bs);
					bs = Converter.floatToBytes(ars.rotation);
					baos.write(bs);
					bs = Converter.intToBytes(ars.largeArc);
					baos.write(bs);
					bs = Converter.intToBytes(ars.sweep);
					baos.write(bs);
					break;
				}
				case 'a':{
					ArcSegment ars = (ArcSegment) ps;
					bs = Converter.floatToBytes(ars.x);
					baos.write(bs);
					bs = Converter.floatToBytes(ars.y);
					baos.write(bs);
					bs = Converter.floatToBytes(ars.rx);
					baos.write(bs);
					bs = Converter.floatToBytes(ars.ry);
					baos.write(bs);
					bs = Converter.floatToBytes(ars.rotation);
					baos.write(bs);
					bs = Converter.intToBytes(ars.largeArc);
					baos.write(bs);
					bs = Converter.intToBytes(ars.sweep);
					baos.write(bs);
					break;
				}
				// Close segments carry no fields, only the command byte.
				case 'Z':
					break;
				case 'z':
					break;
				case 'V':
					bs = Converter.floatToBytes(((AxisLineSegment)ps).value);
					baos.write(bs);
					break;
				case 'H':
					bs = Converter.floatToBytes(((AxisLineSegment)ps).value);
					baos.write(bs);
					break;
				case 'v':
					bs = Converter.floatToBytes(((AxisLineSegment)ps).value);
					baos.write(bs);
					break;
				case 'h':
					bs = Converter.floatToBytes(((AxisLineSegment)ps).value);
					baos.write(bs);
					break;
				case 'L':{
					LineSegment ls = (LineSegment) ps;
					bs = Converter.floatToBytes(ls.x);
					baos.write(bs);
					bs = Converter.floatToBytes(ls.y);
					baos.write(bs);
					break;
				}
				case 'l':{
					LineSegment ls = (LineSegment) ps;
					bs = Converter.floatToBytes(ls.x);
					baos.write(bs);
					bs = Converter.floatToBytes(ls.y);
					baos.write(bs);
					break;
				}
				case 'M':{
					MoveSegment ms = (MoveSegment) ps;
					bs = Converter.floatToBytes(ms.x);
					baos.write(bs);
					bs = Converter.floatToBytes(ms.y);
					baos.write(bs);
					break;
				}
				case 'm':{
					MoveSegment ms = (MoveSegment) ps;
					bs = Converter.floatToBytes(ms.x);
					baos.write(bs);
					bs = Converter.floatToBytes(ms.y);
					baos.write(bs);
					break;
				}
				case 'S':{
					SmoothCubicCurveSegment sccs = (SmoothCubicCurveSegment) ps;
					bs = Converter.floatToBytes(sccs.x2);
					baos.write(bs);
					bs = Converter.floatToBytes(sccs.y2);
					baos.write(bs);
					bs = Converter.floatToBytes(sccs.x);
					baos.write(bs);
					bs = Converter.floatToBytes(sccs.y);
					baos.write(bs);
					break;
				}
				case 's':{
					SmoothCubicCurveSegment sccs = (SmoothCubicCurveSegment) ps;
					bs = Converter.floatToBytes(sccs.x2);
					baos.write(bs);
					bs = Converter.floatToBytes(sccs.y2);
					baos.write(bs);
					bs = Converter.floatToBytes(sccs.x);
					baos.write(bs);
					bs = Converter.floatToBytes(sccs.y);
					baos.write(bs);
					break;
				}
				}
			}
			// Taken only after every segment has been written, so a failure part way returns null
			// rather than a partial record.
			bs = baos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			bs = null;
		}
		return bs;
	}
}
