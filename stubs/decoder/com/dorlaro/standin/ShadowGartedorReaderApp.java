// Stand-in for the native decoder library "dorlaro" under Robolectric: DecodeDorlaRo of the V5.6 screen.
package com.dorlaro.standin;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(className = "com.gartedor.hdbarcodereader.DorlaRoReaderApp", isInAndroidSdk = false)
public class ShadowGartedorReaderApp extends ShadowActivity {
	final DorlaRoDecoder decoder = new DorlaRoDecoder();

	@Implementation
	public int DecodeDorlaRo(ByteBuffer imageData, int sizeX, int sizeY) {
		return decoder.decode(imageData, sizeX, sizeY);
	}
}
