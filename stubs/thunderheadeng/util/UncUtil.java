// Stand-in for Thunderhead's shared library class thunderheadeng.util.UncUtil:
// converts paths between their local form (C:\dir\file) and their UNC form
// (\\host\C$\dir\file), which other computers of a cluster reach the file by.
// Only Windows has UNC paths: elsewhere a path is the same on every computer
// that mounts it, and is kept as it is.
package thunderheadeng.util;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;

public class UncUtil {
	private UncUtil() {
	}

	private static boolean isWindows() {
		return System.getProperty("os.name", "").startsWith("Windows");
	}

	private static String hostName() throws UnknownHostException {
		return InetAddress.getLocalHost().getHostName();
	}

	/**
	 * The local form of a UNC path to this computer's administrative share
	 * (\\thishost\C$\dir becomes C:\dir); any other path is kept.
	 */
	public static String convertToLocal(String path) throws UnknownHostException {
		if (!isWindows() || !path.startsWith("\\\\"))
			return path;
		String rest = path.substring(2);
		int sep = rest.indexOf('\\');
		if (sep < 0)
			return path;
		String host = rest.substring(0, sep).toLowerCase(Locale.ROOT);
		if (!host.equals("localhost") && !host.equals(hostName().toLowerCase(Locale.ROOT)))
			return path;
		String share = rest.substring(sep + 1);
		if (share.length() >= 2 && share.charAt(1) == '$' && Character.isLetter(share.charAt(0))
				&& (share.length() == 2 || share.charAt(2) == '\\'))
			return share.charAt(0) + ":" + (share.length() == 2 ? "\\" : share.substring(2));
		return path;
	}

	/**
	 * The UNC form of a local path of this computer (C:\dir becomes
	 * \\thishost\C$\dir); a path already in UNC form, or not on Windows, is kept.
	 */
	public static String convertToUnc(String path) throws UnknownHostException {
		if (!isWindows() || path.startsWith("\\\\"))
			return path;
		String abs = new File(path).getAbsolutePath();
		if (abs.length() < 2 || abs.charAt(1) != ':')
			return path;
		return "\\\\" + hostName() + "\\" + Character.toUpperCase(abs.charAt(0)) + "$" + abs.substring(2);
	}
}
