/*
 * Checks what DorlaRoZipManager.unZip does with archives built in memory behind a three-byte
 * prefix, each test unpacking into its own temporary folder. The tests cover which entry is named
 * as the one to show and when that name gets a leading '*', which entries land on disk, that names
 * reaching outside the folder are skipped, that the speak text comes from the shown entry, and
 * that a cut-off archive gives null.
 */
package com.dorlaro.hdbarcodereader;

import static com.dorlaro.screens.ReaderJobsTest.bytes;
import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dorlaro.screens.ReaderJobsTest;

public class DorlaRoZipManagerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	DorlaRoZipManager manager = new DorlaRoZipManager();

	/**
	 * The archive starts at offset 3 behind "xyz", and unZip passes that start with length
	 * data.length - 3, so the manager must read from the offset given and not from index 0.
	 */
	static byte[] zip(String... namesAndContents) throws Exception {
		return bytes("xyz", ReaderJobsTest.zip(namesAndContents)); // the text before the archive
	}

	String unZip(byte[] data) {
		return manager.unZip(data, 3, data.length - 3, folder.getRoot().getPath());
	}

	@Test
	public void firstHtmlOrTextEntryIsShownAndMarkedWhenItHoldsHtml() throws Exception {
		assertEquals("*PAGE.HTM", unZip(zip("a.css", "p{}", "PAGE.HTM", "<html>Hi</html>", "b.txt", "<html>")));
		assertTrue(new File(folder.getRoot(), "a.css").exists() && new File(folder.getRoot(), "b.txt").exists());
		// notes.txt comes first and holds no "<html>", so it is named unmarked even though a later
		// page.html exists.
		assertEquals("notes.txt", unZip(zip("notes.txt", "plain", "page.html", "<html>")));
		// With no .htm, .html or .txt entry the expected name is the empty string, not null.
		assertEquals("", unZip(zip("a.css", "p{}")));
		assertEquals("*sub/page.html", unZip(zip("sub/", "", "sub/page.html", "<html>")));
	}

	@Test
	public void speakTextIsTheSpeakElementOfTheShownEntry() throws Exception {
		unZip(zip("say.txt", "<speak>Good Morning</speak>", "later.html", "<p><speak>Not this</speak>"));
		// Expects the text of the first speak element in say.txt, the entry shown, lowercased;
		// later.html's speak text is ignored.
		assertEquals("good morning", manager.GetSpeakableText());
	}

	@Test
	public void entriesOutsideTheFolderAreSkipped() throws Exception {
		// This name resolves beside the folder to a path that begins, as text, with the folder's
		// own path (folder /t/junit1 gives /t/junit12.html), so it must be refused as well as the
		// plain "../up.html".
		String sibling = "../" + folder.getRoot().getName() + "2.html";
		assertEquals("in.txt", unZip(zip("../up.html", "<html>", sibling, "<html>", "in.txt", "x")));
		assertFalse(new File(folder.getRoot().getParentFile(), "up.html").exists());
		assertFalse(new File(folder.getRoot(), sibling).exists());
	}

	@Test
	public void brokenZipGivesNull() throws Exception {
		byte[] data = zip("page.html", "<html><body>" + "Lorem ipsum ".repeat(20) + "</body></html>");
		// Half the archive still holds the entry's start but not its end, and unZip is expected to
		// answer null rather than a name.
		assertNull(unZip(Arrays.copyOf(data, data.length / 2)));
	}
}
