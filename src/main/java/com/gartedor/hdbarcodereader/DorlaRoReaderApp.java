package com.gartedor.hdbarcodereader;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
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

import com.dorlaro.hdbarcodereader.DorlaRoZipManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DorlaRoReaderApp extends Activity implements View.OnClickListener, TextToSpeech.OnInitListener
{
	final String VERSION_LABEL = "V5.6";
	boolean m_UseHalalSkins = true;
	static
		{
		System.loadLibrary("dorlaro");
		}

	public native int DecodeDorlaRo(ByteBuffer inBuf, int imgWidth, int imgHeight);

	public enum LEDstates { UNKNOWN, NOT_AVAILABLE, OFF, ON };

	LEDstates LEDstate = LEDstates.UNKNOWN;		// LEDstate.UNKNOWN = LED state not yet determined
	boolean clickHDSecurLink = false;

	Camera camera = null;
	int attempts = 0;
	int canvasSizeX = 0, canvasSizeY = 0, previewSizeX = 0, previewSizeY = 0;
	int programTimeout = 120000;
	int bgRetCode = 0;
	long timeOfLastActivity = 0, timeOfLastButton = 0;
	String decodedText = "", speakableText = "";
	ByteBuffer directBuffer = null;
	byte[] bgData = null;
	String fileToDisplay = null;
	File pathToDorlaRo = null;
	File pathToTempFiles = null;
	void PlaceAssetFileOnDisk(String sAssetFileName)
		{
		try
			{
			String sFullFileName = pathToTempFiles.getAbsolutePath() + "/" + sAssetFileName;
			File file = new File(sFullFileName);
			if (!file.exists())
				{
				AssetManager assetManager = getAssets();
				if (assetManager != null)
					{
					try (InputStream in = assetManager.open(sAssetFileName); OutputStream out = new FileOutputStream(file))
						{
						if (in != null)
							{
							copyFile(in, out);
							}
						}
					}
				}
			}
		catch (IOException e)
			{
			Log.e("tag", "Failed to copy asset file: " + sAssetFileName, e);
			}
		}
	private void copyFile(InputStream in, OutputStream out) throws IOException
		{
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1)
			{
			out.write(buffer, 0, read);
			}
		}
	Bitmap overlayPicture = null, scaledPicture = null;
	TextToSpeech myTTS = null;
	ButtonView buttonView = null;
	Activity thisActivity = null;
	View CustomSkinView = null;

	void LoadPreAuthFile()
		{
		try 
			{
			byte[] bmpBuf = new byte[10584];
			String fName = "/storage/sdcard1/DCIM/Camera/Auth_8Bits.bmp";
			LoadBitmapFromSDCard(bmpBuf, 108, 98, fName);
			ByteBuffer directBuffer = ByteBuffer.allocateDirect(10584);
			directBuffer.put(bmpBuf, 0, 10584);
			int iResult = DecodeDorlaRo(directBuffer, 108, 98);
			Log.e("DorlaRo", "LoadPreAuthFile returned " + iResult);
			} 
		catch (Exception e)
			{
			Log.e("DorlaRo", "LoadPreAuthFile: " +  e.getMessage());
			}
		}
	void TestBadFile()
		{
		LoadPreAuthFile();
		byte[] bmpBuf = new byte[16831520];
		LoadBitmapFromSDCard(bmpBuf, 4720, 3566, "/storage/sdcard1/DCIM/Camera/invoice-210241024_r3_v2.bmp");
		ByteBuffer directBuffer = ByteBuffer.allocateDirect(16831520);
		directBuffer.put(bmpBuf, 0, 16831520);
		try{
			int resultCode = DecodeDorlaRo(directBuffer, 4720, 3566);
			Log.e("DorlaRo", "TestBadFile returned " + resultCode);
			} 
		catch (Exception e)
			{
			Log.e("DorlaRo", "DorlaRo TestBadFile: " +  e.getMessage());
			}
		}
	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);

		try
			{
			if (PermissionChecker.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED 
					|| PermissionChecker.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)	
				{
				String[] permissions = {Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE};
				ActivityCompat.requestPermissions(DorlaRoReaderApp.this, permissions,1);
				}
			
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

			timeOfLastActivity = System.currentTimeMillis();
			myTTS = new TextToSpeech(this, this);

			// Get rid of temporary files left over from prior sessions
			pathToDorlaRo = new File(Environment.getExternalStorageDirectory(), "HD Barcode");
			if (pathToDorlaRo.exists())
				{
				pathToTempFiles = pathToDorlaRo;
				for (String fName : pathToTempFiles.list())
					{
					File f = new File(pathToDorlaRo, fName);
					f.delete();
					}
				}
			else
				{
				pathToTempFiles = getApplicationContext().getFilesDir();
				pathToDorlaRo = null;
				}
			} 
		catch (Exception e)
			{
			Log.e("DorlaRo", "DorlaRo onCreate: " +  e.getMessage());
			}

		// Place asset files on disk
		PlaceAssetFileOnDisk("logosm.png");
		PlaceAssetFileOnDisk("style.css");
		if (m_UseHalalSkins == true)
			{
			PlaceAssetFileOnDisk("halal_logo.png");
			}
		}

	@Override
	public void onClick(View v)
		{
		return;	// Touches are handled by buttonView onTouchEvent
		}
	@Override
	protected void onResume()
		{
		super.onResume();

		// Exit the application if it hasn't been active for programTimeout milliseconds
		if (System.currentTimeMillis() > timeOfLastActivity + programTimeout)
			{
			finish();
			}
		else
			{
			// Restart the preview and reset the inactivity timer
			CreatePreviewWindow();
			timeOfLastActivity = System.currentTimeMillis();
			}
		}

	protected void onPause()
		{
		super.onPause();
		StopCamera();
		}

	protected void onDestroy()
		{
		super.onDestroy();

		if (myTTS != null)
			{
			myTTS.shutdown();
			myTTS = null;
			}
		}

	void AddCustomSkinView()
		{
		if(m_UseHalalSkins == true)
			{
			//Inflater object from XML
			CustomSkinView = LayoutInflater.from(getBaseContext()).inflate(R.layout.overlay, null);
			//Layout parameters
			ViewGroup.LayoutParams LayoutParameters = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			//Adding the layout
			addContentView(CustomSkinView, LayoutParameters);
			}		
		}
	void CreatePreviewWindow()
		{
		try
			{
			Preview preview = new Preview(this);
			setContentView(preview);
			buttonView = new ButtonView(this);
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			addContentView(buttonView, layoutParams);		
			AddCustomSkinView();		
			} 
		catch (Exception e)
			{
			Log.e("DorlaRo", "DorlaRo CreatePreviewWindow: " +  e.getMessage());
			}
		}
	void SetParameterButIgnoreError(Camera camera, String setting, String value)
		{
		try
			{
			Camera.Parameters parameters = camera.getParameters();
			parameters.set(setting, value);
			camera.setParameters(parameters);
			}
		catch (Exception e)
			{
			// This is a specialized function to handle ignorable exceptions
			// for example, when the hardware allows LED control without the software claiming support for it
			}
		}
	void StartPreview(SurfaceHolder holder)
		{
		try
			{
			clickHDSecurLink = false;
			thisActivity = this;
			camera = Camera.open();
			Camera.Parameters params = camera.getParameters();
			switch (LEDstate)
				{
			case UNKNOWN:
				LEDstate = LEDstates.NOT_AVAILABLE;
				params = camera.getParameters();
				List<String> list = params.getSupportedFlashModes();
				if (list != null && list.contains(Camera.Parameters.FLASH_MODE_TORCH))
					{
					params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					LEDstate = LEDstates.ON;
					}
				break;

			case ON:
				params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				break;
				}

			if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
				{
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				}
			if (canvasSizeY == 552)
				{
				// Device with a 552-pixel high canvas
				params.setPreviewSize(1024, 560);
				}
			else if (canvasSizeX == 1280 && canvasSizeY == 720)
				{
				// Device with a 1280x720 canvas
				params.setPreviewSize(1280, 720);
				}
			else
				{
				// Pick a large preview size and set it (may fail, but the settings will remain unaffected if it does)
				List<Camera.Size> sizes = params.getSupportedPreviewSizes();
				for (int i = 0; i < sizes.size(); ++i)
					{
					Camera.Size size = sizes.get(i);
					Log.i("DorlaRo","DorlaRo supported preview size " + size.width + "x" + size.height);
					if (size.width * size.height > previewSizeX * previewSizeY)
						{
						try
							{
							previewSizeX = size.width;
							previewSizeY = size.height;
							params.setPreviewSize(size.width, size.height);
							}
						catch (Exception e)
							{
							// Log it if the preview size is rejected and move to the next choice
							Log.e("DorlaRo", "DorlaRo setPreviewSize: " +  e.getMessage());
							}
						}
					}
				}
			camera.setParameters(params);

			previewSizeX = params.getPreviewSize().width;
			previewSizeY = params.getPreviewSize().height;
			Log.i("DorlaRo","DorlaRo using preview size " + previewSizeX + "x" + previewSizeY);

			camera.setPreviewDisplay(holder);
			camera.startPreview();
			camera.setPreviewCallback(new PreviewCallback());
			}
		catch (Exception e)
			{
			Log.e("DorlaRo", "DorlaRo StartPreview: " +  e.getMessage());
			}
		}	
	void StopCamera()
		{
		Log.i("DorlaRo", "DorlaRo StopCamera() called");
		try
			{
			if (camera != null)
				{
				// Make sure all camera settings are reverted back to default
				// Or else apps associated with the camera may not be happy...
				SetParameterButIgnoreError(camera, "flash-mode", Camera.Parameters.FLASH_MODE_OFF);

				camera.setPreviewCallback(null);
				camera.stopPreview();
				camera.release();
				camera = null;
				Log.i("DorlaRo", "DorlaRo camera is now null");
				}
			}
		catch (Exception e)
			{
			Log.e("DorlaRo", "DorlaRo StopCamera: " +  e.getMessage());
			}
		}

	@Override
	public void onInit(int status)
		{
		}

	class Preview extends SurfaceView implements SurfaceHolder.Callback
		{
		Preview(Context context)
			{
			super(context);
			SurfaceHolder holder = getHolder();
			holder.addCallback(this);
			}

		@Override
		public void surfaceCreated(SurfaceHolder holder)
			{
			}
		@Override
		public void surfaceDestroyed(SurfaceHolder holder)
			{
			}
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
			{
			canvasSizeX = w;
			canvasSizeY = h;
			StartPreview(holder);
			}
		}

	private class ButtonView extends View
		{
		Paint paint = new Paint();

		public ButtonView(Context context)
			{
			super(context);
			}

		public boolean onTouchEvent(MotionEvent event)
			{
			int action = event.getAction();
			Log.i("DorlaRo", "DorlaRo: onTouchEvent recorded action " + action);

			int buttonTop = canvasSizeY * 5 / 6;
			if (event.getRawY() < buttonTop)
				{
				return false;	// Not a button press
				}

			long elapsedMillisSinceButtonPress = System.currentTimeMillis() - timeOfLastButton;
			if (action != MotionEvent.ACTION_DOWN || elapsedMillisSinceButtonPress < 200)
				{
				Log.i("DorlaRo", "DorlaRo: ignoring onTouchEvent because it was too soon since the last button press");
				timeOfLastActivity = System.currentTimeMillis();	// Count that as an activity
				return true;
				}
			
			timeOfLastButton = System.currentTimeMillis();
			timeOfLastActivity = timeOfLastButton;
			int xPosButton = (int) (event.getRawX() * 4 / canvasSizeX);
			int which = 11 + xPosButton;	// 11, 12, 13, 14, 21, 22, 23, 24
			if (camera == null)
				{
				which += 10;
				}
			Log.i("DorlaRo", "DorlaRo: which = " + which);

			switch (which)
				{
				case 11:	// Left LED control button
					switch (LEDstate)
						{
					case ON:	// Turn LED off
						SetParameterButIgnoreError(camera, "flash-mode", Camera.Parameters.FLASH_MODE_OFF);
						LEDstate = LEDstates.OFF;
						invalidate();
						break;

					case OFF:	// Turn LED on
						SetParameterButIgnoreError(camera, "flash-mode", Camera.Parameters.FLASH_MODE_TORCH);
						LEDstate = LEDstates.ON;
						invalidate();
						break;
						}
					break;

				case 13:	// HDSecurLink
					clickHDSecurLink = true;
					break;

				case 14:
				case 24:	// Exit HD Barcode program
					StopCamera();
					DecodeDorlaRo(null, 0, 0);
					finish();
					break;

				case 21:	// Scan another (go back to decoding mode)
					CreatePreviewWindow();
					break;

				case 22:	// Go to website
					if (decodedText.startsWith("http"))
						{
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(decodedText));
						startActivity(intent);
						finish();	// Close the app because we're now in the browser
						}
					break;

				case 23:	// Speak text
					new SpeakTask().execute(speakableText);
					break;
					}
			return true;
			}

		void DrawLabel(Canvas canvas, Paint paint, String label, int position, boolean isEnabled)
			{
			float[] widths = new float[label.length()];
			paint.getTextWidths(label, 0, label.length(), widths);
			float textWidth = 0;
			for (int i = 0; i < label.length(); ++i)
				{
				textWidth += widths[i];
				}
			float x0 = canvasSizeX * (1 + 6 * position) / 25;
			float y0 = canvasSizeY * 5 / 6;
			float x1 = canvasSizeX * (6 + 6 * position) / 25;
			float y1 = canvasSizeY;
			if (isEnabled)
				paint.setColor(Color.GRAY);
			else
				paint.setColor(Color.DKGRAY);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(x0, y0, x1, y1, paint);	// Draw a button

			if (isEnabled)
				paint.setColor(Color.BLUE);
			else
				paint.setColor(Color.GRAY);
			canvas.drawText(label, x0 + ((x1 - x0) - textWidth) / 2.f, (y0 + y1 + paint.getTextSize()) / 2.f, paint);
			}

		@Override
		protected void onDraw(Canvas canvas)
			{
			paint.setTextSize(canvasSizeY / 20);
			paint.setAntiAlias(true);
			
			if (camera == null)
				{
				// Post-processing screen with these buttons:
				// 1 - "Scan again"
				// 2 - "Go to website" - enabled if the resulting text starts with http
				// 3 - "Speak text"
				// 4 - Exit
				DrawLabel(canvas, paint, "Scan again", 0, true);
				DrawLabel(canvas, paint, "Go to website", 1, decodedText.startsWith("http"));
				DrawLabel(canvas, paint, "Speak text", 2, true);
				}
			else
				{
				// Choose the correct LED label when in decoding mode
				switch (LEDstate)
					{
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
			DrawLabel(canvas, paint, "Exit "+VERSION_LABEL, 3, true);
			}
		}

	class SpeakTask extends AsyncTask<String, Void, Long>
		{
		@Override
		protected Long doInBackground(String... params)
			{
			speech(params[0]);
			return 0L;
			}
		}
	private void speech(String text)
		{
		final int CUTOFF = 3900;	// maximum character limit for speech

		if (text.length() < CUTOFF)
			{
			myTTS.speak(text, TextToSpeech.QUEUE_FLUSH, null);	// Short enough for one shot
			}
		else
			{
			// Need to split it up in chunks, breaking at spaces
			int len = text.length();
			List<String> list = new ArrayList<String>();
			int n = len / CUTOFF + (len % CUTOFF == 0 ? 0 : 1);
			int prev = 0;
			int boundary = text.indexOf(" ", CUTOFF);
			if (boundary < 0)
				{
				boundary = len;
				}
			for (int i = 1; i <= n; ++i)
				{
				list.add(text.substring(prev, boundary));
				prev = boundary;
				boundary += CUTOFF;
				if (boundary < len)
					{
					boundary = text.indexOf(" ", boundary);
					if (boundary < 0)
						{
						boundary = len;
						}
					}
				else
					{
					boundary = len;
					}
				}
			for (int j = 0; j < list.size(); ++j)
				{
				myTTS.speak(list.get(j), TextToSpeech.QUEUE_ADD, null);	// Queue the pieces of the long speech
				}
			}
		}

	private class PreviewCallback implements Camera.PreviewCallback
		{
		@Override
		public void onPreviewFrame(byte[] yuv, final Camera camera)
			{
			if (fileToDisplay != null)
				{
				// There is a decoded file ready to display
				// The display is a simple web view pointing to the URL of the temporary file
				StopCamera();
 
				// Now we cover the camera preview surface with a WebView
		        final WebView webView = new WebView(thisActivity);
		        webView.getSettings().setBuiltInZoomControls(true);		    
		        webView.getSettings().setSupportZoom(true); 
		        webView.clearCache(true);
				String myUrl = "file://" + pathToTempFiles.getAbsolutePath() + "/" + fileToDisplay;
				Log.i("DorlaRo", "Loading HTML File: " +  myUrl);
				webView.loadUrl(myUrl);
				setContentView(buttonView);
				addContentView(webView, new ViewGroup.LayoutParams(canvasSizeX, canvasSizeY * 5/6));
				fileToDisplay = null;
				}
			else if (bgData == null)
				{
				// Nothing there currently and background decoder is not busy, so copy in this preview frame and scan it for a barcode
				bgData = yuv;
				AsyncTask.execute(new BackgroundTryDecode());
				}
			}
		}
	private class BackgroundTryDecode implements Runnable
		{
		public void run()
			{
			// Run asynchronously on its own thread
			// The purpose of this thread is to avoid dropping frames from the preview camera
			boolean directBufferSuccess = false;
			try
				{
				directBuffer = ByteBuffer.allocateDirect(previewSizeX * previewSizeY);
				directBuffer.put(bgData, 0, previewSizeX * previewSizeY);
				directBufferSuccess = true;
				}
			catch (Exception e)
				{
				Log.e("DorlaRo", "DorlaRo directBuffer: " +  e.getMessage());
				}

			if (!directBufferSuccess)
				{
				bgData = null;	// Mark this thread available for the next image from the camera
				return;
				}

			int retCode = 0;
			boolean hdSecurLink = clickHDSecurLink;	// Read once: a tap may set it at any time
			if (System.currentTimeMillis() > timeOfLastActivity + programTimeout)
				{
				// Too long without any success or activity - still running in the background
				decodedText = "No barcode was actually read.  This message appears if nothing is read for " 
						+ programTimeout / 1000 
						+ " seconds.  This prevents battery drain from the camera being left on inadvertently.";				 
				bgRetCode = decodedText.length() + 1;
				AsyncTask.execute(new BackgroundPostDecode());
				return;
				}
			else if (hdSecurLink == false && ++attempts < 100)
				{
				// Save the image as a file for later HDSecurLink analysis!
				String fileName = "X" + attempts / 10 + (attempts % 10) + ".bmp";
				SaveBitmap(bgData, previewSizeX, previewSizeY, fileName);
				Log.i("DorlaRo", "DorlaRo: saved " + fileName);
				}

			if (hdSecurLink == false)
				{
				Log.i("DorlaRo", "DorlaRo: calling DecodeDorlaRo(" + previewSizeX + ", " + previewSizeY + ")");
				retCode = DecodeDorlaRo(directBuffer, previewSizeX, previewSizeY);	// JNI will use directBuffer to hold decoded result
				Log.i("DorlaRo", "DorlaRo: back from DecodeDorlaRo with retCode = " + retCode);
				}
			if (hdSecurLink == true)
				{
				retCode = DecodeDorlaRo(directBuffer, 0, 0);	// HDSecurLink request
				Log.i("DorlaRo", "DorlaRo: DecodeDorlaRo(0, 0) returned " + retCode);
				}

			if (hdSecurLink == true)
				{
				clickHDSecurLink = false;
				}
			else if (pathToDorlaRo != null)
				{
				if (attempts < 100)
					{
					// Rename files to indicate whether they passed or failed
					String fileName = "X" + attempts / 10 + (attempts % 10) + ".bmp";
					File f = new File(pathToDorlaRo, fileName);
					if (retCode > 0)	// Decoded successfully
						f.renameTo(new File(f.getAbsolutePath().replace('X', 'P')));
					else								// Not able to read
						f.renameTo(new File(f.getAbsolutePath().replace('X', 'F')));
					}
				}
			if (retCode <= 0)
				{
				bgData = null;
				return;
				}

			// A barcode was decoded OK!
			// Take its text from the directBuffer and put it into the decoded string
			((Buffer) directBuffer).rewind();
			directBuffer.get(bgData, 0, retCode);	// Copy the decoded result back into bgData
			decodedText = "";
			for (int i = 0; bgData[i] != 0; ++i)
				{
				decodedText += (char)(bgData[i] & 255);	// Add until we get back to 0 terminator
				}

			bgRetCode = retCode;
			AsyncTask.execute(new BackgroundPostDecode());
			}		
		}
	private class BackgroundPostDecode implements Runnable
		{
		public void run()
			{
			// Run asynchronously on its own thread

			// Let's localize these variables...
			byte[] data = bgData;
			int retCode = bgRetCode;
			Log.i("DorlaRo", "DorlaRo postDecodeTask running with bgRetCode = " + bgRetCode + " and decodedText = " + decodedText);

			// Check for a '~' reference to a file holding the rest of the data, and assemble it from fragments if needed
			while (true)
				{
				int loc = decodedText.indexOf('~');	// This character is used as a separator in splitting up the file
				if (loc < 0)
					{
					break;	// No fragments, we're done
					}

				InputStream in = null;
				for (int pass = 0; pass < 2; ++pass)
					{
					try
						{
						String[] myList;
						AssetManager assetManager = getAssets();
						if (pass == 0)
							{
							myList = assetManager.list("");
							}
						else
							{
							myList = pathToTempFiles.list();
							}
						for (String fname : myList)
							{
							if (fname.startsWith(decodedText.substring(0, loc + 1)))
								{
								if (pass == 0)
									{
									in = assetManager.open(fname);
									}
								else
									{
									in = new FileInputStream(new File(pathToTempFiles, fname));
									}
								break;
								}
							}
						}
					catch (Exception e)
						{
						in = null;
						}
					if (in != null)
						{
						break;	// Stop scanning when we find a file opened successfully
						}
					}
				if (in == null)
					{
					break;	// We couldn't open the file whose name was sent in the decoded text
					}

				// Copy the fragment in decoded text into the byte array holding the decoded text, 
				// then copy the rest of the data from the associated file into the array
				byte[] buf = new byte[65536];
				int header = loc + 1;	// Take only the part after the ~ in the decoded text
				data = new byte[retCode - header];
				System.arraycopy(bgData, header, data, 0, retCode - header);	// Remaining fragment from barcode
				decodedText = decodedText.substring(header);
				while (true)
					{
					// Append this chunk to the end of the decoded byte array
					int nread = -1;
					try
						{
						nread = in.read(buf);
						} 
					catch (Exception e)
						{
						}
					if (nread < 0)
						{
						break;
						}
					byte[] dataNew = new byte[data.length + nread];
					System.arraycopy(data, 0, dataNew, 0, data.length);
					System.arraycopy(buf, 0, dataNew, data.length, nread);
					data = dataNew;
					}
				try
					{
					in.close();
					} 
				catch (Exception e)
					{
					}
				retCode = data.length;
				break;	// Handle only the first piece of the decoded text
				}

			// Detect the type of any embedded file that follows the text
			int myOffset = decodedText.length() + 1;
			boolean isJpg = false, isPng = false, isZip = false;
			if (retCode - myOffset > 0)
				{
				isJpg = ((data[myOffset] & 255) == 255 && (data[myOffset + 1] & 255) == 216);	// If JPEG, save as Embedded.jpg
				isPng = ((data[myOffset] & 255) == 137 && (data[myOffset + 1] & 255) == 80);
				isZip = ((data[myOffset] & 255) == 80  && (data[myOffset + 1] & 255) == 75);
				}
			String fileToDisplay = null;
			speakableText = "";
			int embeddedPictureWidthInPercent = 0, embeddedPictureHeightInPercent = 0;
			if (isZip)
				{
				// Decode and unzip the file to the local data file area for this project
				DorlaRoZipManager manager = new DorlaRoZipManager();
				fileToDisplay = manager.unZip(data, myOffset, retCode - myOffset, pathToTempFiles.getAbsolutePath());
				speakableText = manager.GetSpeakableText();
				if (fileToDisplay == null)
					{
					decodedText = "Internal zip error";
					}
				else if (fileToDisplay.startsWith("*"))
					{
					// Leading * marker: display the file itself
					decodedText = "";
					fileToDisplay = fileToDisplay.substring(1);	// Remove the * character
					}
				else
					{
					decodedText = "<html><img src=\"" + fileToDisplay + "\"></html>";	// Display the html in a web view
					}
				} 
			else if ((isJpg || isPng) && (overlayPicture = BitmapFactory.decodeByteArray(data, myOffset, retCode - myOffset)) != null)
				{
				float scaleFactor;
				if (decodedText.length() == 0)
					{
					// All the bitmap will fit in - mostly cover the screen
					scaleFactor = canvasSizeY / (float) overlayPicture.getHeight();
					if (scaleFactor * overlayPicture.getWidth() > canvasSizeX)
						{
						scaleFactor = canvasSizeX / (float) overlayPicture.getWidth();
						}
					}
				else
					{
					// Bitmap takes at most half the height and a third of the width
					scaleFactor = (canvasSizeY / 2) / (float) overlayPicture.getHeight();
					if (3.0f * scaleFactor * overlayPicture.getWidth() > canvasSizeX)
						{
						scaleFactor = (canvasSizeX / 3) / (float) overlayPicture.getWidth();
						}
					}
				int w = (int) (scaleFactor * overlayPicture.getWidth());
				int h = (int) (scaleFactor * overlayPicture.getHeight());
				embeddedPictureWidthInPercent = (w * 100 + canvasSizeX / 2) / canvasSizeX;
				embeddedPictureHeightInPercent = (h * 100 + canvasSizeY / 2) / canvasSizeY;
				scaledPicture = Bitmap.createScaledBitmap(overlayPicture, w, h, false);
				try
					{
					fileToDisplay = "Embedded.jpg";
					File file = new File(pathToTempFiles, fileToDisplay);
					try (FileOutputStream out = new FileOutputStream(file))
						{
						scaledPicture.compress(Bitmap.CompressFormat.JPEG, 90, out);
						}
					} 
				catch (Exception e)
					{
					decodedText = "JPEG error: " + e.getMessage();
					fileToDisplay = null;
					}
				} 
			else if (retCode - myOffset > 0)
				{
				decodedText = "Unknown file format";	// File format is unrecognized
				}
			if (!isZip || fileToDisplay == null)
				{
				speakableText = RemoveHtmlTags(decodedText);
	
				// Place string into html file and display it
				try
					{
					String textToPut = decodedText.replace("\n", "\n<br>\n");	// Turn all newline's into HTML equivalent
					int textFontSize = canvasSizeY / 50;
					if (textFontSize < 20)
						textFontSize = 20;
					String paragraph = "<p style=\"font-size:" + textFontSize + "px\">" + textToPut + "</p></body></html>";
					String body;
					if (fileToDisplay != null)
						{
						body = "<img src=\"file://" + pathToTempFiles + "/" + fileToDisplay + "\" style=\"float:right;width:"+embeddedPictureWidthInPercent+"%;height:"+embeddedPictureHeightInPercent+"%\">" + paragraph;
						}
					else
						{
						body = paragraph;
						}
					String html = "<html><body><meta charset=\"UTF-8\">" + body;
					String page = html;
					if(m_UseHalalSkins == true)
						{
						// Add HalalLogo
						page = "<p><img src = \"halal_logo.png\" style = \"float:right;width:180px;height:86px;\";>" + html + "</p>";
						}
					
					fileToDisplay = "Decoded.html";
					File file = new File(pathToTempFiles, fileToDisplay);
					try (FileOutputStream fout = new FileOutputStream(file))
						{
						byte[] buf = new byte[page.length()];	// Keep the low byte of each Java character
						for (int i = 0; i < page.length(); ++i)
							{
							buf[i] = (byte)(page.charAt(i) & 255);
							}
						fout.write(buf);
						}
					}
				catch (Exception e)
					{
					Log.e("DorlaRo", "DorlaRo postDecodeTask: " + e.getMessage());
					}
				}

			DorlaRoReaderApp.this.fileToDisplay = fileToDisplay;
			bgData = null;	// Mark this thread available for the next image from the camera
			Log.i("DorlaRo", "DorlaRo postDecodeTask stopping with fileToDisplay = " + DorlaRoReaderApp.this.fileToDisplay);
			}
		}

	String RemoveHtmlTags(String input)
		{
		// Remove html tags from a string
		String output = "";
		boolean withinTag = false;
		for (int i = 0; i < input.length(); ++i)
			{
			switch (input.charAt(i))
				{
			case '<':
				withinTag = true;
				break;

			case '>':
				withinTag = false;
				output += ' ';
				break;

			default:
				if (withinTag == false)
					{
					output += input.charAt(i);
					}
				break;
				}
			}
		return output;
		}
	private void PutLongInBytes(byte inBuffer[], int offset, int value)
		{
		inBuffer[offset + 0] = (byte) ((value >> 0) & 0xFF);
		inBuffer[offset + 1] = (byte) ((value >> 8) & 0xFF);
		inBuffer[offset + 2] = (byte) ((value >> 16) & 0xFF);
		inBuffer[offset + 3] = (byte) ((value >> 24) & 0xFF);
		}
	private void SaveBitmap(byte outBuffer[], int imgWidth, int imgHeight, String fName)
		{
		try
			{
			final int EXTRA = 1078;	// 54-byte header + 256-entry color palette
			byte[] data = new byte[EXTRA];

			// Bitmap has no compression, size X x Y, and a color palette of 256 colors
			data[0] = 'B';								//  0
			data[1] = 'M';
			PutLongInBytes(data,2,imgWidth * imgHeight + EXTRA);	//  2 : file size
			PutLongInBytes(data,6,0);							//  6 : reserved
			PutLongInBytes(data,10,EXTRA);					// 10 : offset from beginning of file of image bits
			PutLongInBytes(data,14,40);						// 14 : size of the header in bytes = 40
			PutLongInBytes(data,18,imgWidth);					// 18 : image width in pixels
			PutLongInBytes(data,22,imgHeight);					// 22 : image height in pixels
			PutLongInBytes(data,26,1 | (8 << 16));			// 26 : planes = 1, bits per pixel = 8
			PutLongInBytes(data,30,0);							// 30 : compression used (BI_RGB means none)
			PutLongInBytes(data,34,0);							// 34 : image size (0 since BI_RGB less than 64K)
			PutLongInBytes(data,38,11811);					// 38 : 30 dpi horiz resolution in meters (like the previous group, we don't care)
			PutLongInBytes(data,42,11811);					// 42 : 30 dpi vert  resolution
			PutLongInBytes(data,46,0);							// 46 : number of colors in color palette
			PutLongInBytes(data,50,0);							// 50 : number of important colors (0 means all are important)

			// Make a 256-color greyscale map
			for (int i = 0; i < 256; ++i)		// color palette = 256 gray levels
				{
				switch (i + 4)
					{
				default:
					data[i * 4 + 54 + 0] = (byte) i;
					data[i * 4 + 54 + 1] = (byte) i;
					data[i * 4 + 54 + 2] = (byte) i;
					break;
					
				case 0:		// RED = value 0
					data[i * 4 + 54 + 0] = 0;
					data[i * 4 + 54 + 1] = 0;
					data[i * 4 + 54 + 2] = -1;
					break;
					
				case 1:		// GREEN = value 1
					data[i * 4 + 54 + 0] = 0;
					data[i * 4 + 54 + 1] = -1;
					data[i * 4 + 54 + 2] = 0;
					break;
					
				case 2:		// BLUE = value 2
					data[i * 4 + 54 + 0] = -1;
					data[i * 4 + 54 + 1] = 0;
					data[i * 4 + 54 + 2] = 0;
					break;

				case 3:		// YELLOW = value 3
					data[i * 4 + 54 + 0] = 0;
					data[i * 4 + 54 + 1] = -1;
					data[i * 4 + 54 + 2] = -1;
					break;
					}
				}

			// Write the header and palette
			File file = new File(pathToTempFiles, fName);
			try (FileOutputStream fout = new FileOutputStream(file))
				{
				fout.write(data);

				// Bitmap format is upside down vertically, so we must write it out beginning with the last row
				for (int y = imgHeight; --y >= 0;)
					{
					fout.write(outBuffer, y * imgWidth, imgWidth);
					}
				}
			} 
		catch (Exception e)
			{
			Log.e("DorlaRo", "DorlaRo SaveBitmap: " + e.getMessage());
			}
		}

	private void LoadBitmap(byte[] inBuff, int imgWidth, int imgHeight, String fName)
		{
		try 
			{
			AssetManager assetManager = getAssets();
			InputStream in = assetManager.open(fName);

			// First read in the bitmap header and discard it
			in.read(inBuff, 0, 1078);

			// Now read in the data a row at a time, beginning at the end
			for (int y = imgHeight; --y >= 0;)
				{
				in.read(inBuff, y * imgWidth, imgWidth);
				}
			in.close();
			} 
		catch (Exception e)
			{
			Log.e("DorlaRo", "DorlaRo LoadBitmap: " + e.getMessage());
			}			
		}
	public void LoadBitmapFromSDCard(byte[] inBuff, int imgWidth, int imgHeight, String fName)
	{
	try {
			File fin = new File(fName);
			if(fin.exists() == true)
				{
				FileInputStream fis = new FileInputStream(fin);
				fis.read(inBuff, 0, 1078);
					
				for (int y = imgHeight; --y >= 0;)
					{
					fis.read(inBuff, y * imgWidth, imgWidth);
					}
				fis.close();
				}
		} 
	catch (Exception e)
		{
		Log.e("DorlaRo", "DorlaRo LoadBitmapFromSDCard: " + e.getMessage());
		}			
	}
	}
