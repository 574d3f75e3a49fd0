import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/* Il lucchetto dei dati dei grafici: un solo titolare, anche quando chi non lo tiene lo rilascia */
public class MutexTest
{
	@Test
	public void rilascioDiChiNonLoTieneNonFaEntrareUnAltro() throws Exception
	{
		Mutex m = new Mutex();
		// Rilasciare un lucchetto libero lo lascia libero
		m.release();
		m.acquire();

		Thread altro = new Thread(() ->
		{
			try
			{
				m.release();
				m.acquire();
				m.release();
			}
			catch (InterruptedException e)
			{
			}
		});
		altro.start();
		// Still alive after 500 ms means its release did not free the main thread's hold, so its
		// acquire waits.
		altro.join(500);
		assertTrue("un secondo titolare e' entrato", altro.isAlive());

		m.release();
		altro.join(5000);
		assertFalse(altro.isAlive());
	}
}
