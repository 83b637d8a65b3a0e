/*
 * Checks model files and write protection against one shared EltaBex instance built without a main
 * frame. One test imports an FDS file, protects the model with a password, saves it and opens it
 * again, then compares the two mediators. Another feeds files that must be refused and checks that
 * the open model stays. The rest work on a bare PyroMod or on a single burner surface. Tests that
 * call openModel replace the shared mediator, so each reads it afresh rather than caching it.
 */
package eltabex.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.WriteProtect;
import eltabex.domain.Serialized;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.TempRegulation;
import eltabex.test.TestRoundTrip;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;

/** File > Open, Save and Write Protection, without the main frame. */
public class ModelFileTest {
	/**
	 * Shared by every test, and each one reads getMediator() at the point where it needs the
	 * current model.
	 */
	private static EltaBex s_app;

	@BeforeClass
	public static void startApp() {
		s_app = new EltaBex(false);
	}

	private static File temp(String suffix) throws Exception {
		// Marked for deletion when the JVM exits, so saved and faked files do not pile up in the
		// temp folder.
		File f = File.createTempFile("model", suffix);
		f.deleteOnExit();
		return f;
	}

	@Test
	public void savedModelOpensWithEveryObjectAndSetting() throws Exception {
		URL kinds = getClass().getResource("kinds.fds");
		assertTrue(s_app.importFDSFile(new File(kinds.toURI())));
		PyroMod saved = s_app.getMediator();
		WriteProtect.addProtection(saved, "secret");

		File psm = temp(".psm");
		s_app.saveModel(psm);
		assertEquals(psm.getPath(), s_app.getFilename());
		assertTrue(s_app.openModel(psm));
		PyroMod opened = s_app.getMediator();
		// Opening builds a new mediator rather than loading into the saved one, so the checks
		// below compare two separate models.
		assertTrue(opened != saved);

		Serialized before = (Serialized) saved.getLockObj(), after = (Serialized) opened.getLockObj();
		assertTrue(new TestRoundTrip("open").isSerialziedEqual(after, before));
		assertEquals(saved.getSimParams().getTime().getStopTime(), opened.getSimParams().getTime().getStopTime());
		assertEquals(saved.getUnprocessedRecords(), opened.getUnprocessedRecords());
		assertTrue(opened.isWriteProtected());
		assertTrue(WriteProtect.isCorrectPassword(opened, "secret"));
	}

	@Test
	public void newerOrBrokenFilesAreRefusedAndTheModelKept() throws Exception {
		PyroMod open = s_app.getMediator();
		File newer = temp(".psm");
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(newer))) {
			// Fakes a header one version past CURR_VERSION, padded to four digits. For example, a
			// next version of 57 would give PSM0057, so openModel must refuse the file as newer.
			out.write(String.format("PSM%04d", EltaBexObjectInputStream.CURR_VERSION + 1).getBytes());
			out.writeInt(EltaBexObjectInputStream.TECI_VERSION);
			out.writeObject("future");
		}
		assertFalse(s_app.openModel(newer));
		File broken = temp(".psm");
		try (FileOutputStream out = new FileOutputStream(broken)) {
			out.write("not a model".getBytes());
		}
		assertFalse(s_app.openModel(broken));
		// Neither refused file may replace the model that was open before.
		assertTrue(open == s_app.getMediator());
	}

	@Test
	public void writeProtectionNeedsItsPassword() {
		PyroMod model = new PyroMod(true);
		assertFalse(model.isWriteProtected());
		// A null password still write-protects the model, only without a password.
		WriteProtect.addProtection(model, null);
		assertTrue(model.isWriteProtected());
		assertFalse(WriteProtect.isPasswordProtected(model));

		WriteProtect.removeProtection(model);
		WriteProtect.addProtection(model, "pw");
		assertTrue(WriteProtect.isPasswordProtected(model));
		assertTrue(WriteProtect.isCorrectPassword(model, "pw"));
		// Passwords are compared case-sensitively.
		assertFalse(WriteProtect.isCorrectPassword(model, "PW"));
		WriteProtect.removeProtection(model);
		assertFalse(model.isWriteProtected());
	}

	/** A burner of a model saved before version 56 keeps its front temperature, as custom parameters. */
	@Test
	public void anOldBurnersTemperatureMovesToItsCustomParameters() throws Exception {
		BurnerSurfDesc desc = new BurnerSurfDesc();
		// The burner gets a temperature regulation through its private field, which is the old
		// state the migration moves.
		Field tempReg = BurnerSurfDesc.class.getDeclaredField("d_tempReg");
		tempReg.setAccessible(true);
		tempReg.set(desc, new TempRegulation(TempRegulation.Type.TEMPERATURE,
				new TimeBasedValue<UnitDouble>(SIUS.newud(300, 1), TimeFunction.newDefault()), false, null));
		Surface burner = new Surface("Fire");
		burner.setSurfDesc(desc);
		EltaBexObjectInputStream.migrateBurnerTempRegToAdvanced(Collections.singleton(burner), null);
		Map<String, String> custom = burner.getCustomFDSProps().getProps();
		// The 300 set above must appear as TMP_FRONT, and the whole map is printed if the check
		// fails.
		assertEquals(custom.toString(), 300, Double.parseDouble(custom.get("TMP_FRONT")), 1e-9);
	}
}
