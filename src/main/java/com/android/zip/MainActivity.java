/*
 * Zip and zlib helpers called from Unity through static methods, which share state in static
 * fields. zip writes the top-level files of a folder into an archive in two passes, and the second
 * pass uses the compressed sizes measured by the first. unzip and unzipByteToFile extract an
 * archive, read from a file or from zipbyte, into a folder, and check each entry path with
 * entryFile. unzipByteToByte keeps each entry's bytes in memory, stores them under an increasing
 * index and notifies Unity, which reads them back with getUnzipName and getUnzipByte. byteDeflater
 * and byteInflater convert raw zlib streams.
 */
package com.android.zip;

import android.util.Log;
import android.util.SparseArray;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Every member is static, so callers never need an instance.
 */
public class MainActivity
{
	/**
	 * Set by unzipByteToByte to the last entry it accepted, and also kept in zip_bytearray under
	 * that entry's index.
	 */
	public static byte[] unzip_byte = null;			// 解凍後データ
	public static String unzip_name = "";			// 解凍後ファイル名
	/**
	 * Read only by callDeflater(), so it must be set before that call.
	 */
	public static byte[] targetbyte = null;			// デフレータ対象データ
	/**
	 * Read by callInflater, unzipByteToFile and unzipByteToByte, so callers set it before those
	 * calls.
	 */
	public static byte[] zipbyte = null;			// inflater対象データ

	/**
	 * Names of the Unity GameObject and method that receive log text; both stay null until
	 * setLogReceiver runs.
	 */
	static String log_file;
	static String log_func;

	public static void setLogReceiver(String file, String func) {
		log_file = file;
		log_func = func;
	}

	/**
	 * Text is dropped while either name is unset, so zip logs nothing before setLogReceiver runs.
	 */
	public static void sendUnityLog(String str) {
		if (log_file != null && log_func != null) {
			UnityPlayer.UnitySendMessage(log_file, log_func, str);
		}
	}


	/**
	 * Entries from unzipByteToByte are keyed by zip_index. The index is never reset and nothing is
	 * removed, so each call adds keys after the previous call's keys.
	 */
	static SparseArray<String> zip_namearray = new SparseArray<String>();
	static SparseArray<byte[]> zip_bytearray = new SparseArray<byte[]>();
	static int zip_index = 0;

	public static void zip(String basepath, String zippath) {

		sendUnityLog("Call zip()");

		// 圧縮するフォルダ
		String baseFolderPath = basepath;

		// 出力先zipファイル
		String outputPath = zippath;


		// 圧縮するフォルダ情報
		File dir = new File(baseFolderPath);

		// 圧縮先アドレスの親フォルダ情報
		File zipDir = new File(new File(outputPath).getParent());

		sendUnityLog("path [ " + baseFolderPath + " ] -> [ " + outputPath + " ]");

		// 圧縮するフォルダが存在した場合
		if (dir.isDirectory()) {
			// 圧縮先のフォルダが無い場合
			if (!zipDir.exists()) {
				sendUnityLog("圧縮先のフォルダが見つかりません。");
				if (zipDir.mkdirs()) {
					sendUnityLog("フォルダを作成しました : " + zipDir);
				} else {
					sendUnityLog("フォルダを作成しようとしましたが失敗しました : " + zipDir);
				}
			}

			//フォルダ内のFilePath取得
			File[] files = dir.listFiles();
			// listFiles returns null only for a folder that cannot be read, and this line then
			// throws. Subfolders are passed to putFileToZip, fail to read and are left out.
			String[] inputFiles = new String[files.length];
			for (int i = 0; i < files.length; i++) {
				inputFiles[i] = files[i].toString();
				sendUnityLog(i + ":" + inputFiles[i]);
			}

			// Holds the compressed size of each file from the first pass, or -1 where putFileToZip
			// failed.
			long[] compSizeList = new long[inputFiles.length];
			try {
				ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(
						outputPath));

				// The first pass writes a full archive only to learn each entry's compressed size.
				for (int i = 0; i < inputFiles.length; i++) {
					File file = new File(inputFiles[i]);
					compSizeList[i] = putFileToZip(zos, file, -1);
				}
				zos.flush();
				zos.close();
				sendUnityLog("zip FirstComplete");
			} catch (IOException e) {
				e.printStackTrace();
				sendUnityLog("Error IOException");
			}

			// Recreates the same archive from scratch and gives each entry the compressed size
			// measured for the same file. Files whose first pass returned -1 are left out.
			try {
				ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(
						outputPath));
				for (int i = 0; i < inputFiles.length; i++) {
					File file = new File(inputFiles[i]);
					if (compSizeList[i] != -1) {
						putFileToZip(zos, file, compSizeList[i]);
					}
				}
				zos.flush();
				zos.close();
				sendUnityLog("zip SecondComplete");
			} catch (IOException e) {
				e.printStackTrace();
				sendUnityLog("Error IOException");
			}
		} else {
			sendUnityLog("圧縮対象のフォルダが見つかりません。");
		}
	}


    /**
     * Reads the file once to get its CRC, then writes it as a DEFLATED entry with size and CRC set
     * in advance. Returns the compressed size, or -1 on any IOException. A compressedSize of -1
     * means the size is not known yet.
     */
    public static long putFileToZip(ZipOutputStream out, File file, long compSize) {
        byte[] buf = new byte[1024];
        CRC32 crc = new CRC32();
        try {
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
            int size;
            while ((size = in.read(buf, 0, buf.length)) != -1) {
                crc.update(buf, 0, size);
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        	return -1;
        }

        try {
            // Only the bare file name is stored, so the archive has no folders.
            ZipEntry entry = new ZipEntry(file.getName());
            entry.setMethod(ZipEntry.DEFLATED);
            entry.setSize(file.length());
            entry.setCrc(crc.getValue());
            if (compSize != -1) {
            	entry.setCompressedSize(compSize);
            }

            out.putNextEntry(entry);

            BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
            int size;
            while ((size = in.read(buf, 0, buf.length)) != -1) {
                crc.update(buf, 0, size);
                out.write(buf, 0, size);
            }
            in.close();

            out.closeEntry();

            // After closeEntry, ZipOutputStream has filled in the compressed size of the data just
            // written.
            long outSize = entry.getCompressedSize();

            out.flush();

        	return outSize;
        } catch (IOException e) {
            e.printStackTrace();
        	return -1;
        }
    }

	/**
	 * Extracts a zip file into openDirPath. Failures are only logged. An IOException, including an
	 * entry path rejected by entryFile, ends extraction, and files written before it stay in
	 * place.
	 */
	public static void unzip(String openZipPath, String openDirPath)
	{
		BufferedOutputStream out = null;
		ZipInputStream in = null;

		// 展開先フォルダのチェック
		File opendir = new File(openDirPath);
		// A failed mkdirs is only logged, and extraction still goes ahead.
		if (!opendir.exists()) {
			if (opendir.mkdirs()) {
			} else {
				Log.i("Unity", "# フォルダを作成しようとしましたが失敗しました : " + opendir);
			}
		}


		// 展開元のZipファイルチェック
		String zipPath = openZipPath;
		try {
			in = new ZipInputStream(new BufferedInputStream(
					new FileInputStream(zipPath)));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.i("Unity", "# Zipファイルが見つかりませんでした。 : " + zipPath);
			return;
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("Unity", "# Zipファイル取得時にエラーが発生しました。");
			return;
		}


		// ファイルを展開
		try {
			ZipEntry zipEntry;
			while ((zipEntry = in.getNextEntry()) != null) {
				// 前のエントリの出力を書き切ってから閉じる
				if (out != null) {
					out.close();
				}
				File file = entryFile(opendir, zipEntry.getName());
				// フォルダのエントリはフォルダを作り、ファイルは親フォルダを作ってから書き出す
				if (zipEntry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				out = new BufferedOutputStream(new FileOutputStream(file));
				// testCRC reopens the archive by path and rereads this entry only for the log
				// line. If it throws, the Exception handler below ends extraction.
				Log.i("Unity", "# open : " + opendir + "/" + zipEntry.getName() + " | crc : " + testCRC(new File(zipPath), zipEntry.getName()));
				int data;
				// Copies one byte at a time. read returns -1 at the end of the current entry, not
				// at the end of the archive.
				while ((data = in.read()) != -1) {
					out.write(data);
				}
			}
			out.close();

		} catch (IOException e) {
			e.printStackTrace();
			Log.i("Unity", "# error IOException");
		} catch (Exception e) {
			try {
				in.close();
			} catch (IOException e1) {
				Log.i("Unity", "# error IOException(2)");
				e1.printStackTrace();
			}
			e.printStackTrace();
			Log.i("Unity", "# error Exception");
		}
		try {
			in.close();
			if (out != null) {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			Log.i("Unity", "# error IOException(3)");
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("Unity", "# error Exception(2)");
		}
	}


	/**
	 * Works the same as unzip, but reads the archive from zipbyte and logs no per-entry CRC.
	 */
	public static void unzipByteToFile(String openDirPath)
	{
		BufferedOutputStream out = null;
		ZipInputStream in = null;

		// 展開先フォルダのチェック
		File opendir = new File(openDirPath);
		if (!opendir.exists()) {
			if (opendir.mkdirs()) {
			} else {
				Log.i("Unity", "# フォルダを作成しようとしましたが失敗しました : " + opendir);
			}
		}


		// 展開元のZipファイルチェック
		try {
			in = new ZipInputStream(new ByteArrayInputStream(zipbyte));
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("Unity", "# Zip取得時にエラーが発生しました。");
			return;
		}


		// ファイルを展開
		try {
			ZipEntry zipEntry;
			// zipbyte must be set before the call; a null array fails when the ZipInputStream is
			// built, and the call ends there.
			while ((zipEntry = in.getNextEntry()) != null) {
				// 前のエントリの出力を書き切ってから閉じる
				if (out != null) {
					out.close();
				}
				File file = entryFile(opendir, zipEntry.getName());
				// フォルダのエントリはフォルダを作り、ファイルは親フォルダを作ってから書き出す
				if (zipEntry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				out = new BufferedOutputStream(new FileOutputStream(file));
				int data;
				while ((data = in.read()) != -1) {
					out.write(data);
				}
			}
			out.close();

		} catch (IOException e) {
			e.printStackTrace();
			Log.i("Unity", "# error IOException");
		} catch (Exception e) {
			try {
				in.close();
			} catch (IOException e1) {
				Log.i("Unity", "# error IOException(2)");
				e1.printStackTrace();
			}
			e.printStackTrace();
			Log.i("Unity", "# error Exception");
		}
		try {
			in.close();
			if (out != null) {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			Log.i("Unity", "# error IOException(3)");
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("Unity", "# error Exception(2)");
		}
	}

	/**
	 * Reads each entry of zipbyte into memory, stores the entries that pass the CRC check and
	 * returns whether the last entry processed passed. Nothing is written to disk.
	 */
	public static boolean unzipByteToByte(String _openPath)
	{
		boolean crccheck = false;
		BufferedOutputStream out = null;
		ZipInputStream in = null;

		try {
			in = new ZipInputStream(new ByteArrayInputStream(zipbyte));
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("Unity", "# Zip取得時にエラーが発生しました。");
			return false;
		}

		// ファイルを展開
		try {
			ZipEntry zipEntry;
			while ((zipEntry = in.getNextEntry()) != null) {

				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                out = new BufferedOutputStream(outputStream);

				// This CRC is taken over the bytes actually read. An expected value of -1 means
				// the archive records none, and the entry is accepted.
				CRC32 crc = new CRC32();
                int data;
				while ((data = in.read()) != -1) {
					out.write(data);
					crc.update(data);
				}
				out.flush();

				long expected = zipEntry.getCrc();
				if (expected == -1) {
					crccheck = true;
                } else {
					if (crc.getValue() == expected) {
						crccheck = true;
					} else {
						crccheck = false;
					}
                }

				// entryFile is called only for its path check: a name that resolves outside
				// _openPath throws and ends the loop. For example, _openPath "/data/a" and entry
				// "img/b.png" give unzip_name "/data/a/img/b.png".
				if (crccheck) {
					entryFile(new File(_openPath), zipEntry.getName());
					unzip_name = _openPath + "/" + zipEntry.getName();
					unzip_byte = outputStream.toByteArray();

					zip_namearray.put(zip_index, unzip_name);
					zip_bytearray.put(zip_index, unzip_byte);

					// Sends the index as text to the SaveByte method of the Unity object CZip.
					// getUnzipName and getUnzipByte return the values stored under that index.
					UnityPlayer.UnitySendMessage("CZip", "SaveByte", Integer.toString(zip_index));
					zip_index++;
				} else {
					// A mismatch stops at this entry and the call returns false. Entries before it
					// stay stored and have already been sent to Unity.
					break;
				}
			}
			out.close();

		} catch (IOException e) {
			// ZipInputStream throws for a CRC mismatch before the comparison above sees it.
			crccheck = false;
			e.printStackTrace();
			Log.i("Unity", "# unzip error IOException");
		} catch (Exception e) {
			try {
				in.close();
			} catch (IOException e1) {
				Log.i("Unity", "# unzip error IOException(2)");
				e1.printStackTrace();
			}
			e.printStackTrace();
			Log.i("Unity", "# unzip error Exception");
		}
		try {
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
			Log.i("Unity", "# unzip error IOException(3)");
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("Unity", "# unzip error Exception(2)");
		}

        // An archive with no entries leaves this false.
        return crccheck;
	}

	/**
	 * Resolves an entry name under baseDir and throws unless its canonical path lies strictly
	 * inside baseDir. For example, base "/data/x" with name "../y" resolves to "/data/y" and is
	 * rejected. An empty name resolves to "/data/x" itself and is rejected too.
	 */
	private static File entryFile(File baseDir, String name) throws IOException {
		File target = new File(baseDir + "/" + name);
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if (!targetPath.startsWith(basePath + File.separator)) {
			throw new IOException("Zip entry is outside of the target dir: " + name);
		}
		return target;
	}

	/**
	 * Returns null when zipbyte is unset, and also when byteInflater rejects the data.
	 */
	public static byte[] callInflater()
	{
		if(zipbyte == null) {
			return null;
		}
		return byteInflater(zipbyte);
	}

	public static byte[] callDeflater()
	{
		return byteDeflater(targetbyte);
	}

	/**
	 * The string is encoded with the platform default charset before compression.
	 */
	public static byte[] callDeflater(String target)
	{
		return byteDeflater(target.getBytes());
	}

	/**
	 * Compresses with default Deflater settings into a zlib-wrapped stream, which is not a zip
	 * archive. Output is taken in 1024-byte chunks until finished() is true, so results of any
	 * length are collected in full.
	 */
	public static byte[] byteDeflater(byte[] target)
	{
		Deflater zipCompresser = new Deflater();
		zipCompresser.setInput(target);
		zipCompresser.finish();

		byte[] buffer = new byte[1024];
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		do {
			int size = zipCompresser.deflate(buffer);
			stream.write(buffer, 0, size);
		} while(!zipCompresser.finished());

		byte[] compressed = stream.toByteArray();
		try {
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return compressed;
	}

	/**
	 * Returns the inflated bytes, or null when the data is not a valid zlib stream.
	 */
	public static byte[] byteInflater(byte[] target)
	{
		byte[] buffer = new byte[1024];
		Inflater zipDecompresser = new Inflater();
		zipDecompresser.setInput(target);
		
		byte[] ldat;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		try {
			// Expects zlib-wrapped data as produced by byteDeflater. A truncated input makes
			// inflate return 0 without finishing, and is rejected like other bad data.
			do {
				int size = zipDecompresser.inflate(buffer);
				// Without this check, a stream that ends early would loop forever, because inflate
				// keeps returning 0 once no input is left.
				if (size == 0 && !zipDecompresser.finished() && (zipDecompresser.needsInput() || zipDecompresser.needsDictionary())) {
					throw new DataFormatException("truncated");
				}
				stream.write(buffer, 0, size);
			} while (!zipDecompresser.finished());

			ldat = stream.toByteArray();

		} catch (DataFormatException e) {
			e.printStackTrace();
			Log.i("Unity", "# zip 圧縮で無い形式です");
			ldat = null;
		}

		return ldat;
	}

	/**
	 * Reads the named entry in full and compares its CRC with the recorded value. An unknown CRC
	 * (-1) counts as a match. Opening or reading errors propagate to the caller, and the ZipFile
	 * is closed either way.
	 */
	public static boolean testCRC(File file, String name) throws Exception {
		ZipFile zf = new ZipFile(file);
		try {
			ZipEntry entry = zf.getEntry(name);
			InputStream is = zf.getInputStream(entry);
			byte[] buf = new byte[256];
			CRC32 crc = new CRC32();
			while (true) {
				int len = is.read(buf);
				if (len < 0)
					break;
				crc.update(buf, 0, len);
			}
			is.close();
			long expected = entry.getCrc();
			if (expected == -1) {
				Log.i("Unity", "# unknown ZipEntry CRC");
				return true;
			} else if (crc.getValue() == expected) {
				return true;
			} else {
				return false;
			}
		} finally {
			zf.close();
		}
	}

//----------------------------------------------------------------------

	public static String getUnzipName(int _index)
	{
		// Returns null for an index that was never stored.
		return zip_namearray.get(_index);
	}

	/**
	 * Returns the same array that was stored, without copying it.
	 */
	public static byte[] getUnzipByte(int _index)
	{
		return zip_bytearray.get(_index);
	}
}
