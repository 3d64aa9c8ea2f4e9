/*
 * Carries one query row in final fields: layer id, feature id, field texts and four float bounds.
 * The values array is kept as given, not copied.
 */
package cn.braverex.gridgis.geodatabase;

/**
 * One row of an attribute query: the feature, its attribute values and its bounds.
 */
public class FeatureInfo {

	public final byte layerId;
	public final int featureId;
	public final String[] values;
	public final float xmin, ymin, xmax, ymax;

	public FeatureInfo(byte layerId, int featureId, String[] values, float xmin, float ymin, float xmax,
			float ymax) {
		this.layerId = layerId;
		this.featureId = featureId;
		this.values = values;
		this.xmin = xmin;
		this.ymin = ymin;
		this.xmax = xmax;
		this.ymax = ymax;
	}
}
