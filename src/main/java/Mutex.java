/* Lucchetto condiviso dai thread di FSM per i dati dei grafici */
public class Mutex
{
	// Thread che tiene il lucchetto (null se libero)
	private Thread owner = null;

	// Aspetta che sia libero e lo prende
	public synchronized void acquire() throws InterruptedException
	{
		while (owner != null)
			wait();
		owner = Thread.currentThread();
	}

	// Lo libera e sveglia chi aspetta; se non lo tiene chi chiama non cambia nulla
	public synchronized void release()
	{
		if (owner == Thread.currentThread())
		{
			owner = null;
			notifyAll();
		}
	}
}
