/*
 * Compares FeatureLabelInfo by order, ascending; equal orders compare as 0, so a stable sort keeps
 * them in their first order.
 */
package cn.braverex.gridgis.controls;

import java.util.Comparator;

/**
 * Orders label styles by their order, lowest first.
 */
final class LabelStyleComparator implements Comparator {

	LabelStyleComparator(MapControl mapControl) {
	}

	@Override
	public int compare(Object a, Object b) {
		return Integer.compare(((FeatureLabelInfo) a).order, ((FeatureLabelInfo) b).order);
	}
}
