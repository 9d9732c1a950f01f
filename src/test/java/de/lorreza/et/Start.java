package de.lorreza.et;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: `mvn -q test -Dtest=Start` (-Dvariant=tcs for the TCS launcher). Starts the server replacement
 * on 127.0.0.1, launches the app's launcher activity as an install would, and shows the first screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		backend.Backend server = backend.Backend.start(0);
		System.out.println("Server replacement on 127.0.0.1:" + server.port() + " (type 127.0.0.1:" + server.port() + " into the setup field)");
		boolean tcs = "tcs".equals(System.getProperty("variant"));
		MainActivity a = Screen.<MainActivity>launch(tcs ? TCSMainActivity.class : ETMainActivity.class);
		Screen.show(a, new File("target/start" + (tcs ? "-tcs" : "") + ".png"));
		server.stop();
	}
}
