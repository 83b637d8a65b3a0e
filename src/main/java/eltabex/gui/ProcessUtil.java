package eltabex.gui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

/**
 * Runs a started process to its end and collects what it printed.
 */
public class ProcessUtil {
	private ProcessUtil() {
	}

	/** What a process printed, and whether it ended in time. */
	public static class ProcessResult {
		/** What it wrote to its standard output. */
		public final String stdout;
		/** What it wrote to its standard error. */
		public final String stderr;
		/** Whether it ended (else it was stopped when its time ran out). */
		public final boolean success;

		private ProcessResult(String stdout, String stderr, boolean success) {
			this.stdout = stdout;
			this.stderr = stderr;
			this.success = success;
		}
	}

	/**
	 * Waits for the process to end, its input closed, and collects its
	 * output.
	 */
	public static ProcessResult run(Process p) throws IOException, InterruptedException {
		return run(p, 0);
	}

	/**
	 * Waits for the process to end, its input closed, and collects its
	 * output; when it has not ended after the timeout, it is stopped.
	 *
	 * @param timeout seconds to wait, 0 for no limit
	 */
	public static ProcessResult run(Process p, int timeout) throws IOException, InterruptedException {
		// The process's input is closed first, so a process that reads its standard input sees its
		// end instead of waiting for more.
		p.getOutputStream().close();
		Collector out = new Collector(p.getInputStream());
		Collector err = new Collector(p.getErrorStream());
		// Both streams are drained on their own threads while waiting: a process whose output pipe
		// fills blocks until it is read, and would never end.
		out.start();
		err.start();
		boolean ended = true;
		if (timeout > 0)
			ended = p.waitFor(timeout, TimeUnit.SECONDS);
		else
			p.waitFor();
		// The stopped process is waited for, so its streams close and the collectors' reads end.
		if (!ended)
			p.destroyForcibly().waitFor();
		out.join();
		err.join();
		// An error reading standard output is thrown before one reading standard error; the result
		// is then lost.
		if (out.d_error != null)
			throw out.d_error;
		if (err.d_error != null)
			throw err.d_error;
		return new ProcessResult(out.text(), err.text(), ended);
	}

	/** Reads a stream to its end. */
	private static class Collector extends Thread {
		private final InputStream d_in;
		private final ByteArrayOutputStream d_bytes = new ByteArrayOutputStream();
		private IOException d_error;

		Collector(InputStream in) {
			d_in = in;
			// Daemon, so a collector still blocked in a read does not keep the JVM running.
			setDaemon(true);
		}

		@Override
		public void run() {
			byte[] buf = new byte[4096];
			try (InputStream in = d_in) {
				// read gives -1 at the end of the stream, which ends the loop.
				for (int n; (n = in.read(buf)) > 0;)
					d_bytes.write(buf, 0, n);
			} catch (IOException e) {
				d_error = e;
			}
		}

		String text() {
			// Decoded with the platform's default charset; bytes that aren't valid in it are
			// replaced.
			return new String(d_bytes.toByteArray(), Charset.defaultCharset());
		}
	}
}
