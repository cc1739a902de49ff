package com.dorlaro.hdbarcodereader;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DorlaRoZipManagerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	DorlaRoZipManager manager = new DorlaRoZipManager();

	static byte[] zip(String... namesAndContents) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("xyz".getBytes(StandardCharsets.ISO_8859_1)); // the text before the archive
		try(ZipOutputStream zip = new ZipOutputStream(out)) {
			for(int j = 0; j < namesAndContents.length; j += 2) {
				zip.putNextEntry(new ZipEntry(namesAndContents[j]));
				zip.write(namesAndContents[j + 1].getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		return out.toByteArray();
	}

	String unZip(byte[] data) {
		return manager.unZip(data, 3, data.length - 3, folder.getRoot().getPath());
	}

	@Test
	public void firstHtmlOrTextEntryIsShownAndMarkedWhenItHoldsHtml() throws Exception {
		assertEquals("*PAGE.HTM", unZip(zip("a.css", "p{}", "PAGE.HTM", "<html>Hi</html>", "b.txt", "<html>")));
		assertTrue(new File(folder.getRoot(), "a.css").exists() && new File(folder.getRoot(), "b.txt").exists());
		assertEquals("notes.txt", unZip(zip("notes.txt", "plain", "page.html", "<html>")));
		assertEquals("", unZip(zip("a.css", "p{}")));
	}

	@Test
	public void speakTextIsTheSpeakElementOfTheShownEntry() throws Exception {
		unZip(zip("say.txt", "<speak>Good Morning</speak>", "later.html", "<p><speak>Not this</speak>"));
		assertEquals("good morning", manager.GetSpeakableText());
	}

	@Test
	public void entriesOutsideTheFolderAreSkipped() throws Exception {
		String sibling = "../" + folder.getRoot().getName() + "2.html";
		assertEquals("in.txt", unZip(zip("../up.html", "<html>", sibling, "<html>", "in.txt", "x")));
		assertFalse(new File(folder.getRoot().getParentFile(), "up.html").exists());
		assertFalse(new File(folder.getRoot(), sibling).exists());
	}

	@Test
	public void brokenZipGivesNull() throws Exception {
		byte[] data = zip("page.html", "<html><body>" + "Lorem ipsum ".repeat(20) + "</body></html>");
		assertNull(unZip(Arrays.copyOf(data, data.length / 2)));
	}
}
