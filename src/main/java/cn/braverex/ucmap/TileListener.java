/*
 * Callback with a downloaded page and the index its downloader was given.
 */
package cn.braverex.ucmap;

/**
 * Told when a TileDownloader has the page it was given.
 */
interface TileListener
{
	void getPageFinished(byte[] data, int index);
}
