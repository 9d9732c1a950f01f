package de.lorreza.et;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.lorreza.et.base.MySQLiteHelper;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	backend.Backend server;

	@Before public void up() throws Exception { server = backend.Backend.start(0); }
	@After public void down() { server.stop(); }

	@Test
	public void fullSyncAfterLoginFillsTheTables() throws Exception {
		User.startSynced(server, "fahrer1", "geheim1");
		MySQLiteHelper db = MySQLiteHelper.getInstance();
		assertEquals("B-ET 101", db.selectScalar("fahrzeug", "VH_NAME", "VH_ID = 1"));
	}
}
