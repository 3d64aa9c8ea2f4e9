/*
 * libUCMAP: the native methods of the map engine (MapControl, Cosmetic, arrow.SmoothCurve and
 * ContourMaker). Plain C over JNI; drawing goes back through android.graphics.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

#ifndef M_PI
#define M_PI 3.14159265358979323846
#endif

/* ---------------------------------------------------------------- MapControl */

/*
 * Clips the canvas to the strips a shift by (dx,dy) leaves uncovered: a column |dx| wide on the
 * side the image moved away from, and a row |dy| high. The strips are joined in a Region with the
 * caller's op (UNION) and clipped as a path, since Canvas refuses a UNION clip from API 28 on.
 */
static void clipStrips(JNIEnv *env, jobject canvas, jint dx, jint dy, jint w, jint h, jobject op)
{
	jclass regionClass = (*env)->FindClass(env, "android/graphics/Region");
	jobject region = (*env)->NewObject(env, regionClass,
			(*env)->GetMethodID(env, regionClass, "<init>", "()V"));
	jmethodID regionOp = (*env)->GetMethodID(env, regionClass, "op",
			"(IIIILandroid/graphics/Region$Op;)Z");
	if (dx != 0)
		(*env)->CallBooleanMethod(env, region, regionOp, dx > 0 ? 0 : w + dx, 0, dx > 0 ? dx : w, h, op);
	if (dy != 0)
		(*env)->CallBooleanMethod(env, region, regionOp, 0, dy > 0 ? 0 : h + dy, w, dy > 0 ? dy : h, op);
	jobject path = (*env)->CallObjectMethod(env, region,
			(*env)->GetMethodID(env, regionClass, "getBoundaryPath", "()Landroid/graphics/Path;"));
	jclass canvasClass = (*env)->GetObjectClass(env, canvas);
	(*env)->CallBooleanMethod(env, canvas,
			(*env)->GetMethodID(env, canvasClass, "clipPath", "(Landroid/graphics/Path;)Z"), path);
}

/*
 * Shifts the cached map image by (dx,dy): image is copied into smoothImage through smoothCanvas
 * and drawn back into imageCanvas at (dx,dy). imageCanvas is then clipped to the uncovered strips,
 * which are filled with backColor, so that the layers drawn next repaint only them. The caller's
 * restore drops the clip.
 */
JNIEXPORT void JNICALL Java_cn_braverex_gridgis_controls_MapControl_initRefresh0(JNIEnv *env,
		jobject self, jobject imageCanvas, jobject smoothCanvas, jobject paint, jobject image,
		jobject smoothImage, jint dx, jint dy, jint w, jint h, jint backColor, jobject op)
{
	jclass canvasClass = (*env)->FindClass(env, "android/graphics/Canvas");
	jmethodID drawBitmap = (*env)->GetMethodID(env, canvasClass, "drawBitmap",
			"(Landroid/graphics/Bitmap;FFLandroid/graphics/Paint;)V");
	(*env)->CallVoidMethod(env, smoothCanvas, drawBitmap, image, 0.0f, 0.0f, NULL);
	(*env)->CallVoidMethod(env, imageCanvas, drawBitmap, smoothImage, (jfloat)dx, (jfloat)dy, NULL);
	clipStrips(env, imageCanvas, dx, dy, w, h, op);
	if ((*env)->ExceptionCheck(env))
		return;
	jclass paintClass = (*env)->GetObjectClass(env, paint);
	(*env)->CallVoidMethod(env, paint, (*env)->GetMethodID(env, paintClass, "setColor", "(I)V"), backColor);
	(*env)->CallVoidMethod(env, imageCanvas, (*env)->GetMethodID(env, canvasClass, "drawPaint",
			"(Landroid/graphics/Paint;)V"), paint);
}

/*
 * Sets the same strip clip on imageCanvas as initRefresh0, without shifting. With no shift
 * (dx=dy=0) the clip is left as it is, since nothing is uncovered and an empty clip would hide
 * everything.
 */
JNIEXPORT void JNICALL Java_cn_braverex_gridgis_controls_MapControl_initRefresh2(JNIEnv *env,
		jobject self, jobject imageCanvas, jobject smoothCanvas, jobject paint, jobject image,
		jobject smoothImage, jint dx, jint dy, jint w, jint h, jint backColor, jobject op)
{
	if (dx != 0 || dy != 0)
		clipStrips(env, imageCanvas, dx, dy, w, h, op);
}

/* Nothing to set up: the library keeps no state for a MapControl. */
JNIEXPORT void JNICALL Java_cn_braverex_gridgis_controls_MapControl_initMapControl560(JNIEnv *env,
		jobject self, jstring code)
{
}

/* The application's package name. */
JNIEXPORT jstring JNICALL Java_cn_braverex_gridgis_controls_MapControl_getApplicationID(JNIEnv *env,
		jclass cls, jobject app)
{
	jmethodID getPackageName = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, app),
			"getPackageName", "()Ljava/lang/String;");
	return (jstring)(*env)->CallObjectMethod(env, app, getPackageName);
}

/* ---------------------------------------------------------------- Cosmetic */

/*
 * Cosmetic coordinates: an item point (ix,iy), in pixels about the anchor, lands on the screen at
 * anchor + R(angle)·(ix·rateX·zoom, iy·rateY·zoom), R turning clockwise on the y-down screen.
 * Handles: 0-3 the corners of the box (-hw,-hh), (hw,-hh), (hw,hh), (-hw,hh) about the anchor
 * (scale), 4-7 handleSize beyond the top, right, bottom and left edge middles (rotate), 8 the
 * anchor. bnds holds them unrotated, pts rotated about the anchor; both are x,y pairs.
 */
static void buildHandles(JNIEnv *env, jdoubleArray pts, jdoubleArray bnds, double ax, double ay,
		double hw, double hh, double hs, double s, double c)
{
	double b[18] = {
		ax - hw, ay - hh, ax + hw, ay - hh, ax + hw, ay + hh, ax - hw, ay + hh,
		ax, ay - hh - hs, ax + hw + hs, ay, ax, ay + hh + hs, ax - hw - hs, ay,
		ax, ay };
	double p[18];
	int k;
	for (k = 0; k < 18; k += 2) {
		double ox = b[k] - ax, oy = b[k + 1] - ay;
		p[k] = ax + c * ox - s * oy;
		p[k + 1] = ay + s * ox + c * oy;
	}
	(*env)->SetDoubleArrayRegion(env, bnds, 0, 18, b);
	(*env)->SetDoubleArrayRegion(env, pts, 0, 18, p);
}

/* The closed screen ring (5 points, 10 doubles) of the envelope's corners. */
JNIEXPORT void JNICALL Java_cn_braverex_cosmetic_Cosmetic_getMBR0(JNIEnv *env, jobject self,
		jdoubleArray mbr, jfloat ax, jfloat ay, jfloat rateX, jfloat rateY, jfloat zoom,
		jfloat s, jfloat c, jfloat xMin, jfloat yMin, jfloat xMax, jfloat yMax)
{
	double ix[5] = { xMin, xMax, xMax, xMin, xMin };
	double iy[5] = { yMin, yMin, yMax, yMax, yMin };
	double ring[10];
	int k;
	for (k = 0; k < 5; k++) {
		double ox = ix[k] * rateX * zoom, oy = iy[k] * rateY * zoom;
		ring[2 * k] = ax + c * ox - s * oy;
		ring[2 * k + 1] = ay + s * ox + c * oy;
	}
	(*env)->SetDoubleArrayRegion(env, mbr, 0, 10, ring);
}

/*
 * The nine handles of a cosmetic whose items reach w and h pixels from the anchor. The box is at
 * least handleSize across, so a flat cosmetic still has a width and height to scale from.
 */
JNIEXPORT void JNICALL Java_cn_braverex_cosmetic_Cosmetic_getControlPoint0(JNIEnv *env,
		jobject self, jdoubleArray pts, jdoubleArray bnds, jfloat ax, jfloat ay, jfloat rateX,
		jfloat rateY, jfloat zoom, jfloat s, jfloat c, jint handleSize, jfloat w, jfloat h)
{
	double hw = fabs(w * rateX * zoom), hh = fabs(h * rateY * zoom);
	if (hw < handleSize / 2.0)
		hw = handleSize / 2.0;
	if (hh < handleSize / 2.0)
		hh = handleSize / 2.0;
	buildHandles(env, pts, bnds, ax, ay, hw, hh, handleSize, s, c);
}

/*
 * Moves handle `shape` to the screen point (px,py), updating pts and bnds. 0-3 resize the box
 * about the anchor so that the corner follows the pointer; 4-7 turn it so that the handle points
 * at the pointer, returning the change of angle in degrees, in (-180,180]; 8 moves all handles
 * with the anchor onto the pointer. Returns 0 except for 4-7.
 */
JNIEXPORT jdouble JNICALL Java_cn_braverex_cosmetic_Cosmetic_setControlPoint0(JNIEnv *env,
		jobject self, jdoubleArray pts, jdoubleArray bnds, jfloat ax, jfloat ay, jfloat rateX,
		jfloat rateY, jfloat zoom, jfloat s, jfloat c, jfloat angle, jint shape, jfloat px, jfloat py)
{
	double b[18];
	(*env)->GetDoubleArrayRegion(env, bnds, 0, 18, b);
	double hw = (b[2] - b[0]) / 2, hh = (b[5] - b[3]) / 2, hs = b[3] - b[9];
	double ox = px - ax, oy = py - ay;
	if (0 <= shape && shape <= 3) {
		hw = fabs(c * ox + s * oy);
		hh = fabs(-s * ox + c * oy);
		buildHandles(env, pts, bnds, ax, ay, hw < 1 ? 1 : hw, hh < 1 ? 1 : hh, hs, s, c);
	} else if (4 <= shape && shape <= 7) {
		double turned = atan2(oy, ox) - atan2(b[2 * shape + 1] - ay, b[2 * shape] - ax);
		double change = fmod(turned * 180 / M_PI - angle, 360);
		if (change > 180)
			change -= 360;
		else if (change <= -180)
			change += 360;
		buildHandles(env, pts, bnds, ax, ay, hw, hh, hs, sin(turned), cos(turned));
		return change;
	} else if (shape == 8) {
		double q[18];
		int k;
		(*env)->GetDoubleArrayRegion(env, pts, 0, 18, q);
		for (k = 0; k < 18; k += 2) {
			q[k] += ox;
			q[k + 1] += oy;
			b[k] += ox;
			b[k + 1] += oy;
		}
		(*env)->SetDoubleArrayRegion(env, pts, 0, 18, q);
		(*env)->SetDoubleArrayRegion(env, bnds, 0, 18, b);
	}
	return 0;
}

/* ---------------------------------------------------------------- arrow.SmoothCurve */

/*
 * A Catmull-Rom spline through the `width` points of data (x,y pairs), repeated neighbours taken
 * once and the ends extended by reflection. Each span is sampled at t = k·smoothness (rounded to
 * a whole number of steps); the result, x,y pairs, starts and ends on the first and last point.
 */
JNIEXPORT jdoubleArray JNICALL Java_cn_braverex_arrow_SmoothCurve_construct1(JNIEnv *env, jobject self,
		jdoubleArray data, jint width, jdouble smoothness)
{
	double *p = malloc(sizeof(double) * 2 * (width + 2));
	int m = 0, i, k;
	(*env)->GetDoubleArrayRegion(env, data, 0, 2 * width, p + 2);
	for (i = 0; i < width; i++) {
		double x = p[2 * i + 2], y = p[2 * i + 3];
		if (m == 0 || x != p[2 * m] || y != p[2 * m + 1]) {
			m++;
			p[2 * m] = x;
			p[2 * m + 1] = y;
		}
	}
	/* p holds the m points at 1..m; the reflected ends go to 0 and m+1 */
	int steps = smoothness > 0 && smoothness <= 1 ? (int)floor(1 / smoothness + 0.5) : 1;
	int count = m > 1 ? (m - 1) * steps + 1 : m;
	double *out = malloc(sizeof(double) * 2 * (count > 0 ? count : 1));
	if (m > 1) {
		p[0] = 2 * p[2] - p[4];
		p[1] = 2 * p[3] - p[5];
		p[2 * m + 2] = 2 * p[2 * m] - p[2 * m - 2];
		p[2 * m + 3] = 2 * p[2 * m + 1] - p[2 * m - 1];
	}
	int n = 0;
	for (i = 1; i < m; i++) {
		for (k = 0; k < steps; k++) {
			double t = (double)k / steps, t2 = t * t, t3 = t2 * t;
			int d;
			for (d = 0; d < 2; d++) {
				double p0 = p[2 * i - 2 + d], p1 = p[2 * i + d], p2 = p[2 * i + 2 + d], p3 = p[2 * i + 4 + d];
				out[2 * n + d] = 0.5 * (2 * p1 + (p2 - p0) * t + (2 * p0 - 5 * p1 + 4 * p2 - p3) * t2
						+ (3 * p1 - p0 - 3 * p2 + p3) * t3);
			}
			n++;
		}
	}
	if (m > 0) {
		out[2 * n] = p[2 * m];
		out[2 * n + 1] = p[2 * m + 1];
	}
	jdoubleArray result = (*env)->NewDoubleArray(env, 2 * count);
	(*env)->SetDoubleArrayRegion(env, result, 0, 2 * count, out);
	free(out);
	free(p);
	return result;
}

/* ---------------------------------------------------------------- ContourMaker */

/*
 * The grid of one contouring run, shared by every ContourMaker: nx·ny nodes from
 * (originX,originY) in steps stepX, stepY, node (i,j) at gridZ[j·nx+i].
 */
static double *gridZ;
static int nx, ny;
static double originX, originY, stepX, stepY;

static void freeGrid(void)
{
	free(gridZ);
	gridZ = NULL;
}

/* How many of the nearest points each grid node is interpolated from. */
#define NEAREST 8

/*
 * Interpolates the size/3 scattered (x,y,z) points onto a grid of dimension_x × dimension_y
 * nodes over the given bounds by inverse distance weighting (power 2) of the NEAREST points
 * around each node; a node on a point takes its z. No points or fewer than 2 nodes a side leave
 * no grid.
 */
JNIEXPORT void JNICALL Java_cn_braverex_contour_ContourMaker_BeginMakeContour(JNIEnv *env,
		jobject self, jdoubleArray points, jint size, jdouble xMin, jdouble yMin, jdouble zMin,
		jdouble xMax, jdouble yMax, jdouble zMax, jdouble dimension_x, jdouble dimension_y,
		jdouble interval, jdouble baseContour)
{
	int n = size / 3, i, j, k;
	freeGrid();
	if (n < 1 || dimension_x < 2 || dimension_y < 2)
		return;
	nx = (int)dimension_x;
	ny = (int)dimension_y;
	originX = xMin;
	originY = yMin;
	stepX = (xMax - xMin) / (nx - 1);
	stepY = (yMax - yMin) / (ny - 1);
	double *p = malloc(sizeof(double) * 3 * n);
	(*env)->GetDoubleArrayRegion(env, points, 0, 3 * n, p);
	gridZ = malloc(sizeof(double) * nx * ny);
	for (j = 0; j < ny; j++) {
		for (i = 0; i < nx; i++) {
			double x = originX + i * stepX, y = originY + j * stepY;
			double nearD2[NEAREST], nearZ[NEAREST], sum = 0, weights = 0;
			int found = 0, m;
			/* the NEAREST points, kept sorted by distance */
			for (k = 0; k < n; k++) {
				double ex = p[3 * k] - x, ey = p[3 * k + 1] - y, d2 = ex * ex + ey * ey;
				if (found == NEAREST && d2 >= nearD2[NEAREST - 1])
					continue;
				m = found < NEAREST ? found++ : NEAREST - 1;
				for (; m > 0 && nearD2[m - 1] > d2; m--) {
					nearD2[m] = nearD2[m - 1];
					nearZ[m] = nearZ[m - 1];
				}
				nearD2[m] = d2;
				nearZ[m] = p[3 * k + 2];
			}
			if (nearD2[0] == 0) {
				gridZ[j * nx + i] = nearZ[0];
				continue;
			}
			for (m = 0; m < found; m++) {
				sum += nearZ[m] / nearD2[m];
				weights += 1 / nearD2[m];
			}
			gridZ[j * nx + i] = sum / weights;
		}
	}
	free(p);
}

/*
 * Edge e of the grid: horizontal edges (i,j)-(i+1,j) are numbered j·(nx-1)+i, vertical edges
 * (i,j)-(i,j+1) follow them as H + j·nx+i. Its crossing with the level is put in xy.
 */
static void edgePoint(int e, double level, double *xy)
{
	int h = (nx - 1) * ny;
	if (e < h) {
		int i = e % (nx - 1), j = e / (nx - 1);
		double a = gridZ[j * nx + i], t = (level - a) / (gridZ[j * nx + i + 1] - a);
		xy[0] = originX + (i + t) * stepX;
		xy[1] = originY + j * stepY;
	} else {
		int i = (e - h) % nx, j = (e - h) / nx;
		double a = gridZ[j * nx + i], t = (level - a) / (gridZ[(j + 1) * nx + i] - a);
		xy[0] = originX + i * stepX;
		xy[1] = originY + (j + t) * stepY;
	}
}

/* A contour piece across one cell, from edge e1 to edge e2; each edge keeps the (at most 2) pieces on it. */
static void addSegment(int *seg, int *edgeSeg, int *count, int e1, int e2)
{
	seg[2 * *count] = e1;
	seg[2 * *count + 1] = e2;
	edgeSeg[2 * e1 + (edgeSeg[2 * e1] >= 0)] = *count;
	edgeSeg[2 * e2 + (edgeSeg[2 * e2] >= 0)] = *count;
	(*count)++;
}

/* Appends a point unless it repeats the last one of the current line (whose first point is at out[start]). */
static void appendPoint(double *out, int *pos, int start, double *xy)
{
	if (*pos > start && out[*pos - 2] == xy[0] && out[*pos - 1] == xy[1])
		return;
	out[(*pos)++] = xy[0];
	out[(*pos)++] = xy[1];
}

/*
 * Follows the pieces from piece s, entered at edge e, until the line leaves the grid or comes
 * back to its start; writes the point count and the points at out[*pos]. Lines that shrink to one
 * point are dropped. Returns 1 when a line was written.
 */
static int traceLine(double *out, int *pos, int *seg, int *edgeSeg, char *used, int s, int e, double level)
{
	int header = (*pos)++, start = *pos;
	double xy[2];
	edgePoint(e, level, xy);
	appendPoint(out, pos, start, xy);
	for (;;) {
		used[s] = 1;
		e = seg[2 * s] == e ? seg[2 * s + 1] : seg[2 * s];
		edgePoint(e, level, xy);
		appendPoint(out, pos, start, xy);
		int next = edgeSeg[2 * e] == s ? edgeSeg[2 * e + 1] : edgeSeg[2 * e];
		if (next < 0 || used[next])
			break;
		s = next;
	}
	if (*pos - start < 4) {
		*pos = header;
		return 0;
	}
	out[header] = (*pos - start) / 2;
	return 1;
}

/*
 * The iso-line z = level of the grid by marching squares (nodes at the level count as above it;
 * a saddle is split by the mean of its four corners), joined into polylines in map units:
 * {lineCount, n1, x,y × n1, n2, …}. A line that closes repeats its first point at the end.
 * Returns null without a grid or when the level crosses nothing.
 */
JNIEXPORT jdoubleArray JNICALL Java_cn_braverex_contour_ContourMaker_MakeContour(JNIEnv *env,
		jobject self, jdouble level)
{
	if (gridZ == NULL)
		return NULL;
	int edges = (nx - 1) * ny + nx * (ny - 1), cells = (nx - 1) * (ny - 1);
	int *seg = malloc(sizeof(int) * 4 * cells), *edgeSeg = malloc(sizeof(int) * 2 * edges);
	int count = 0, i, j, s;
	for (i = 0; i < 2 * edges; i++)
		edgeSeg[i] = -1;
	for (j = 0; j < ny - 1; j++) {
		for (i = 0; i < nx - 1; i++) {
			double *z = gridZ + j * nx + i;
			int a = z[0] >= level, b = z[1] >= level, c = z[nx + 1] >= level, d = z[nx] >= level;
			int bottom = j * (nx - 1) + i, top = bottom + nx - 1;
			int left = (nx - 1) * ny + j * nx + i, right = left + 1;
			int crossed[4], n = 0;
			if (a != b)
				crossed[n++] = bottom;
			if (b != c)
				crossed[n++] = right;
			if (c != d)
				crossed[n++] = top;
			if (d != a)
				crossed[n++] = left;
			if (n == 2) {
				addSegment(seg, edgeSeg, &count, crossed[0], crossed[1]);
			} else if (n == 4) {
				if (((z[0] + z[1] + z[nx + 1] + z[nx]) / 4 >= level) == a) {
					addSegment(seg, edgeSeg, &count, bottom, right);
					addSegment(seg, edgeSeg, &count, top, left);
				} else {
					addSegment(seg, edgeSeg, &count, bottom, left);
					addSegment(seg, edgeSeg, &count, right, top);
				}
			}
		}
	}
	/* a line of k pieces takes 1 + 2(k+1) <= 5k doubles */
	double *out = malloc(sizeof(double) * (1 + 5 * count));
	char *used = calloc(count > 0 ? count : 1, 1);
	int pos = 1, lines = 0;
	/* open lines first, each from an end on the grid's border, then the closed rings */
	for (s = 0; s < count; s++) {
		for (i = 0; i < 2 && !used[s]; i++) {
			int e = seg[2 * s + i];
			if (edgeSeg[2 * e + 1] < 0)
				lines += traceLine(out, &pos, seg, edgeSeg, used, s, e, level);
		}
	}
	for (s = 0; s < count; s++) {
		if (!used[s])
			lines += traceLine(out, &pos, seg, edgeSeg, used, s, seg[2 * s], level);
	}
	jdoubleArray result = NULL;
	if (lines > 0) {
		out[0] = lines;
		result = (*env)->NewDoubleArray(env, pos);
		(*env)->SetDoubleArrayRegion(env, result, 0, pos, out);
	}
	free(used);
	free(out);
	free(edgeSeg);
	free(seg);
	return result;
}

/* Frees the grid; safe without one. */
JNIEXPORT void JNICALL Java_cn_braverex_contour_ContourMaker_EndMakeContour(JNIEnv *env, jobject self)
{
	freeGrid();
}

/* The grid's value at (x,y) in map units, bilinear between nodes; NaN off the grid or without one. */
JNIEXPORT jdouble JNICALL Java_cn_braverex_contour_ContourMaker_getZ(JNIEnv *env, jobject self,
		jstring layerName, jdouble x, jdouble y)
{
	if (gridZ == NULL)
		return NAN;
	double fx = (x - originX) / stepX, fy = (y - originY) / stepY;
	if (!(fx >= 0 && fx <= nx - 1 && fy >= 0 && fy <= ny - 1))
		return NAN;
	int i = fx < nx - 1 ? (int)fx : nx - 2, j = fy < ny - 1 ? (int)fy : ny - 2;
	double u = fx - i, v = fy - j, *z = gridZ + j * nx + i;
	return (1 - v) * ((1 - u) * z[0] + u * z[1]) + v * ((1 - u) * z[nx] + u * z[nx + 1]);
}
