/*
 * Runs a landscape camera scanner that feeds preview frames to a native decoder and shows each
 * result as a generated HTML page. PreviewCallback hands one frame at a time to
 * BackgroundTryDecode on a worker thread, and the bgData field doubles as the busy flag between
 * them. A positive decode goes on to BackgroundPostDecode, which joins any stored fragment,
 * recognizes embedded ZIP, JPEG or PNG payloads, writes a page under the app's external files
 * directory and sets fileToDisplay. The next preview frame sees fileToDisplay, stops the camera
 * and swaps in a WebView. ButtonView draws a four-slot strip along the bottom sixth of the screen,
 * and its actions depend on whether the camera is open.
 */
package com.dorlaro.hdbarcodereader;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DorlaRoReaderApp extends Activity implements View.OnClickListener, TextToSpeech.OnInitListener
{
	static {
		System.loadLibrary("dorlaro");
	}

	/**
	 * Takes a direct buffer holding the frame's luminance plane plus its size. A positive return
	 * is the count of result bytes that BackgroundTryDecode reads back from the same buffer:
	 * zero-terminated text, optionally followed by a binary payload. Zero or less means nothing
	 * was decoded. It is also called with zero sizes for the HDSecurLink button and with a null
	 * buffer on exit.
	 */
	public native int DecodeDorlaRo(ByteBuffer imageData, int sizeX, int sizeY);

	final String VERSION_LABEL = "V7.8";

	/**
	 * When true, an overlay layout is added over the preview, an extra logo is copied to disk, and
	 * that logo is placed at the top of every generated page.
	 */
	boolean m_UseHalalSkins = false;
	
	/**
	 * UNKNOWN means the torch has not been probed yet. StartPreview turns it into ON or
	 * NOT_AVAILABLE on the first camera open, and after that only the LED button moves it between
	 * ON and OFF.
	 */
	public enum LEDstates {UNKNOWN, NOT_AVAILABLE, OFF, ON};
	LEDstates LEDstate = LEDstates.UNKNOWN;
	
	/**
	 * Set by the HDSecurLink button on the UI thread. The worker reads it once per frame and
	 * clears it after the zero-size decode call.
	 */
	boolean clickHDSecurLink = false;
	
	Camera camera = null;
	/**
	 * Counts frames considered for debug saving; saving stops before 100 so file names keep two
	 * digits.
	 */
	int attempts = 0;
	/**
	 * The canvas size comes from surfaceChanged and drives preview size choice, button layout and
	 * image scaling.
	 */
	int canvasSizeX = 0, canvasSizeY = 0;
	int previewSizeX = 0, previewSizeY = 0;
	
	/**
	 * Inactivity limit in milliseconds (120 seconds). It is checked on resume and before each
	 * decode, and touches reset the clock.
	 */
	int programTimeout = 120000;
	
	/**
	 * Total length of the native result, counting the text, its terminating zero and any payload;
	 * it is handed from BackgroundTryDecode to BackgroundPostDecode.
	 */
	int bgRetCode = 0;
	long timeOfLastActivity = 0, timeOfLastButton = 0;
	String decodedText = "", speakableText = "";
	
	ByteBuffer directBuffer = null;
	/**
	 * Holds the frame currently being decoded. While it is non-null PreviewCallback skips new
	 * frames, until one of the background tasks sets it back to null.
	 */
	byte[] bgData = null;
	/**
	 * Name of a file in pathToTempFiles, set by BackgroundPostDecode; the next preview frame
	 * consumes it and shows it in a WebView.
	 */
	String fileToDisplay = null;
	
	/**
	 * pathToDorlaRo stays non-null only if a DebugImages folder already exists under the external
	 * files directory, and that is what turns on debug frame saving.
	 */
	File pathToDorlaRo = null, pathToTempFiles = null;

	Bitmap overlayPicture = null, scaledPicture = null;
	TextToSpeech myTTS = null;
	ButtonView buttonView = null;
	Activity thisActivity = null;

	View CustomSkinView = null;

	/**
	 * Copies an asset into pathToTempFiles only when no file of that name exists, so an existing
	 * copy is kept as it is.
	 */
	void PlaceAssetFileOnDisk(String fileToCopy) {
		// Check if file has already been written to disk:
		String pathName = pathToTempFiles.getAbsolutePath() + "/" + fileToCopy;
		File fileObj = new File(pathName);
		if(!fileObj.exists()) {
			AssetManager am = getAssets();
			if(am != null) {
				try (InputStream isAsset = am.open(fileToCopy);
						OutputStream outputAsset = new FileOutputStream(fileObj)) {
					if(isAsset != null)
						copyFile(isAsset, outputAsset);
				} catch (IOException e) {
					Log.e("tag", "Failed to copy asset file: " + fileToCopy, e);
				}
			}
		}
	}
	/**
	 * Copies in 1 KB blocks until read returns -1. Neither stream is closed here; the caller's
	 * try-with-resources closes them.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while((read = in.read(buffer)) != -1){
			out.write(buffer, 0, read);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try {

		// The permission request is asynchronous, and setup below continues without waiting for
		// the answer. A camera open without the grant ends in StartPreview's catch.
		if (PermissionChecker.checkSelfPermission(getApplicationContext(),Manifest.permission.CAMERA)!=PermissionChecker.PERMISSION_GRANTED  ||
				PermissionChecker.checkSelfPermission(getApplicationContext(),Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PermissionChecker.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
		}
	
		// Window features must be requested before any content is set, and content is first set in
		// onResume through CreatePreviewWindow.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Starts the inactivity clock so that onResume, which follows onCreate, does not finish
		// straight away.
		timeOfLastActivity = System.currentTimeMillis();

		myTTS = new TextToSpeech(this,this);
		
		// Generated pages and the images they reference are written to and loaded from this
		// directory.
		pathToTempFiles = getApplicationContext().getExternalFilesDir(null);
		pathToDorlaRo = new File(pathToTempFiles.getAbsolutePath(),"DebugImages");
		if(!pathToDorlaRo.exists())
			pathToDorlaRo = null;
		else {
			// Deletes the previous run's debug images so the X/P/F numbering starts fresh.
			String fileList[] = pathToDorlaRo.list();
			if(fileList != null) for(String fileName : fileList) {
				File oldFile = new File(pathToDorlaRo,fileName);
				oldFile.delete();
			}
		}
		}
		catch(Exception e) {
			Log.e("DorlaRo","DorlaRo onCreate: " + e.getMessage());
		}

		// These calls run after the try block, so an exception inside it does not skip the copies.
		PlaceAssetFileOnDisk("logosm.png");
		PlaceAssetFileOnDisk("style.css");
		if(m_UseHalalSkins) {
			PlaceAssetFileOnDisk("halal_logo.png");
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Coming back after more than programTimeout since the last activity closes the activity
		// instead of reopening the camera.
		if(System.currentTimeMillis() > timeOfLastActivity + programTimeout)
			finish();
		else {
			// The preview is rebuilt on every resume because onPause releases the camera.
			CreatePreviewWindow();
			timeOfLastActivity = System.currentTimeMillis();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Releasing here lets other apps use the camera while this one is in the background.
		StopCamera();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(myTTS != null) {
			myTTS.shutdown();
			myTTS = null;
		}
	}

	/**
	 * Added after the existing content views, so it draws on top of the preview and the button
	 * strip.
	 */
	void AddCustomSkinView() {
		if(m_UseHalalSkins) {
			CustomSkinView = LayoutInflater.from(getBaseContext()).inflate(R.layout.overlay, null);
			ViewGroup.LayoutParams layoutParamsControl = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			this.addContentView(CustomSkinView, layoutParamsControl);
		}
	}

	/**
	 * The camera is not opened here. Opening waits for the Preview surface's surfaceChanged, which
	 * supplies the canvas size and calls StartPreview. The button strip covers the full screen but
	 * only acts on touches in its bottom sixth.
	 */
	void CreatePreviewWindow() {
		try {
			Preview previewWindow = new Preview(this);
			setContentView(previewWindow);
			buttonView = new ButtonView(this);
		    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			addContentView(buttonView, layoutParams);
			AddCustomSkinView();
		}
		catch(Exception e) {
			Log.e("DorlaRo","DorlaRo CreatePreviewWindow: " + e.getMessage());
		}
	}

	/**
	 * Used where a failing setting must not abort the caller, such as turning the flash off on a
	 * camera that has none.
	 */
	void SetParameterButIgnoreError(Camera cam, String setting, String value)
	{
		try {
			Camera.Parameters parms = cam.getParameters();
			parms.set(setting, value);
			cam.setParameters(parms);
		}
		catch(Exception e) {}
	}
	
	/**
	 * Picks the preview size, sets up the torch and focus, and registers PreviewCallback. Any
	 * exception is logged and leaves the preview off.
	 */
	void StartPreview(SurfaceHolder holder) {
		try {
			clickHDSecurLink = false;
			thisActivity = this;
			camera = Camera.open();
			Camera.Parameters parms = camera.getParameters();
			// Two canvas sizes map to fixed preview sizes. Any other canvas tries every supported
			// size and keeps the largest area that the parameters report back.
			if(canvasSizeY == 552) { previewSizeX = 1024; previewSizeY = 560; }
			else if((canvasSizeX == 1280) && (canvasSizeY == 720)) { previewSizeX = 1280; previewSizeY = 720; }
			else {
				List <Camera.Size> supportedPreviewSizes = parms.getSupportedPreviewSizes();
				previewSizeX = 0;
				previewSizeY = 0;
				for(int j = 0; j < supportedPreviewSizes.size(); j++) {
					Camera.Size sz = supportedPreviewSizes.get(j);
					Log.i("DorlaRo","DorlaRo supported preview size "+ sz.width + "x" + sz.height);
					try {
						parms.setPreviewSize(sz.width, sz.height);
						Log.i("DorlaRo","DorlaRo supported preview size "+ sz.width + "x" + sz.height + " -> " +
								parms.getPreviewSize().width + "x" + parms.getPreviewSize().height);
						// Compares areas, so 1280x720 (921600) beats 640x480 (307200).
						if(parms.getPreviewSize().width * parms.getPreviewSize().height >
							previewSizeX * previewSizeY) {
							previewSizeX = parms.getPreviewSize().width;
							previewSizeY = parms.getPreviewSize().height;
						}
					}
					catch(Exception e) {
						Log.e("DorlaRo","DorlaRo setPreviewSize: " + e.getMessage());
					}
				}
			}
			switch(LEDstate) {
			case UNKNOWN:
				// Starts from no torch until the supported flash modes list one. This probe runs
				// once per activity because LEDstate never returns to UNKNOWN.
				LEDstate = LEDstates.NOT_AVAILABLE;
				parms = camera.getParameters();
				List <String> flashModes = parms.getSupportedFlashModes();
				if((flashModes != null) && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
					parms.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					LEDstate = LEDstates.ON;
				}
				break;
			case ON:
				// Every Camera.open starts with fresh parameters, so torch mode is set again here.
				// OFF and NOT_AVAILABLE leave the flash mode unchanged.
				parms.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);				
			default:
			}
			parms.setPreviewSize(previewSizeX, previewSizeY);
			// NV21 puts the whole luminance plane first, width times height bytes, and that is the
			// part the decoder and the blur check read.
			parms.setPreviewFormat(ImageFormat.NV21);
			camera.setParameters(parms);
			camera.setPreviewDisplay(holder);
			camera.startPreview();
			Log.i("DorlaRo","DorlaRo using preview size "+ previewSizeX + "x" + previewSizeY);
			// The focus mode is applied after the preview has started, through a second
			// setParameters call.
			if(parms.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
				parms.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			camera.setParameters(parms);
			// Registered last, so frames reach the decoder only after size and format are fixed.
			camera.setPreviewCallback(new PreviewCallback());
		}
		catch(Exception e) {
			Log.e("DorlaRo","DorlaRo StartPreview: " + e.getMessage());
		}
	}

	void StopCamera() {
		Log.i("DorlaRo","DorlaRo StopCamera() called");
		try {
			if(camera != null) {
				// The callback is removed before stopPreview and release so no frame arrives for a
				// released camera. Setting the field to null then switches the button strip to
				// result mode.
				SetParameterButIgnoreError(camera,"flash-mode",Camera.Parameters.FLASH_MODE_OFF);
				camera.setPreviewCallback(null);
				camera.stopPreview();
				camera.release();
				camera = null;
				Log.i("DorlaRo","DorlaRo camera is now null");
			}
		}
		catch(Exception e) {
			Log.e("DorlaRo","DorlaRo StopCamera: " + e.getMessage());
		}
	}

	/**
	 * Drops everything from a '<' to the next '>' and leaves a space where each tag ended, so
	 * "<b>Hi</b>there" becomes " Hi there". A '<' with no later '>' drops the rest of the text.
	 */
	String RemoveHtmlTags(String htmlText) {
		boolean insideTag = false;
		String removedTags = "";

		for(int j = 0; j < htmlText.length(); j++) {
			switch(htmlText.charAt(j)) {
			case '<':
				insideTag = true;
				break;
			case '>':
				insideTag = false;
				removedTags += " ";
				break;
			default:
				if(!insideTag) removedTags += htmlText.charAt(j);
			}
		}
		return(removedTags);
	}
	
	/**
	 * Checks 15 evenly spaced rows, for example rows 30, 60, ... 450 of a 480-row frame. Each row
	 * sums squared central luminance differences over the middle three quarters of its width and
	 * divides by the full width. The first row scoring above 256 marks the frame sharp; the frame
	 * is too blurry only if no row does.
	 */
	private boolean ImageTooBlurry(byte[] data, int previewSizeX, int previewSizeY) {
    	// Gradient-based metric for ImageTooBlurry check
    	final int numVerticalSweeps = 15;
    	int sumDiffSquaredMacroPixels = 0;
    	int measureW = previewSizeX / 8;

		for(int j = 1; j <= numVerticalSweeps; j++) {
	    	int measureY = previewSizeY * j / (numVerticalSweeps+1);
	    	sumDiffSquaredMacroPixels = 0;
			for(int k = measureW; k <= (7 * previewSizeX / 8);k++) {
				int pixel1 = measureY * previewSizeX + k;
				int diff = (data[pixel1-1] & 0xff) - (data[pixel1+1] & 0xff); 
				sumDiffSquaredMacroPixels += diff * diff;
			}
			sumDiffSquaredMacroPixels /= previewSizeX;
	    	Log.i("DorlaRo",
	    			"ImageTooBlurry measuring Sum=" + sumDiffSquaredMacroPixels + " for line Y=" + measureY);
	    	if(sumDiffSquaredMacroPixels > 256) return(false);
		}
    	return(true);
	}

	private class PreviewCallback implements Camera.PreviewCallback {
		@Override
		public void onPreviewFrame(byte[] data,Camera cam) {
			// A pending result is handled before any decode and cleared before StopCamera, so only
			// one frame acts on it.
			if(fileToDisplay != null) {
				String inFileName = fileToDisplay;
				fileToDisplay = null;
				StopCamera();
				WebView viewInstance = new WebView(thisActivity);
				viewInstance.clearCache(true);
				viewInstance.getSettings().setBuiltInZoomControls(true);
				viewInstance.getSettings().setSupportZoom(true);
				viewInstance.getSettings().setAllowFileAccess(true);
				String htmlFileName = "file://" + pathToTempFiles.getAbsolutePath() + "/" + inFileName;
				Log.i("DorlaRo", "Loading HTML File: " + htmlFileName);
				viewInstance.loadUrl(htmlFileName);
				// The button strip becomes the base view, and the WebView covers the top five
				// sixths, leaving the strip's touch area exposed.
				setContentView(buttonView);
				addContentView(viewInstance,new ViewGroup.LayoutParams(canvasSizeX, canvasSizeY*5/6));
			} else if(bgData == null)
			{
				// Keeps the camera's frame array by reference; it also marks the decoder as busy
				// until a background task clears it.
				bgData = data;
				AsyncTask.execute(new BackgroundTryDecode());
			}
		}
	}

	/**
	 * Writes a 32-bit value little-endian, least significant byte first, as BMP header fields are
	 * stored.
	 */
	private void PutLongInBytes(byte[] targetArray, int index, int longToPut) {
		targetArray[index+0] = (byte) ((longToPut >>  0) & 0xff); 
		targetArray[index+1] = (byte) ((longToPut >>  8) & 0xff); 
		targetArray[index+2] = (byte) ((longToPut >> 16) & 0xff); 
		targetArray[index+3] = (byte) ((longToPut >> 24) & 0xff); 
	}
	
	/**
	 * Builds an 8-bit indexed BMP: the 54-byte file and info headers, then 256 four-byte palette
	 * entries from offset 54, giving 54 + 1024 = 1078 bytes before the pixels. The header fields
	 * hold the file size, the pixel data offset, the 40-byte info header size, the width and the
	 * height.
	 */
	private void SaveBitmap(byte[] imgData, int sizeX, int sizeY, String destName) {
		try {
			byte bitmapHeader[] = new byte[1078];
			
			// For example, 640x720 gives 460800 + 1078 = 461878 bytes.
			int fileSize = sizeX * sizeY + bitmapHeader.length;
			bitmapHeader[0] = 0x42;
			bitmapHeader[1] = 0x4d;
			PutLongInBytes(bitmapHeader,2,fileSize);
			PutLongInBytes(bitmapHeader,6,0);
			PutLongInBytes(bitmapHeader,10,bitmapHeader.length);
			PutLongInBytes(bitmapHeader,14,40);
			PutLongInBytes(bitmapHeader,18,sizeX);
			PutLongInBytes(bitmapHeader,22,sizeY);
			PutLongInBytes(bitmapHeader,26,0x80001);
			PutLongInBytes(bitmapHeader,30,0);
			PutLongInBytes(bitmapHeader,34,0);
			PutLongInBytes(bitmapHeader,38,11811);
			PutLongInBytes(bitmapHeader,42,11811);
			PutLongInBytes(bitmapHeader,46,0);
			PutLongInBytes(bitmapHeader,50,0);
			
			for(int paletteIndex=0; paletteIndex < 256; paletteIndex++)
				switch(paletteIndex + 4) {
				case 0:
					bitmapHeader[54+paletteIndex*4+0] = 0;
					bitmapHeader[54+paletteIndex*4+1] = 0;
					bitmapHeader[54+paletteIndex*4+2] = (byte) 255;
					break;
				case 1:
					bitmapHeader[54+paletteIndex*4+0] = 0;
					bitmapHeader[54+paletteIndex*4+1] = (byte) 255;
					bitmapHeader[54+paletteIndex*4+2] = 0;
					break;
				case 2:
					bitmapHeader[54+paletteIndex*4+0] = (byte) 255;
					bitmapHeader[54+paletteIndex*4+1] = 0;
					bitmapHeader[54+paletteIndex*4+2] = 0;
					break;
				case 3:
					bitmapHeader[54+paletteIndex*4+0] = 0;
					bitmapHeader[54+paletteIndex*4+1] = (byte) 255;
					bitmapHeader[54+paletteIndex*4+2] = (byte) 255;
					break;
				default:
					bitmapHeader[54+paletteIndex*4+0] = (byte) paletteIndex;
					bitmapHeader[54+paletteIndex*4+1] = (byte) paletteIndex;
					bitmapHeader[54+paletteIndex*4+2] = (byte) paletteIndex;
				}
			
			File bitmapFile = new File(pathToDorlaRo,destName);
			try(FileOutputStream out = new FileOutputStream(bitmapFile)) {
				out.write(bitmapHeader);
				// A BMP with positive height stores its bottom row first, so rows are written from
				// the last one back to the first.
				for(int j = 0; j < sizeY; j++) out.write(imgData,sizeX*(sizeY-1-j),sizeX);
			}
		}
		catch(Exception e) {
			Log.e("DorlaRo","DorlaRo SaveBitmap: " + e.getMessage());
		}
	}
	
	/**
	 * Mirrors SaveBitmap. The header bytes land at the start of imgData, then the rows are read
	 * bottom-up into their top-down positions.
	 */
	private void LoadBitmap(byte[] imgData, int sizeX, int sizeY, String srcName) {
		try {
			AssetManager assetManager = getAssets();
	    	InputStream inputStream = assetManager.open(srcName);
	    	inputStream.read(imgData, 0, 1078);
			for(int j = 0; j < sizeY; j++) inputStream.read(imgData,sizeX*(sizeY-1-j),sizeX);
	    	inputStream.close();
		}
		catch(Exception e) {
			Log.e("DorlaRo","DorlaRo LoadBitmap: " + e.getMessage());
		}
	}
	
	private class BackgroundTryDecode implements Runnable {

		public void run() {
			boolean directBufferSuccess = false;
			try {
				// Copies just the luminance plane into a direct buffer that the native code can
				// read. If that fails, bgData is cleared so the next frame gets a try.
				directBuffer = ByteBuffer.allocateDirect(previewSizeX * previewSizeY);
				directBuffer.put(bgData,0,previewSizeX * previewSizeY);
				directBufferSuccess = true;
			}
			catch(Exception e) {
				Log.e("DorlaRo","DorlaRo directBuffer: " + e.getMessage());
			}
			if(!directBufferSuccess) {
				bgData = null;
				return;
			}


			// On timeout a message replaces the decode. A bgRetCode of length + 1 covers only the
			// text and its zero, so BackgroundPostDecode finds a payload length of 0.
			if(System.currentTimeMillis() > timeOfLastActivity + programTimeout) {
				decodedText = "No barcode was actually read.  This message appears if nothing is read for "
						+ (programTimeout/1000)
						+ " seconds.  This prevents battery drain from the camera being left on inadvertently.";
				bgRetCode = decodedText.length() + 1;
				AsyncTask.execute(new BackgroundPostDecode());
				return;
			}
			
			boolean hdSecurLink = clickHDSecurLink; // read once: a tap may set it at any time
			// Saves the whole NV21 frame, 3/2 of the luminance rows. Attempt 7 is named "X07.bmp".
			if((pathToDorlaRo != null) && (!hdSecurLink)) if(++attempts < 100) {
				String fileName = "X" + attempts/10 + (attempts % 10) + ".bmp";
				SaveBitmap(bgData,previewSizeX,previewSizeY * 3 / 2, fileName);
				Log.i("DorlaRo","DorlaRo: saved " + fileName);
			}

			int retcode = 0;

			if(!hdSecurLink) {
				Log.i("DorlaRo", "DorlaRo: calling DecodeDorlaRo(" + previewSizeX + ", " + previewSizeY + ")");
				retcode = DecodeDorlaRo(directBuffer, previewSizeX, previewSizeY);
				Log.i("DorlaRo", "DorlaRo: back from DecodeDorlaRo with retCode = " + retcode);
			}
			
			if(hdSecurLink) {
				retcode = DecodeDorlaRo(directBuffer, 0, 0);
				Log.i("DorlaRo", "DorlaRo: DecodeDorlaRo(0, 0) returned " + retcode);
			}
			if(hdSecurLink) clickHDSecurLink = false;
			else if((pathToDorlaRo != null) && (attempts < 100)) {
				String fileName = "X" + attempts/10 + (attempts % 10) + ".bmp";
				File bitmapFile = new File(pathToDorlaRo, fileName);
				if(retcode > 0)
					bitmapFile.renameTo(new File(bitmapFile.getAbsolutePath().replace('X', 'P')));
				else
					bitmapFile.renameTo(new File(bitmapFile.getAbsolutePath().replace('X', 'F')));
			}

			// A non-positive result frees the frame so the next preview frame is tried.
			if(retcode <= 0)
				bgData = null;
			else {
				directBuffer.rewind();
				directBuffer.get(bgData, 0, retcode);
				decodedText = "";
				// The text ends at the first zero byte, and each byte becomes one char from 0 to
				// 255. bgData stays set, which keeps new frames out until BackgroundPostDecode
				// finishes.
				for(int j = 0; bgData[j] != 0; j++)
					decodedText += (char) (bgData[j] & 0xff);
				bgRetCode = retcode;
				AsyncTask.execute(new BackgroundPostDecode());
			}
		}

	}

	private void speech(String text) {
		// Text of 3900 chars or more is split into chunks, each ending at the first space at least
		// 3900 chars past the chunk's start, or at the end of the text. The chunks are queued with
		// QUEUE_ADD so they play in order. 8000 chars give 2 + 1 = 3 chunks. Shorter text uses
		// QUEUE_FLUSH, which cuts off anything still being spoken.
		if(text.length() >= 4000 - 100) {  // Text too long; split into chunks
			ArrayList<String> list = new ArrayList<String>();
			int maxLength = 4000 - 100;
			int textLength = text.length();
			int chunkCount = textLength / maxLength + ((textLength % maxLength) == 0 ? 0 : 1);
			int offset = 0;
			int boundary = text.indexOf(" ", maxLength);
			if(boundary < 0)
				boundary = textLength;

			for(int chunkNumber = 1; chunkNumber <= chunkCount; chunkNumber++) {
				list.add(text.substring(offset, boundary));
				offset = boundary;

				if(offset + maxLength < textLength)
					boundary = text.indexOf(" ", offset + maxLength);
				else
					boundary = textLength;
				if(boundary < 0)
					boundary = textLength;
			}
			for(int q = 0; q < list.size();q++)
				myTTS.speak(list.get(q), TextToSpeech.QUEUE_ADD, null);
		}
		else
			myTTS.speak(text, TextToSpeech.QUEUE_FLUSH, null);
	}
	
	private class BackgroundPostDecode implements Runnable {

		public void run() {
			// Works on local copies because the fragment merge below can replace the data and its
			// length without touching bgData.
			byte[] savedBgData = bgData;
			int savedBgRetCode = bgRetCode;
			String outFileName = null;
			boolean isJpeg = false, isZip = false, isPng = false;
			int xPercent = 0, yPercent = 0;
			int tildePosition;

			Log.i("DorlaRo",
					"DorlaRo postDecodeTask running with bgRetCode = "
							+ bgRetCode + " and decodedText = " + decodedText);

			// A '~' means the result continues in a stored file. The text up to and including the
			// first tilde is a file name prefix, searched first among the top-level assets and
			// then in pathToTempFiles, and the first match is used.
			if ((tildePosition = decodedText.indexOf('~')) >= 0) {
				AssetManager am = getAssets();
				InputStream fragmentStream = null;
				for (int pass = 0; pass < 2; pass++) {
					try {
						String files[] = null;
						if (pass == 0)
							files = am.list("");
						else
							files = pathToTempFiles.list();
						for (String fileName : files) {
							if (fileName.startsWith(
											decodedText.substring(0,
													tildePosition + 1))) {
								if (pass == 0) {
									fragmentStream = am.open(fileName);
									break;
								} else {
									fragmentStream = new FileInputStream(new File(pathToTempFiles, fileName));
									break;
								}
							}
						}
					} catch (Exception e) {
						fragmentStream = null;
					}
					if (fragmentStream != null)
						break;
				}
				if (fragmentStream != null) {
					byte[] buffer = new byte[65536];
					int acquired;
					// The new data is the bytes after the tilde up to the end of the native
					// result, followed by the fragment's contents block by block. For example,
					// retcode 20 with the tilde at index 4 gives a 15-byte start.
					savedBgData = new byte[savedBgRetCode - tildePosition - 1];
					System.arraycopy(
							bgData,
							tildePosition + 1,
							savedBgData, 0,
							savedBgData.length);
					// With the prefix removed from both text and data, decodedText.length() + 1
					// still points just past the text's zero byte.
					decodedText = decodedText.substring(tildePosition + 1);
					do {
						try {
							acquired = fragmentStream.read(buffer);
						} catch (Exception e) {
							acquired = -1;
						}
						if (acquired < 0) {
							try {
								fragmentStream.close();
							} catch (Exception e) {
							}
							savedBgRetCode = savedBgData.length; // Actual size of ZIP file
							break;
						}
						byte[] tempBuffer = new byte[savedBgData.length + acquired];
						System.arraycopy(savedBgData, 0, tempBuffer, 0, savedBgData.length);
						System.arraycopy(buffer, 0, tempBuffer, savedBgData.length, acquired);
						savedBgData = tempBuffer;
					} while (true);
				}
			}

			byte[] data = savedBgData;
			int retcode = savedBgRetCode;
			// The payload follows the text and its zero byte. Text "Hi" with retcode 10 gives
			// headerOffset 3 and a payload of 7 bytes.
			int headerOffset = decodedText.length() + 1;
			int headLength = retcode - headerOffset;
			if (headLength > 0) {
				// The payload type comes from its first two bytes: FF D8 for JPEG, 89 50 for PNG,
				// and 50 4B ("PK") for ZIP.
				isJpeg = (((data[headerOffset] & 0xff) == 0xff) && ((data[headerOffset + 1] & 0xff) == 0xd8));
				isPng = (((data[headerOffset] & 0xff) == 0x89) && ((data[headerOffset + 1] & 0xff) == 0x50));
				isZip = (((data[headerOffset] & 0xff) == 0x50) && ((data[headerOffset + 1] & 0xff) == 0x4b));
			}

			speakableText = "";
			if (isZip) {
				DorlaRoZipManager zipManager = new DorlaRoZipManager();
				outFileName = zipManager.unZip(data, headerOffset, headLength,
						pathToTempFiles.getAbsolutePath());
				speakableText = zipManager.GetSpeakableText();
				// A name starting with "*" means the unzipped file is shown with no text. Whenever
				// unZip returns a name, the HTML block below is skipped and that file is displayed
				// directly.
				if (outFileName == null)
					decodedText = "Internal zip error";
				else if (!outFileName.startsWith("*"))
					decodedText = "<html><img src=\"" + outFileName + "\"></html>";
				else {
					decodedText = "";
					outFileName = outFileName.substring(1);
				}
			} else if ((isJpeg || isPng) && (overlayPicture = BitmapFactory.decodeByteArray(data,headerOffset, headLength)) != null) {
				float scaleFactor;
				// An image alone is fitted to the whole canvas; with text it is held to half the
				// height and a third of the width. For a 400x300 image on 1280x720: 360/300 = 1.2,
				// 1.2*3*400 = 1440 > 1280, so the scale becomes 426/400 and the image is 426x319.
				if (decodedText.length() == 0) {
					scaleFactor = canvasSizeY / (float) overlayPicture.getHeight();
					if (scaleFactor * overlayPicture.getWidth() > canvasSizeX)
						scaleFactor = canvasSizeX / (float) overlayPicture.getWidth();
				} else {
					scaleFactor = (canvasSizeY / 2) / (float) overlayPicture.getHeight();
					if (scaleFactor * 3 * overlayPicture.getWidth() > canvasSizeX)
						scaleFactor = (canvasSizeX / 3) / (float) overlayPicture.getWidth();
				}
				int scaledWidth = (int) (overlayPicture.getWidth() * scaleFactor);
				int scaledHeight = (int) (overlayPicture.getHeight() * scaleFactor);
				// Rounded percentages of the canvas: (42600 + 640) / 1280 = 33 and (31900 + 360) /
				// 720 = 44 for the example above.
				xPercent = (scaledWidth * 100 + canvasSizeX / 2) / canvasSizeX;
				yPercent = (scaledHeight * 100 + canvasSizeY / 2) / canvasSizeY;
				scaledPicture = Bitmap.createScaledBitmap(overlayPicture, scaledWidth, scaledHeight, false);
				try {
					String tempFileName = "Embedded.jpg";
					File tempFilePointer = new File(pathToTempFiles, tempFileName);
					try (FileOutputStream jpegStream = new FileOutputStream(tempFilePointer)) {
						scaledPicture.compress(Bitmap.CompressFormat.JPEG, 90,
								jpegStream);
					}
					outFileName = tempFileName;
				} catch (Exception e) {
					decodedText = "JPEG error: " + e.getMessage();
				}
			} else if (headLength > 0)
				decodedText = "Unknown file format";

			// Writes Decoded.html for plain text, images and errors; a ZIP that produced a file
			// skips this.
			if (!isZip || outFileName == null) {
				speakableText = RemoveHtmlTags(decodedText);

				try {
					String textToPut = decodedText.replace("\n", "\n<br>\n");
					// A 720-pixel canvas gives 14, which is raised to the 20-pixel minimum.
					int fontSize = canvasSizeY / 50;
					if (fontSize < 20)
						fontSize = 20;
					String newDecodedText = "<p style=\"font-size:" + fontSize
							+ "px\">" + textToPut + "</p></body></html>";
					if (outFileName != null)
						newDecodedText = "<img src=\"file://"
								+ pathToTempFiles + "/" + outFileName
								+ "\" style=\"float:right;width:"
								+ xPercent + "%;height:" + yPercent + "%\">"
								+ newDecodedText;
					newDecodedText = "<html><body>"
							+ "<meta charset=\"UTF-8\">" + newDecodedText;

					// adds any icon overlay to the top of the decoded text
					// view.
					if (m_UseHalalSkins) {
						newDecodedText = "<p><img src = \"halal_logo.png\" "
								+ "style = \"float:right;width:180px;height:86px;\";"
								+ ">" + newDecodedText;
						newDecodedText = newDecodedText + "</p>";
					}

					String outRelative = "Decoded.html";
					outFileName = outRelative;
					File outputFile = new File(pathToTempFiles, outRelative);
					try (FileOutputStream writeStream = new FileOutputStream(
							outputFile)) {
						// Each char is written as its low 8 bits, one byte per char.
						byte[] asciiChars = new byte[newDecodedText.length()];
						for (int q = 0; q < newDecodedText.length(); q++)
							asciiChars[q] = (byte) (newDecodedText.charAt(q) & 0xFF);
						writeStream.write(asciiChars);
					}
				} catch (Exception e) {
					Log.e("DorlaRo",
							"DorlaRo postDecodeTask: " + e.getMessage());
				}
			} 
			// Set before bgData is cleared, so the next frame shows the page rather than starting
			// a new decode.
			fileToDisplay = outFileName;
			bgData = null;

			Log.i("DorlaRo",
					"DorlaRo postDecodeTask stopping with fileToDisplay = "
							+ fileToDisplay);
		}

	}

	/**
	 * Runs speech off the UI thread.
	 */
	class SpeakTask extends AsyncTask<String, Void, Long> {

			@Override
			protected Long doInBackground(String... strings) {
				String text = strings[0];
				speech(text);
				return 0L;
			}

	}

	private class ButtonView extends View {

		Paint paint;

		public ButtonView(Context context) {
			super(context);
			paint = new Paint();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			Log.i("DorlaRo", "DorlaRo: onTouchEvent recorded action "
					+ event.getAction());
			// Only the bottom sixth of the screen is the button strip. Touches above it return
			// false, so this view does not consume them.
			if (event.getRawY() < canvasSizeY * 5 / 6)
				return false;
			if ((event.getAction() == MotionEvent.ACTION_DOWN)
					&& (System.currentTimeMillis() - timeOfLastButton >= 200)) {
				timeOfLastButton = System.currentTimeMillis();
				timeOfLastActivity = timeOfLastButton;
				// Four equal slots: 11-14 while the camera is open and 21-24 on the result screen.
				// At 1280 wide, x = 700 gives slot 2, which is 13 (HDSecurLink) while scanning and
				// 23 (Speak) after a result. Slot 12 has no action and an empty label.
				int whichButton = 11 + (int) (event.getRawX() * 4 / canvasSizeX);
				if (camera == null)
					whichButton += 10;
				Log.i("DorlaRo", "DorlaRo: which = " + whichButton);
				switch (whichButton) {
				case 11: // LED toggle
					// UNKNOWN and NOT_AVAILABLE ignore the tap.
					switch (LEDstate) {
					case ON:
						SetParameterButIgnoreError(camera, "flash-mode", Camera.Parameters.FLASH_MODE_OFF);
						LEDstate = LEDstates.OFF;
						invalidate();
						break;
					case OFF:
						SetParameterButIgnoreError(camera, "flash-mode",
								Camera.Parameters.FLASH_MODE_TORCH);
						LEDstate = LEDstates.ON;
						invalidate();
					}
					break;
				case 13: // HDSecurLink
					clickHDSecurLink = true;
					break;
				case 21: // Scan again
					// Rebuilds the preview; the camera reopens through surfaceChanged.
					CreatePreviewWindow();
					return true;
				case 14: // Exit
				case 24: // Exit
					StopCamera();
					DecodeDorlaRo(null, 0, 0);
					finish();
					break;
				case 22: // Go to website
					// Matches the condition onDraw uses to draw this label enabled.
					if (decodedText.startsWith("http")) {
						Intent browserIntent = new Intent(	Intent.ACTION_VIEW, Uri.parse(decodedText));
						startActivity(browserIntent);
						finish();
					}
					break;
				case 23: // Speak
					new SpeakTask().execute(speakableText);
					break;
				default:
				}
				return true;
			}

			Log.i("DorlaRo",
					"DorlaRo: ignoring onTouchEvent because it was too soon since the last button press");
			// Debounced and non-down events still count as activity and are consumed.
			timeOfLastActivity = System.currentTimeMillis();
			return true;
		}

		/**
		 * Slot n runs from (1 + 6n)/25 to (6 + 6n)/25 of the width: five units wide with one-unit
		 * gaps, so at 1280 slot 0 spans 51 to 307 pixels. The label is centered using the sum of
		 * its glyph widths, and its baseline sits half the text size below the strip's middle.
		 */
		void DrawLabel(Canvas canvas, Paint paint, String label, int button, boolean enabled) {
			float[] charWidths = new float[label.length()];
			paint.getTextWidths(label, 0, label.length(), charWidths);
			float cumulativeWidth = 0;
			for(int j = 0; j < label.length(); j++)
				cumulativeWidth += charWidths[j];
			float xLabelLeft = (canvasSizeX * (1 + button * 6) / 25);
			float yLabelTop = canvasSizeY * 5 / 6;
			float xLabelRight = canvasSizeX * (6 + button * 6) / 25;
			float yLabelBottom = canvasSizeY;
			if(enabled) paint.setColor(Color.GRAY);
			else paint.setColor(Color.DKGRAY);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(xLabelLeft,yLabelTop,xLabelRight,yLabelBottom,paint);
	    	if(enabled) paint.setColor(Color.BLUE);
	    	else paint.setColor(Color.GRAY);
			canvas.drawText(label,xLabelLeft + (xLabelRight-xLabelLeft-cumulativeWidth)/2.0f,(yLabelTop+yLabelBottom+paint.getTextSize())/2.0f,paint);
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
	    	// Text size is a twentieth of the height, for example 36 pixels at 720.
	    	paint.setTextSize(canvasSizeY / 20);
	    	paint.setAntiAlias(true);
	    	if(camera == null) {
	    		DrawLabel(canvas, paint, "Scan again",0,true);
	    		DrawLabel(canvas, paint, "Go to website",1,decodedText.startsWith("http"));
				DrawLabel(canvas, paint, "Speak text", 2, true);
	    	} else {
				// While LEDstate is UNKNOWN, slot 0 draws no label.
				switch (LEDstate) {
				case ON:
					DrawLabel(canvas, paint, "LED OFF", 0, true);
					break;
				case OFF:
					DrawLabel(canvas, paint, "LED ON", 0, true);
					break;
				case NOT_AVAILABLE:
					DrawLabel(canvas, paint, "LED n/a", 0, false);
					break;
				}
	    		DrawLabel(canvas, paint, "", 1, true);
	    		DrawLabel(canvas, paint, "HDSecurLink", 2, true);
	    	}
	    	DrawLabel(canvas, paint, "Exit " + VERSION_LABEL, 3, true);
		}
	}

	/**
	 * Used only to learn the surface size and start the camera. surfaceChanged records the size
	 * first because StartPreview reads it.
	 */
	class Preview extends SurfaceView implements SurfaceHolder.Callback {
		
		Preview(Context context) {
			super(context);
			SurfaceHolder holder = this.getHolder();
			holder.addCallback(this);
		}

		public void surfaceChanged(SurfaceHolder holder,int format,int width,int height) {
			canvasSizeX = width;
			canvasSizeY = height;
			StartPreview(holder);
		}

		public void surfaceCreated(SurfaceHolder holder) {
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
		}
	}

	@Override
	public void onInit(int initValue) {

	}
	public void onClick(View v) {}
}
