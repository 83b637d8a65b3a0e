package eltabex.io;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/**
 * Helpers for the files EltaBex reads and writes.
 */
public final class IOUtil
{
	private IOUtil()
	{
	}

	/**
	 * A buffered writer of text to the file in UTF-8, replacing what the
	 * file held.
	 *
	 * @throws IOException when the file cannot be opened for writing
	 */
	public static PrintWriter newPrintWriterUTF8(File file) throws IOException
	{
		// FileOutputStream truncates an existing file. The encoding is UTF-8 whatever the platform
		// default, and the writer reports errors only through checkError.
		return new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file),
				StandardCharsets.UTF_8)));
	}
}
