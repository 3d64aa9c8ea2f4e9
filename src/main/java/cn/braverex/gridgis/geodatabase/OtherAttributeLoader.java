/*
 * The caller sets layerIndex and feature, starts the thread and polls finished. Because result is
 * written before the volatile write, result is visible once finished is seen; it stays null if
 * loading threw.
 */
package cn.braverex.gridgis.geodatabase;

/**
 * Loads the other attributes of a feature of the user data file on its own thread.
 */
class OtherAttributeLoader extends Thread {

	UserDataInterface owner;
	byte layerIndex;
	IFeature feature;
	volatile boolean finished;
	String[] result;

	OtherAttributeLoader(UserDataInterface owner) {
		this.owner = owner;
	}

	public void run() {
		try {
			result = owner.innerLoadOtherAttribute(layerIndex, feature);
		} finally {
			finished = true;
		}
	}
}
