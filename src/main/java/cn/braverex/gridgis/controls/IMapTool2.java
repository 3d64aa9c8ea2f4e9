/*
 * An extra interface a tool may add, to set how long presses are detected and to get the
 * long-press and removal callbacks.
 */
package cn.braverex.gridgis.controls;

/**
 * A tool that is told of long presses and of its removal.
 */
public interface IMapTool2 {

	/**
	 * @return how long in milliseconds a press must stay to be a long press
	 */
	int getLongPressTime();

	/**
	 * @return how far in pixels a long press may move; 0 or less: no long presses
	 */
	int getLongPressTolerance();

	void onLongPressed();

	/**
	 * Another tool replaces this one.
	 */
	void onRemove();
}
