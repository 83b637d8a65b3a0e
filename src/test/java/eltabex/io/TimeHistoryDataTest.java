/*
 * Checks how TimeHistoryData splits a comma-separated time history into quantities, labels, units
 * and rows of values, for two header layouts, and which malformed inputs it refuses. Each test
 * writes its text to a temporary file and passes it to the constructor; refusals must come as an
 * IOException whose message names the problem and, for data rows, the line.
 */
package eltabex.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** Reading the time history files of FDS runs (CHID_hrr.csv, CHID_devc.csv, older .tc files). */
public class TimeHistoryDataTest {
	/**
	 * Written as US-ASCII; every test text is plain ASCII.
	 */
	private static File file(String text) throws IOException {
		File f = File.createTempFile("history", ".csv");
		f.deleteOnExit();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.US_ASCII));
		return f;
	}

	@Test
	public void fds6FilesHaveUnitsThenLabels() throws Exception {
		// Units come first, then labels; the quoted label keeps its comma, so TC, door is one
		// column and every row still has three values.
		TimeHistoryData d = new TimeHistoryData(file("s,C,m\n" //
				+ "Time,\"TC, door\",\"Vis\"\n" //
				+ "0.0000000E+00,2.0000000E+01,3.0000000E+01\n" //
				+ " 5.0000000E-01 , 2.1500000E+01 , 2.9000000E+01\n"));
		assertEquals(Arrays.asList("Time", "TC, door", "Vis"), d.getLabels());
		assertEquals(Arrays.asList("s", "C", "m"), d.getUnits());
		// This layout has no quantity line, so each column's quantity is an empty string.
		assertEquals(Arrays.asList("", "", ""), d.getQuantities());
		// getNumValues counts data rows, here two; the spaces around the numbers of the second row
		// are trimmed, giving 0.5, 21.5 and 29.0.
		assertEquals(2, d.getNumValues());
		// the values of a time: a row
		assertEquals(Arrays.asList(0.5, 21.5, 29.0), d.getValues(1));
	}

	@Test
	public void olderFilesCountTheirColumnsAndNameTheirQuantities() throws Exception {
		// The first line holds the column count, 3, and then come quantities, labels and units in
		// that order.
		TimeHistoryData d = new TimeHistoryData(file("3\n" //
				+ "TIME,TEMPERATURE,VELOCITY\n" //
				+ "FDS Time,TC1,V1\n" //
				+ "s,C,m/s\n" //
				+ "0.0,20.0,0.0\n1.0,25.0,0.5\n2.0,30.0,1.0\n"));
		assertEquals(Arrays.asList("TIME", "TEMPERATURE", "VELOCITY"), d.getQuantities());
		assertEquals(Arrays.asList("FDS Time", "TC1", "V1"), d.getLabels());
		assertEquals(Arrays.asList("s", "C", "m/s"), d.getUnits());
		assertEquals(3, d.getNumValues());
		// getValues(2) is the third data row, since rows are counted from zero.
		assertEquals(Arrays.asList(2.0, 30.0, 1.0), d.getValues(2));
	}

	@Test
	public void aMissingQuantityIsEmpty() throws Exception {
		// Empty quantity fields are kept as empty strings, not dropped, so the list still has one
		// entry per column.
		TimeHistoryData d = new TimeHistoryData(file(",TEMPERATURE,\nTime,TC1,TC2\ns,C,C\n0,1,2\n"));
		assertEquals(Arrays.asList("", "TEMPERATURE", ""), d.getQuantities());
	}

	/**
	 * Passes only if the constructor throws IOException with the given text in its message; a file
	 * that reads without error fails the test.
	 */
	private static void assertRefused(String text, String message) throws Exception {
		try {
			new TimeHistoryData(file(text));
			fail("read: " + text);
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}

	@Test
	public void malformedFilesAreRefusedWithTheLine() throws Exception {
		assertRefused("s,C\nTime,TC1\n0.0,20.0\n1.0,21.0,5.0\n", "[Line 4] Invalid number of data values. Expected: 2, Found: 3");
		// A value that is not a number is also reported with its line.
		assertRefused("s,C\nTime,TC1\n0.0,20.0\n1.0,warm\n", "[Line 4]");
		// Header lines of unequal width are refused, with both counts in the message.
		assertRefused("s,C,C\nTime,TC1\n0.0,20.0\n", "The number of quantities (2) does not match the number of units (3).");
		assertRefused("A,B,C\nTime,TC1\ns,C\n0.0,20.0\n", "The number of labels (2) does not match the number of quantities (3).");
		// An empty file fails at its first header line.
		assertRefused("", "Error reading quantities.");
	}
}
