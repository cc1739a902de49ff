package com.dorlaro.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The start: Robolectric hosts a screen as Android would. It builds the screen named by -Dscreen through
 * create, start and resume, gives its preview surface a landscape size, hands the camera each image named
 * by -Dimages (comma separated) as a frame, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {
	public static final int SURFACE_X = 800, SURFACE_Y = 480;

	@Test
	public void run() throws Exception {
		String screenName = System.getProperty("screen", "com.dorlaro.hdbarcodereader.DorlaRoReaderApp");
		for(String imageName : System.getProperty("images", "").split(",")) {
			if(imageName.isEmpty())
				continue;
			ActivityController<? extends Activity> controller = start(Class.forName(screenName).asSubclass(Activity.class), SURFACE_X, SURFACE_Y);
			Activity screen = controller.get();
			BufferedImage image = ImageIO.read(new File(imageName));
			frame(screen, image);
			WebView shown = frame(screen, image);
			if(shown == null)
				System.out.println(imageName + ": still scanning");
			else {
				String url = shadowOf(shown).getLastLoadedUrl();
				System.out.println(imageName + ": shows " + url);
				System.out.println(new String(Files.readAllBytes(new File(url.substring("file://".length())).toPath()), "ISO-8859-1"));
			}
			controller.pause().stop().destroy();
		}
	}

	/** Create, start, resume and show the screen, then give its preview surface its size. */
	public static <T extends Activity> ActivityController<T> start(Class<T> screenClass, int width, int height) {
		ActivityController<T> controller = Robolectric.buildActivity(screenClass).create().start().resume().visible();
		surfaceChanged(controller.get(), width, height);
		return controller;
	}

	/** What the preview's SurfaceHolder tells its callbacks when the surface gets its size. */
	public static void surfaceChanged(Activity screen, int width, int height) {
		SurfaceView preview = find(screen.getWindow().getDecorView(), SurfaceView.class);
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(preview)).getFakeSurfaceHolder();
		for(SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceChanged(holder, 0, width, height);
	}

	/**
	 * The camera hands the screen the image as a preview frame (NV21: its luminance at the preview size,
	 * neutral colour); waits until the screen's decoding is done. Returns the web view the screen shows, if any.
	 */
	public static WebView frame(Activity screen, BufferedImage image) throws Exception {
		Camera camera = (Camera) field(screen, "camera");
		if(camera == null)
			return find(screen.getWindow().getDecorView(), WebView.class);
		Camera.Size size = camera.getParameters().getPreviewSize();
		BufferedImage gray = new BufferedImage(size.width, size.height, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D graphics = gray.createGraphics();
		graphics.setColor(Color.WHITE);
		graphics.fillRect(0, 0, size.width, size.height);
		double scale = Math.min(size.width / (double) image.getWidth(), size.height / (double) image.getHeight());
		int w = (int) (image.getWidth() * scale), h = (int) (image.getHeight() * scale);
		graphics.drawImage(image, (size.width - w) / 2, (size.height - h) / 2, w, h, null);
		graphics.dispose();
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		java.util.Arrays.fill(frame, (byte) 128);
		byte[] luminance = ((DataBufferByte) gray.getRaster().getDataBuffer()).getData();
		System.arraycopy(luminance, 0, frame, 0, luminance.length);
		shadowOf(camera).invokePreviewCallback(frame);
		for(long end = System.nanoTime() + 30_000_000_000L; field(screen, "bgData") != null && System.nanoTime() < end;)
			Thread.sleep(5);
		return find(screen.getWindow().getDecorView(), WebView.class);
	}

	public static Object field(Activity screen, String name) throws ReflectiveOperationException {
		Field field = screen.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(screen);
	}

	public static <V extends View> V find(View view, Class<V> type) {
		if(type.isInstance(view))
			return type.cast(view);
		if(view instanceof ViewGroup)
			for(int j = 0; j < ((ViewGroup) view).getChildCount(); j++) {
				V found = find(((ViewGroup) view).getChildAt(j), type);
				if(found != null)
					return found;
			}
		return null;
	}
}
