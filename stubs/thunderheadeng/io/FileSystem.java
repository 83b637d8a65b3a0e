// Stand-in for Thunderhead's shared library class thunderheadeng.io.FileSystem: finds files by path,
// on disk or among the program's resources, and hands out their stream sources.
package thunderheadeng.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import thunderheadeng.io.streamsrc.IStreamSrc;

public class FileSystem {
	/** Where a path is looked for: a file on disk. */
	private static final int FILES = 1;
	/** Where a path is looked for: a resource on the class path. */
	private static final int RESOURCES = 2;

	/** The program's file system. */
	public static final FileSystem INSTANCE = new FileSystem();

	private FileSystem() {
	}

	/**
	 * The source of the file of the path. The file is looked for when the source is opened, in
	 * the places the flags name: 1 a file on disk, 2 a resource on the class path (3 both, a
	 * file on disk first).
	 */
	public IStreamSrc getStreamSrc(final String path, final int where) {
		return new IStreamSrc() {
			@Override
			public InputStream open() throws IOException {
				if ((where & FILES) != 0) {
					File f = new File(path);
					if (f.isFile())
						return new FileInputStream(f);
				}
				if ((where & RESOURCES) != 0) {
					String res = path.replace('\\', '/');
					while (res.startsWith("/"))
						res = res.substring(1);
					InputStream in = FileSystem.class.getClassLoader().getResourceAsStream(res);
					if (in != null)
						return in;
				}
				throw new FileNotFoundException(path);
			}

			@Override
			public String toString() {
				return path;
			}
		};
	}
}
