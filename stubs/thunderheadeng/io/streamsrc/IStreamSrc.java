// Stand-in for Thunderhead's shared library interface thunderheadeng.io.streamsrc.IStreamSrc: where the
// bytes of a file come from (a file on disk, a resource), opened anew on each read.
package thunderheadeng.io.streamsrc;

import java.io.IOException;
import java.io.InputStream;

public interface IStreamSrc {
	/**
	 * A new stream of the bytes, from the start; the caller closes it.
	 *
	 * @throws IOException when the source can't be read
	 */
	InputStream open() throws IOException;
}
