/*
 * Lets callers read a curve as a list of Vertex points, as SmoothCurve does once it is built.
 */
package cn.braverex.arrow;

import java.util.ArrayList;

/**
 * A curve given as the Vertex points of a polyline.
 */
interface CurvePoints {

	ArrayList getPoints();
}
