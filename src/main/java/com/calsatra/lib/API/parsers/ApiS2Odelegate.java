package com.calsatra.lib.API.parsers;

import java.io.InputStream;

/**
 * Turns a non-XML reply body (an image) into an object.
 */
public interface ApiS2Odelegate {
	public void processStream(InputStream is);
	
	/**
	 * The object that processStream made from the stream.
	 */
	public Object getResult();
}
