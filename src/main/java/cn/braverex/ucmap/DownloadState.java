/*
 * The two states a tile downloader reports; TileLoader hands work only to one that is PAUSED.
 */
package cn.braverex.ucmap;

/**
 * Whether an HttpTileDownloader has a request.
 */
enum DownloadState
{
	PAUSED, RUNNING
}
