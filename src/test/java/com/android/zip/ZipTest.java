/*
 * Tests the static zip helpers of com.android.zip.MainActivity on files in a temporary folder and
 * on archives built in memory. It covers packing a folder, extracting from a file or from the
 * static zipbyte, keeping entries in memory under rising indexes, and deflating and inflating
 * text. It also covers missing, damaged or cut input, and entries that point outside the target
 * folder.
 */
package com.android.zip;

import static gethome.android.GameHost.messages;
import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ZipTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A stored archive of the given name, text pairs. */
	static byte[] archive(String... nameAndText) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(bytes);
		for (int i = 0; i < nameAndText.length; i += 2) {
			byte[] data = nameAndText[i + 1].getBytes("UTF-8");
			CRC32 crc = new CRC32();
			crc.update(data);
			ZipEntry entry = new ZipEntry(nameAndText[i]);
			// STORED keeps the bytes uncompressed, so the CRC test can find and alter them in
			// place; ZipOutputStream needs the size and CRC of a stored entry before putNextEntry.
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(data.length);
			entry.setCrc(crc.getValue());
			zos.putNextEntry(entry);
			zos.write(data);
			zos.closeEntry();
		}
		zos.close();
		return bytes.toByteArray();
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	public void zipPacksEachFileOfTheFolderAndLeavesSubfoldersOut() throws Exception {
		File dir = tmp.newFolder("in");
		Files.write(new File(dir, "a.txt").toPath(), "alpha".getBytes("UTF-8"));
		Files.write(new File(dir, "b.txt").toPath(), "bravo bravo bravo".getBytes("UTF-8"));
		new File(dir, "sub").mkdir();
		MainActivity.setLogReceiver("LogObj", "OnLog");
		File zip = new File(tmp.getRoot(), "out/all.zip");
		MainActivity.zip(dir.getPath(), zip.getPath());
		// With a receiver set first, zip reports its start to the game as a log message.
		assertTrue(messages().contains("LogObj.OnLog(Call zip())"));

		ZipFile zf = new ZipFile(zip);
		List<String> names = new ArrayList<String>();
		for (ZipEntry entry : Collections.list(zf.entries())) {
			names.add(entry.getName());
			InputStream in = zf.getInputStream(entry);
			byte[] data = new byte[(int)entry.getSize()];
			new DataInputStream(in).readFully(data);
			assertEquals(read(new File(dir, entry.getName())), new String(data, "UTF-8"));
		}
		zf.close();
		Collections.sort(names);
		assertEquals(Arrays.asList("a.txt", "b.txt"), names);

		File none = new File(tmp.getRoot(), "none.zip");
		// When the source folder is missing, zip returns without creating any archive.
		MainActivity.zip(new File(tmp.getRoot(), "missing").getPath(), none.getPath());
		assertFalse(none.exists());
	}

	@Test
	public void unzipWritesEachEntryIntoTheFolderOnly() throws Exception {
		// The entries are a file, a directory entry, a nested file whose folders must be created,
		// and an entry naming a file one level above the target folder.
		byte[] bytes = archive("a.txt", "alpha", "d/", "", "d/e/b.txt", "bravo", "../x.txt", "escape");
		File zip = tmp.newFile("in.zip");
		FileOutputStream out = new FileOutputStream(zip);
		out.write(bytes);
		out.close();

		File dir = new File(tmp.getRoot(), "files/out");
		MainActivity.unzip(zip.getPath(), dir.getPath());
		assertEquals("alpha", read(new File(dir, "a.txt")));
		assertEquals("bravo", read(new File(dir, "d/e/b.txt")));
		// The ../x.txt entry must not be written beside the target folder.
		assertFalse(new File(dir.getParentFile(), "x.txt").exists());

		File dir2 = new File(tmp.getRoot(), "bytes/out");
		MainActivity.zipbyte = bytes;
		MainActivity.unzipByteToFile(dir2.getPath());
		assertEquals("alpha", read(new File(dir2, "a.txt")));
		assertEquals("bravo", read(new File(dir2, "d/e/b.txt")));
		assertFalse(new File(dir2.getParentFile(), "x.txt").exists());
	}

	@Test
	public void aMissingArchiveEndsTheCallQuietly() throws Exception {
		File dir = new File(tmp.getRoot(), "out");
		MainActivity.unzip(new File(tmp.getRoot(), "missing.zip").getPath(), dir.getPath());
		MainActivity.zipbyte = null;
		MainActivity.unzipByteToFile(dir.getPath());
		assertFalse(MainActivity.unzipByteToByte(dir.getPath()));
		// dir.list() would be null if out were absent, so this also requires the calls to have
		// left out created but empty.
		assertEquals(0, dir.list().length);
	}

	@Test
	public void unzipByteToByteStoresEachEntryUnderTheNextIndex() throws Exception {
		// zip_index is static and keeps counting across calls, so indexes are checked relative to
		// its value before the call.
		int first = MainActivity.zip_index;
		MainActivity.zipbyte = archive("a.txt", "alpha", "b.txt", "bravo");
		assertTrue(MainActivity.unzipByteToByte("/save"));
		// Each saved entry is announced as SaveByte with its index, and its name is the prefix, a
		// slash and the entry name, as in /save/a.txt.
		assertEquals(Arrays.asList("CZip.SaveByte(" + first + ")", "CZip.SaveByte(" + (first + 1) + ")"), messages());
		assertEquals("/save/a.txt", MainActivity.getUnzipName(first));
		assertEquals("bravo", new String(MainActivity.getUnzipByte(first + 1), "UTF-8"));
	}

	@Test
	public void aCrcMismatchInALaterEntryReturnsFalse() throws Exception {
		byte[] bytes = archive("a.txt", "alpha", "b.txt", "bravo");
		// ISO-8859-1 maps each byte to one char, so indexOf gives the byte offset of the first
		// bravo, which is b.txt's stored data; altering it breaks that entry's CRC.
		String text = new String(bytes, "ISO-8859-1");
		bytes[text.indexOf("bravo")] = 'B';
		MainActivity.zipbyte = bytes;
		assertFalse(MainActivity.unzipByteToByte("/save"));
		// The first entry is still saved and announced before the mismatch makes the call return
		// false.
		assertEquals(1, messages().size());
	}

	@Test
	public void deflatedTextInflatesBackAndOtherBytesGiveNull() throws Exception {
		String text = "deflate me, deflate me, deflate me";
		byte[] packed = MainActivity.callDeflater(text);
		assertNotEquals(text, new String(packed, "UTF-8"));
		assertEquals(text, new String(MainActivity.byteInflater(packed), "UTF-8"));
		assertNull(MainActivity.byteInflater("not zlib".getBytes("UTF-8")));

		// Cut data must end the call too; the thread keeps a hang from stopping the run.
		final byte[][] result = { Arrays.copyOf(packed, packed.length / 2) };
		// If inflating cut data hangs, result[0] still holds the cut bytes after the 10-second
		// join and assertNull fails; the daemon flag lets the JVM exit anyway.
		Thread inflate = new Thread(() -> result[0] = MainActivity.byteInflater(result[0]));
		inflate.setDaemon(true);
		inflate.start();
		inflate.join(10000);
		assertNull(result[0]);
	}
}
