/*
 * A single Robolectric test used as a command driver. It feeds whitespace-separated steps to one
 * ServiceHost that prints to standard output, then does a last wait, lists the items, and destroys
 * the service.
 */
package com.fennorex.pabllovittar.music;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command, not a test: mvn -q test -Dtest=StartRunner -Dsteps="START ..." runs each
 * step through ServiceHost, waits until the work goes quiet (at most -Dwait milliseconds a step),
 * and prints the service's broadcasts and then the items that the steps named.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRunner
{
	@Test
	public void start() throws Exception
	{
		ServiceHost host = new ServiceHost(System.out);
		long wait = Long.getLong("wait", 30000);
		// Trimming before the split keeps leading spaces from producing an empty step. With no
		// property set, the only step is START.
		for (String step : System.getProperty("steps", "START").trim().split("\\s+"))
		{
			System.out.println("> " + step);
			host.step(step);
			host.run(wait);
		}
		// Catches work still running when the last step's wait ran out.
		host.run(30000);
		host.printItems();
		host.destroy(30000);
	}
}
