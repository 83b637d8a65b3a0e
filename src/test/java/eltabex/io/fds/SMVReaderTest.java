/*
 * Feeds Smokeview text to SMVReader from memory and checks the meshes it returns, one per GRID
 * block, with bounds from the PDIM line that follows. Other keywords such as TITLE, CHID, CSVF and
 * TRNX sit between the grids and must not change the count, and a PDIM line with fewer than six
 * numbers must be refused with its line number.
 */
package eltabex.io.fds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import thunderheadeng.geometry.AABox;

/** Reading the meshes of a Smokeview file. */
public class SMVReaderTest {
	private static SMVReader.SMVInfo read(String text) throws IOException {
		// The string's ASCII bytes are read through a stream, so no file is needed.
		return new SMVReader().read(new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII)));
	}

	/**
	 * v lists minX, maxX, minY, maxY, minZ, maxZ, the order of the PDIM numbers; delta 0 demands
	 * exact values.
	 */
	private static void assertBox(AABox box, double... v) {
		assertEquals(v[0], box.getMinX(), 0);
		assertEquals(v[1], box.getMaxX(), 0);
		assertEquals(v[2], box.getMinY(), 0);
		assertEquals(v[3], box.getMaxY(), 0);
		assertEquals(v[4], box.getMinZ(), 0);
		assertEquals(v[5], box.getMaxZ(), 0);
	}

	@Test
	public void eachGridAndItsBoundsIsAMesh() throws Exception {
		SMVReader.SMVInfo smv = read("TITLE\n Two rooms\nCHID\n two\n" //
				+ "CSVF\n hrr\n two_hrr.csv\nNMESHES\n 2\n\n" //
				+ "GRID Room 1\n      10      10      10       0\n" //
				+ "PDIM\n     0.00000     1.00000     0.00000     1.00000     0.00000     1.00000  0.0000  0.0000  0.0000\n" //
				+ "TRNX\n 0\n 0 0.0\n\n" //
				+ "GRID B\n 5 5 5 0\nPDIM\n 1.0 2.5 -1.0 1.0 0.0 3.0 0.0 0.0 0.0\n");
		assertEquals(2, smv.meshes.size());
		assertBox(smv.meshes.get(0).bounds, 0, 1, 0, 1, 0, 1);
		// PDIM 1.0 2.5 -1.0 1.0 0.0 3.0 is read in pairs per axis: x from 1 to 2.5, y from -1 to
		// 1, z from 0 to 3.
		assertBox(smv.meshes.get(1).bounds, 1, 2.5, -1, 1, 0, 3);
	}

	@Test
	public void noGridNoMesh() throws Exception {
		// Text without a GRID keyword yields an empty list, not an error.
		assertTrue(read("CHID\n none\n").meshes.isEmpty());
	}

	@Test
	public void boundsThatAreNotSixNumbersAreRefused() throws Exception {
		try {
			read("GRID A\n 1 1 1 0\nPDIM\n 0.0 1.0 0.0\n");
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Line 4"));
		}
	}
}
