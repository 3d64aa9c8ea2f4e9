/*
 * Declares the edit tool actions: store, undo, redo and clearing the selection.
 */
package cn.braverex.gridgis.shapefile;

/**
 * A tool that edits features.
 */
public interface IEditTool {

	/**
	 * Stores the edit in progress.
	 */
	void submit();

	boolean undo();

	boolean redo();

	/**
	 * @return false when nothing was selected
	 */
	boolean unSelect();
}
