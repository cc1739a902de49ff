/*
 * Runs the reader's jobs against both screen classes, each built by StartScreen.start and fed
 * camera frames by StartScreen.frame. read encodes a payload as a QR image and sends two frames:
 * the first is decoded, the second returns the web view the screen shows. tap and touch press the
 * bottom bar through the view in the screen's buttonView field, and field and set reach its
 * private state by reflection. Where the screens differ, v78 picks the expected result.
 */
package com.dorlaro.screens;

import static com.dorlaro.start.StartScreen.SURFACE_X;
import static com.dorlaro.start.StartScreen.SURFACE_Y;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;

import com.dorlaro.start.StartScreen;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The jobs of ../shared/JOBS.md, on both screens, started and fed frames as the start (StartScreen) does. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ReaderJobsTest {
	/**
	 * Each test runs once per class name here; the name also sets v78 in the constructor.
	 */
	@Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return Arrays.asList(new Object[] {"com.dorlaro.hdbarcodereader.DorlaRoReaderApp"},
				new Object[] {"com.gartedor.hdbarcodereader.DorlaRoReaderApp"});
	}

	final Class<? extends Activity> screenClass;
	/**
	 * True only for the com.dorlaro screen; the temp folder, halal logo, overlay view and debug
	 * image size are expected to differ on it.
	 */
	final boolean v78;
	ActivityController<? extends Activity> controller;
	Activity screen;

	public ReaderJobsTest(String screenName) throws ClassNotFoundException {
		screenClass = Class.forName(screenName).asSubclass(Activity.class);
		v78 = screenName.startsWith("com.dorlaro");
	}

	void start() {
		start(SURFACE_X, SURFACE_Y);
	}

	void start(int width, int height) {
		controller = StartScreen.start(screenClass, width, height);
		screen = controller.get();
	}

	Object field(String name) throws Exception {
		return StartScreen.field(screen, name);
	}

	/**
	 * Writes a private field of the screen directly, so a test can give it state no barcode
	 * reaches, such as a very long speakableText.
	 */
	void set(String name, Object value) throws Exception {
		java.lang.reflect.Field field = screenClass.getDeclaredField(name);
		field.setAccessible(true);
		field.set(screen, value);
	}

	File temp() throws Exception {
		return (File) field("pathToTempFiles");
	}

	/**
	 * The payload goes in as ISO-8859-1 so each byte becomes one char 0 to 255; size 0 x 0 lets
	 * ZXing pick the smallest matrix, and each module is one pixel, black when set.
	 */
	static BufferedImage qr(byte[] payload) throws Exception {
		BitMatrix matrix = new QRCodeWriter().encode(new String(payload, StandardCharsets.ISO_8859_1), BarcodeFormat.QR_CODE, 0, 0);
		BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
		for(int y = 0; y < matrix.getHeight(); y++)
			for(int x = 0; x < matrix.getWidth(); x++)
				image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xffffff);
		return image;
	}

	public static byte[] bytes(Object... parts) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for(Object part : parts)
			out.write(part instanceof String ? ((String) part).getBytes(StandardCharsets.ISO_8859_1) : (byte[]) part);
		return out.toByteArray();
	}

	/**
	 * Takes name, content pairs; an odd count runs off the end of the array. Closing the stream in
	 * the try writes the archive's directory before toByteArray.
	 */
	public static byte[] zip(String... namesAndContents) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try(ZipOutputStream zip = new ZipOutputStream(out)) {
			for(int j = 0; j < namesAndContents.length; j += 2) {
				zip.putNextEntry(new ZipEntry(namesAndContents[j]));
				zip.write(namesAndContents[j + 1].getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		return out.toByteArray();
	}

	/**
	 * Placed between text and embedded data in payloads, and alone at the start when there is no
	 * text.
	 */
	static final byte[] ZERO = {0};
	static final String PAGE = "<html><body>Menu<speak>Soup of the day</speak></body></html>";

	/** A frame showing the barcode is read; the next frame shows the result. Returns what the web view shows. */
	String read(byte[] payload) throws Exception {
		BufferedImage image = qr(payload);
		StartScreen.frame(screen, image);
		WebView view = StartScreen.frame(screen, image);
		assertNotNull("nothing shown", view);
		// After showing a result the screen is expected to have let go of its camera, so its
		// camera field is null.
		assertNull(field("camera"));
		String url = shadowOf(view).getLastLoadedUrl();
		assertTrue(url, url.startsWith("file://" + temp().getAbsolutePath() + "/"));
		return url.substring(url.lastIndexOf('/') + 1) + ": "
				+ new String(Files.readAllBytes(new File(url.substring(7)).toPath()), StandardCharsets.ISO_8859_1);
	}

	void tap(int button) throws Exception {
		// Moves Robolectric's clock on 300 ms first so the tap is not dropped as coming too soon
		// after the last one, as touch alone is in the idle test.
		SystemClock.sleep(300);
		touch(button);
	}

	/**
	 * x is the centre of the button-th quarter of the 800-wide surface: 1 gives 100, 2 gives 300,
	 * 3 gives 500, 4 gives 700; y is the bottom row, 479.
	 */
	void touch(int button) throws Exception {
		long now = SystemClock.uptimeMillis();
		((View) field("buttonView")).dispatchTouchEvent(
				MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, SURFACE_X * (2 * button - 1) / 8f, SURFACE_Y - 1, 0));
	}

	/**
	 * Polls every 5 ms for up to 10 s of real time, for work done on other threads, then asserts
	 * so a timeout fails.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for(long end = System.nanoTime() + 10_000_000_000L; !condition.getAsBoolean() && System.nanoTime() < end;)
			Thread.sleep(5);
		assertTrue(condition.getAsBoolean());
	}

	List<String> spoken() {
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
	}

	@Test
	public void startAsksPermissionsCopiesAssetsAndShowsPreviewAndBar() throws Exception {
		start();
		assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
				Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions));
		// V7.8 keeps its files in external app storage, the other screen in internal storage.
		assertEquals(v78 ? screen.getExternalFilesDir(null) : screen.getFilesDir(), temp());
		for(String asset : new String[] {"logosm.png", "style.css", "halal_logo.png"})
			assertEquals(asset, !v78 || !asset.startsWith("halal"), new File(temp(), asset).exists());
		View content = screen.findViewById(android.R.id.content);
		assertNotNull(StartScreen.find(content, SurfaceView.class));
		assertTrue(((View) field("buttonView")).isAttachedToWindow());
		View overlay = (View) field("CustomSkinView");
		assertEquals(!v78, overlay != null && overlay.isAttachedToWindow());
		assertNotNull(field("camera"));
	}

	@Test
	public void readsTextBarcode() throws Exception {
		start();
		String shown = read(bytes("Line one\nLine two"));
		assertTrue(shown, shown.startsWith("Decoded.html: "));
		assertTrue(shown, shown.contains(">Line one\n<br>\nLine two</p>"));
		assertEquals(!v78, shown.contains("<img src = \"halal_logo.png\""));
	}

	@Test
	public void showsEmbeddedPictureRightOfText() throws Exception {
		start();
		BufferedImage picture = new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(picture, "png", png);
		String shown = read(bytes("Caption", ZERO, png.toByteArray()));
		assertTrue(shown, shown.contains("<img src=\"file://" + temp() + "/Embedded.jpg\" style=\"float:right;width:33%;height:28%\">"));
		assertTrue(shown, shown.contains(">Caption</p>"));
		assertTrue(new File(temp(), "Embedded.jpg").length() > 0);
		tap(1);
		// Scan again brings back the preview, whose surface needs its size again before the next
		// frame is decoded.
		StartScreen.surfaceChanged(screen, SURFACE_X, SURFACE_Y);
		assertTrue(read(bytes(ZERO, png.toByteArray())).contains("style=\"float:right;width:100%;height:83%\">"));
		tap(1);
		StartScreen.surfaceChanged(screen, SURFACE_X, SURFACE_Y);
		// Without this the shadow decodes any bytes as a bitmap, and the damaged picture would not
		// reach the unknown-format path.
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: a damaged picture decodes to null
		assertTrue(read(bytes("Torn", ZERO, "\u0089PNG damaged")).contains(">Unknown file format</p>"));
	}

	@Test
	public void showsFirstPageOfEmbeddedZipAndSpeaksItsSpeakText() throws Exception {
		start();
		assertEquals("page.html: " + PAGE, read(bytes(ZERO, zip("style2.css", "p{}", "page.html", PAGE, "other.txt", "x"))));
		assertTrue(new File(temp(), "style2.css").exists());
		tap(3);
		waitFor(() -> spoken().contains("soup of the day"));
	}

	@Test
	public void brokenZipShowsInternalZipError() throws Exception {
		start();
		byte[] zip = zip("page.html", PAGE);
		String shown = read(bytes(ZERO, Arrays.copyOf(zip, zip.length / 2)));
		assertTrue(shown, shown.startsWith("Decoded.html: ") && shown.contains("Internal zip error"));
	}

	@Test
	public void fragmentTakesTheRestFromItsFile() throws Exception {
		start();
		// Names shorter than the part before '~' stand beside the file.
		for(int j = 0; j < 20; j++)
			new File(temp(), "a" + j).createNewFile();
		Files.write(new File(temp(), "dailymenu2024~part2.bin").toPath(), zip("page.htm", PAGE));
		// A payload ending in '~' is a fragment: the screen reads the rest from the temp file
		// whose name starts with the text before it.
		assertEquals("page.htm: " + PAGE, read(bytes("dailymenu2024~")));
	}

	@Test
	public void unknownEmbeddedBytes() throws Exception {
		start();
		assertTrue(read(bytes("Text", ZERO, "GIF89a")).contains(">Unknown file format</p>"));
	}

	@Test
	public void speakTextQueuesLongTextInPiecesBrokenAtSpaces() throws Exception {
		start();
		read(bytes("Hello <b>there</b>"));
		tap(3);
		// Each tag is expected to give way to a space, and the first speech flushes the queue.
		waitFor(() -> spoken().equals(Arrays.asList("Hello  there ")));
		assertEquals(TextToSpeech.QUEUE_FLUSH, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getQueueMode());
		String word = "abcdefghi ";
		// 800 words of ten characters make 8000 characters, spoken in three pieces: the first two
		// hold at least 3900 characters each, and each break falls just before a space, so the
		// next piece starts with one and the pieces join back to the text.
		String text = word.repeat(800);
		set("speakableText", text);
		tap(3);
		// Four texts in all: the earlier "Hello  there " plus the three pieces, queued with
		// QUEUE_ADD.
		waitFor(() -> spoken().size() == 4);
		List<String> pieces = spoken().subList(1, 4);
		assertEquals(text, String.join("", pieces));
		for(int j = 0; j < 2; j++)
			assertTrue(pieces.get(j).length() >= 3900 && pieces.get(j + 1).startsWith(" "));
		assertEquals(TextToSpeech.QUEUE_ADD, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getQueueMode());
	}

	@Test
	public void goToWebsiteOnlyForHttpText() throws Exception {
		start();
		read(bytes("Just text"));
		tap(2);
		// Drains every started intent; none may be a view intent, since the text is not a link.
		for(Intent started; (started = shadowOf(screen).getNextStartedActivity()) != null;)
			assertNotEquals(Intent.ACTION_VIEW, started.getAction());
		assertFalse(screen.isFinishing());
		tap(1);
		StartScreen.surfaceChanged(screen, SURFACE_X, SURFACE_Y);
		read(bytes("http://example.org/menu"));
		tap(2);
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://example.org/menu", intent.getDataString());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void scanAgainGoesBackToThePreview() throws Exception {
		start();
		read(bytes("First"));
		tap(1);
		assertNotNull(StartScreen.find(screen.findViewById(android.R.id.content), SurfaceView.class));
		StartScreen.surfaceChanged(screen, SURFACE_X, SURFACE_Y);
		assertTrue(read(bytes("Second")).contains(">Second</p>"));
	}

	@Test
	public void ledIsOnFromTheStartAndToggles() throws Exception {
		// Gives camera 0 torch support before the screen opens it, relying on the shadow to keep
		// these parameters for that later open.
		Camera camera = Camera.open(0);
		Camera.Parameters parameters = camera.getParameters();
		shadowOf(parameters).setSupportedFlashModes("off", "torch");
		camera.setParameters(parameters);
		camera.release();
		start();
		Camera used = (Camera) field("camera");
		assertEquals("ON", field("LEDstate").toString());
		assertEquals("torch", used.getParameters().getFlashMode());
		tap(1);
		assertEquals("OFF", field("LEDstate").toString());
		assertEquals("off", used.getParameters().getFlashMode());
		tap(1);
		assertEquals("torch", used.getParameters().getFlashMode());
	}

	@Test
	public void ledNotAvailableWithoutTorch() throws Exception {
		start();
		assertEquals("NOT_AVAILABLE", field("LEDstate").toString());
		tap(1);
		assertEquals("NOT_AVAILABLE", field("LEDstate").toString());
	}

	@Test
	public void hdSecurLinkSendsTheNextFrameAsRequest() throws Exception {
		start();
		StartScreen.frame(screen, new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB));
		tap(3);
		assertEquals(true, field("clickHDSecurLink"));
		assertTrue(read(bytes("Secure")).contains(">Secure</p>"));
		assertEquals(false, field("clickHDSecurLink"));
	}

	@Test
	public void exitStopsCameraAndFinishesFromEitherBar() throws Exception {
		start();
		Camera camera = (Camera) field("camera");
		tap(4);
		assertTrue(shadowOf(camera).isReleased());
		assertTrue(screen.isFinishing());
		// A second start builds a new screen, so exit is tried from the result bar too.
		start();
		read(bytes("Done"));
		tap(4);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void idleTimeoutShowsMessageAndQuickTapsCountAsActivity() throws Exception {
		start();
		tap(1);
		long tapped = (Long) field("timeOfLastActivity");
		SystemClock.sleep(100);
		// Only 100 ms after the tap, so the press is ignored, yet timeOfLastActivity moves to it.
		touch(3); // too soon: ignored, but counts as activity
		assertEquals(false, field("clickHDSecurLink"));
		assertEquals(tapped + 100, field("timeOfLastActivity"));
		SystemClock.sleep(120_001);
		// More than 120 s without activity, so the result carries the idle message.
		assertTrue(read(bytes("Late")).contains("No barcode was actually read."));
		controller.pause();
		// Paused through the same idle span, the screen finishes as soon as it resumes.
		SystemClock.sleep(120_001);
		controller.resume();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void debugImagesAreSavedAndMarkedPassedOrFailed() throws Exception {
		File folder = v78 ? new File(org.robolectric.RuntimeEnvironment.getApplication().getExternalFilesDir(null), "DebugImages")
				: new File(Environment.getExternalStorageDirectory(), "HD Barcode");
		folder.mkdirs();
		new File(folder, "old.bmp").createNewFile();
		start();
		// Debug images left in the folder are deleted when the screen starts.
		assertFalse(new File(folder, "old.bmp").exists());
		StartScreen.frame(screen, new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB));
		read(bytes("Seen"));
		// The blank first frame fails as F01 and the read passes as P02; the length comes from a
		// 640 x 480 frame, 3/2 of it on V7.8 and 2/2 otherwise, plus 1078 bytes (V7.8: 460800 +
		// 1078 = 461878).
		assertEquals(640 * 480 * (v78 ? 3 : 2) / 2 + 1078, new File(folder, "F01.bmp").length());
		assertTrue(new File(folder, "P02.bmp").exists());
	}

	@Test
	public void pauseReleasesCameraAndDestroyShutsDownSpeech() throws Exception {
		start();
		Camera camera = (Camera) field("camera");
		TextToSpeech speech = (TextToSpeech) field("myTTS");
		controller.pause();
		assertTrue(shadowOf(camera).isReleased());
		assertNull(field("camera"));
		controller.stop().destroy();
		assertTrue(shadowOf(speech).isShutdown());
	}

	@Test
	public void readsOnA1280x720Surface() throws Exception {
		start(1280, 720);
		// The preview size follows the surface size given by surfaceChanged, here 1280 x 720.
		assertEquals(1280, field("previewSizeX"));
		assertEquals(720, field("previewSizeY"));
		assertTrue(read(bytes("Wide")).contains(">Wide</p>"));
	}
}
