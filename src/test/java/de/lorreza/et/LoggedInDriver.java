package de.lorreza.et;

import org.junit.After;
import org.junit.Before;

/** A test on the task screen: a new server per test, and fahrer1 logged in again after the full sync. */
public abstract class LoggedInDriver {
	backend.Backend server;
	MainActivity a;

	@Before public void up() throws Exception {
		server = backend.Backend.start(0);
		a = User.loginAgain(server, "fahrer1", "geheim1", false);
	}

	@After public void down() { server.stop(); }
}
