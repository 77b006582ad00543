/*
 * Reads, writes, opens, tests and deletes files in two places. Internal files live in the app's
 * private storage and are reached through Context by bare file name. External files are reached by
 * full path, and missing parent directories are created on demand. The load and save methods move
 * a whole file as one byte array, while the stream getters return an open stream that the caller
 * must close. Errors are printed as stack traces instead of thrown, so callers see them only as
 * null streams, empty or null arrays, or false.
 */
package jp.melneren.playvoxy;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class UtilFile {
	private static final String CLASS_NAME = UtilFile.class.getName();
	/**
	 * Captured once when the class loads; isExternal compares paths against this value.
	 */
	private static final String ExternalPrefix = Environment.getExternalStorageDirectory().getPath();


	public static boolean isExternal(String file_path) {
		boolean result;
		if (file_path == null)
			result = false;
		else {
			// Every occurrence of "sdcard" is replaced, so a prefix of "/mnt/sdcard" also accepts
			// paths under "/mnt/extSdCard"; with no "sdcard" in the prefix both tests are the
			// same.
			String ext_prefix = ExternalPrefix.replace("sdcard", "extSdCard");
			result = file_path.startsWith(ext_prefix) 
					|| file_path.startsWith(ExternalPrefix);
		}
		return result;
	}
	
	/**
	 * Reads the private file in chunks of 65535 bytes. If opening fails, in stays null, the close
	 * in finally throws and is caught, and an empty array is returned; a read error returns the
	 * bytes read before it.
	 */
	public static byte[] loadInternalFile(Context context, String file_name) {
		Log.d(CLASS_NAME, "UtilFile#loadInternalFile()");
		FileInputStream in = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			in = context.openFileInput(file_name);
			byte[] buff = new byte[0xFFFF];
			int size;
			while((size = in.read(buff)) > 0) {
				bos.write(buff, 0, size);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bos.toByteArray();
	}
	public static void saveInternalFile(Context context, String file_name, byte[] data) {
		Log.d(CLASS_NAME, "UtilFile#loadInternalFile()");
		FileOutputStream fos = null;
		try {
			// MODE_PRIVATE replaces any earlier content instead of appending to it.
			fos = context.openFileOutput(file_name, Context.MODE_PRIVATE);
			fos.write(data);
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			try {
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Returns null when the file cannot be opened.
	 */
	public static FileInputStream getInternalFileInputStream(Context context, String file_name) {
		Log.d(CLASS_NAME, "UtilFile#getInternalFileInputStream()");
		FileInputStream in = null;
		try {
			in = context.openFileInput(file_name);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return in;
	}
	public static FileOutputStream getInternalFileOutputStream(Context context, String file_name) {
		Log.d(CLASS_NAME, "UtilFile#getInternalFileOutputStream()");
		FileOutputStream out = null;
		try {
			out = context.openFileOutput(file_name, Context.MODE_PRIVATE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return out;
	}
	public static boolean existInternalFile(Context context, String file_name) {
		// Resolves the same private path that openFileInput and openFileOutput use for this name.
		File file = context.getFileStreamPath(file_name);
		return file.exists();
	}
	public static boolean deleteInternalFile(Context context, String file_name) {
		return context.deleteFile(file_name);
	}

	
	/**
	 * Returns null when the file does not exist, but an empty array when an error comes first,
	 * such as a path with no parent directory. Missing parent directories are created even though
	 * it only reads.
	 */
	public static byte[] loadExternalFile(String file_path) {
		Log.d(CLASS_NAME, "UtilFile#getExternalFileInputStream()");
		FileInputStream in = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			File file = new File(file_path);
			if (! file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			if (! file.exists()) {
				return null;
			}
			in = new FileInputStream(file);

			byte[] buff = new byte[0xFFFF];
			int size;
			while((size = in.read(buff)) > 0) {
				bos.write(buff, 0, size);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bos.toByteArray();
	}
	public static void saveExternalFile(String file_path, byte[] data) {
		Log.d(CLASS_NAME, "UtilFile#saveExternalFile()");
		FileOutputStream fos = null;
		try {
			File file = new File(file_path);
			if (! file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			// The existing file is recreated empty before the stream opens, so a failed write
			// leaves it empty or partly written.
			if (file.exists()) {
				file.delete();
				file.createNewFile();
			}
			fos = new FileOutputStream(file);
			fos.write(data);
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			try {
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	public static FileInputStream getExternalFileInputStream(String file_path) {
		Log.d(CLASS_NAME, "UtilFile#getExternalFileInputStream()");
		FileInputStream in = null;
		try {
			File file = new File(file_path);
			if (! file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			if (! file.exists()) {
				return null;
			}
			in = new FileInputStream(file);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return in;
	}
	/**
	 * Same preparation as saveExternalFile, but the open stream is returned, or null on any
	 * failure.
	 */
	public static FileOutputStream getExternalFileOutputStream(String file_path) {
		Log.d(CLASS_NAME, "UtilFile#getExternalFileOutputStream()");
		FileOutputStream out = null;
		try {
			File file = new File(file_path);
			if (! file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			if (file.exists()) {
				file.delete();
				file.createNewFile();
			}
			out = new FileOutputStream(file);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return out;
	}
	public static boolean existExternalFile(String file_path) {
		File file = new File(file_path);
		// A zero-length file counts as absent and is deleted as a side effect, so saving an empty
		// array and then checking loses the file.
		if (file.exists() && file.length() <= 0) {
			file.delete();
			return false;
		} else {
			return file.exists();
		}
	}
	public static boolean deleteExternalFile(String file_path) {
		File file = new File(file_path);
		return file.delete();
	}
}
