package com.calsatra.lib.API;

/**
 * A file sent as one multipart part: the part name, the file name and its bytes.
 */
public class ByteLoad {
	
	private byte[] mBytes;
	private String mFilename;
	private String mName;
	
	/**
	 * The array is stored as given; the part name stays null until setName is called.
	 */
	public ByteLoad(byte[] bytes, String filename) {
		mBytes = bytes;
		mFilename = filename;
	}
	
	public void setName(String name) {
		mName = name;
	}
	
	public String getName() {
		return mName;
	}
	
	public String getFilename() {
		return mFilename;
	}
	
	public byte[] getBytes() {
		return mBytes;
	}
	
}
