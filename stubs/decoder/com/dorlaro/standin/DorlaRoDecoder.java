// Stand-in for the native decoder library "dorlaro" (DecodeDorlaRo), which can't be had: it reads the
// barcode in a frame's luminance plane by handing on to ZXing.
package com.dorlaro.standin;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.HybridBinarizer;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class DorlaRoDecoder {
	int lastSizeX = 0, lastSizeY = 0;

	/**
	 * (frame, sizeX, sizeY) reads the sizeX x sizeY luminance plane; (frame, 0, 0), the HDSecurLink request,
	 * reads it at the size of the last frame; (null, 0, 0) forgets that size. On a read the payload, ending in
	 * or holding a 0 byte, is written back from position 0 and its length returned; else 0.
	 */
	public int decode(ByteBuffer imageData, int sizeX, int sizeY) {
		if(imageData == null) {
			lastSizeX = lastSizeY = 0;
			return 0;
		}
		if((sizeX == 0) && (sizeY == 0)) {
			sizeX = lastSizeX;
			sizeY = lastSizeY;
		} else {
			lastSizeX = sizeX;
			lastSizeY = sizeY;
		}
		if((sizeX * sizeY == 0) || (imageData.capacity() < sizeX * sizeY))
			return 0;
		byte[] luminance = new byte[sizeX * sizeY];
		imageData.clear();
		imageData.get(luminance);
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		try {
			Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
					new PlanarYUVLuminanceSource(luminance, sizeX, sizeY, 0, 0, sizeX, sizeY, false))));
			Object segments = result.getResultMetadata() == null ? null : result.getResultMetadata().get(ResultMetadataType.BYTE_SEGMENTS);
			if(segments == null)
				payload.writeBytes(result.getText().getBytes(StandardCharsets.UTF_8));
			else for(Object segment : (List<?>) segments)
				payload.writeBytes((byte[]) segment);
		}
		catch(ReaderException e) {
			return 0;
		}
		byte[] answer = payload.toByteArray();
		int j = 0;
		while((j < answer.length) && (answer[j] != 0))
			j++;
		if(j == answer.length)
			payload.write(0);
		answer = payload.toByteArray();
		if(answer.length > imageData.capacity())
			return 0;
		imageData.clear();
		imageData.put(answer);
		return answer.length;
	}
}
