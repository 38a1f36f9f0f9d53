package com.tortaFen;

/** How remote tracks are played: streamed as they download, or downloaded into the cache first. */
public enum StreamType {
	STREAM, DOWNLOAD
}
