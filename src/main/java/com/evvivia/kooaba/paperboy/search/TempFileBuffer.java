package com.evvivia.kooaba.paperboy.search;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Holds a downloaded search result item binary type file in memory until it is saved.
 */
public class TempFileBuffer {

	private ByteArrayBuffer buffer;
	private String fileType;

	/**
	 * Constructor.
	 * 
	 * @param buffer The entire downloaded file.
	 * @param fileType The file's extension, e.g. "pdf".
	 */
	public TempFileBuffer(ByteArrayBuffer buffer, String fileType) {
		this.buffer = buffer;
		this.fileType = fileType;
	}

	public ByteArrayBuffer getBuffer() {
		return buffer;
	}

	/**
	 * @return The file's extension without the dot, used to name the saved file.
	 */
	public String getFileType() {
		return fileType;
	}
}
