/*
 * Drives FSM end to end the way a user would. The class setup writes the applet page, the language
 * file and the sample stream into a temporary directory, starts the Xweb server process on a free
 * port, and opens FSM on that page; teardown destroys both. The tests run in name order and share
 * one FSM, so each step reads currGraphWinsAnal or currGraphWinsDigi to know the window it will
 * create, and passo6 ends the stream for good. The helpers select tree nodes and answer FSM's
 * internal option-pane dialogs on the Swing event thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/* I lavori di FSM, avviata da FSMViewer contro lo stand-in di XWEB, come la usa l'utente */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FSMTest
{
	/**
	 * Defines two devices, and their tree labels join the address, padded to three digits, with
	 * the name: address 1 and Cella give 001 Cella. Device 0 lists three analog values but only
	 * two units.
	 */
	static final String PAGINA = "<html><body>\n<applet code=\"FSM.class\" width=\"900\" height=\"600\">\n"
		+ "<param name=\"TimeZone\" value=\"CET\">\n<param name=\"RUNINTERVAL\" value=\"5000\">\n<param name=\"LANGSTR\" value=\"en\">\n"
		+ "<param name=\"UIDDISP-0\" value=\"11\">\n<param name=\"NOMEDISP-0\" value=\"Cella\">\n<param name=\"ADRDISP-0\" value=\"1\">\n"
		+ "<param name=\"AN-VALS-0\" value=\"Temperatura|Umidita|Pressione\">\n<param name=\"AN-UMS-0\" value=\"C|%\">\n"
		+ "<param name=\"DIG-VALS-S-0\" value=\"Sbrinamento|Porta\">\n<param name=\"DIG-VALS-O-0\" value=\"Compressore|Luce\">\n"
		+ "<param name=\"DIG-VALS-I-0\" value=\"Microporta|Alta pressione\">\n<param name=\"DIG-VALS-A-0\" value=\"Alta temp|Bassa temp\">\n"
		+ "<param name=\"UIDDISP-1\" value=\"22\">\n<param name=\"NOMEDISP-1\" value=\"Banco\">\n<param name=\"ADRDISP-1\" value=\"12\">\n"
		+ "<param name=\"AN-VALS-1\" value=\"Mandata\">\n<param name=\"AN-UMS-1\" value=\"C\">\n"
		+ "<param name=\"DIG-VALS-S-1\" value=\"Sbrinamento\">\n<param name=\"DIG-VALS-O-1\" value=\"Compressore\">\n"
		+ "<param name=\"DIG-VALS-I-1\" value=\"Tenda\">\n<param name=\"DIG-VALS-A-1\" value=\"Allarme\">\n</applet>\n</body></html>\n";

	// Un giro al secondo per dispositivo: uid|analogici|stati|ingressi|uscite|allarmi
	static final String SAMPLES = "11|20.5;51;1.5|01|10|01|10\n22|30.5|1|0|1|0\n\n"
		+ "11|21.5;52;1.5|01|10|01|10\n22|31.5|1|0|1|0\n\n"
		+ "11|22.5;53;1.5|01|10|01|10\n22|32.5|1|0|1|0\n\n";

	/**
	 * The Xweb process serves from here and rereads samples.txt on every pass, which lets passo6
	 * append to the file while the stream is open.
	 */
	static Path dir;
	/**
	 * Its output goes to xweb.log in dir.
	 */
	static Process xweb;
	/**
	 * Windows and graph-tree nodes made in earlier steps stay in place for the later ones.
	 */
	static FSM fsm;
	/**
	 * punti accepts sample times from one second before this, because the server stamps each line
	 * in whole seconds.
	 */
	static long inizio;

	@BeforeClass
	public static void avvia() throws Exception
	{
		dir = Files.createTempDirectory("xweb");
		// This is a relative path, so the tests must run from the project root.
		Files.copy(Paths.get("stubs/xweb/lang-en.txt"), dir.resolve("lang-en.txt"));
		Files.write(dir.resolve("fsm.html"), PAGINA.getBytes(StandardCharsets.UTF_8));
		Files.write(dir.resolve("samples.txt"), SAMPLES.getBytes(StandardCharsets.UTF_8));
		int port;
		// Port 0 gets a free port; the socket is closed again so that the child process can bind
		// that port.
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		// Runs Xweb.java as a single-file source program on the same Java as the test.
		xweb = new ProcessBuilder(System.getProperty("java.home")+"/bin/java", "stubs/xweb/Xweb.java", ""+port, dir.toString())
			.redirectErrorStream(true).redirectOutput(dir.resolve("xweb.log").toFile()).start();
		URL page = new URL("http://127.0.0.1:"+port+"/fsm.html");
		// Polls every 100 ms until the page answers; t < 300 caps the wait at about 30 s.
		for (int t=0; ; t++)
		{
			try
			{
				page.openStream().close();
				break;
			}
			catch (Exception e)
			{
				assertTrue("lo stand-in non risponde", t < 300);
				Thread.sleep(100);
			}
		}
		inizio = System.currentTimeMillis();
		fsm = FSMViewer.open(page);
	}

	@AfterClass
	public static void ferma()
	{
		// fsm is still null if setup failed before FSMViewer.open returned.
		if (fsm != null)
			fsm.destroy();
		xweb.destroy();
	}

	/**
	 * Checks the trees built from the page: one node per device, five groups in fixed order, and
	 * one leaf per value in the page's order.
	 */
	@Test
	public void passo1Avvio() throws Exception
	{
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) fsm.main_tree.getModel().getRoot();
		assertEquals(Arrays.asList("001 Cella", "012 Banco"), figli(root));
		DefaultMutableTreeNode cella = (DefaultMutableTreeNode) root.getChildAt(0);
		assertEquals(Arrays.asList("Analog values", "States", "Inputs", "Outputs", "Alarms"), figli(cella));
		assertEquals(Arrays.asList("Temperatura", "Umidita", "Pressione"), figli(cella.getChildAt(0)));
		assertEquals(Arrays.asList("Sbrinamento", "Porta"), figli(cella.getChildAt(1)));
		assertEquals(Arrays.asList("Microporta", "Alta pressione"), figli(cella.getChildAt(2)));
		assertEquals(Arrays.asList("Compressore", "Luce"), figli(cella.getChildAt(3)));
		assertEquals(Arrays.asList("Alta temp", "Bassa temp"), figli(cella.getChildAt(4)));
		assertEquals("Active graphs", ((DefaultMutableTreeNode) fsm.graph_tree.getModel().getRoot()).getUserObject());
		// Pressione non ha UDM; RUNINTERVAL oltre il massimo
		assertEquals(" ", fsm.devData[0].anal_um[2]);
		assertEquals(3601, fsm.my_points_x);
	}

	@Test
	public void passo2AggiungiValore() throws Exception
	{
		// a is the slot of the next analog window; names show it as a+1.
		int a = fsm.currGraphWinsAnal;
		String win = "Analog graph "+(a+1);
		aggiungi("New window", "Red", "001 Cella", "Analog values", "Temperatura");
		assertTrue(edt(() -> fsm.graphsFrame_anal[a].isVisible()));
		// Legend text joins name, unit and device label, while the graph tree leaves the unit out.
		assertEquals(Color.red, legenda(fsm.graphsFrame_anal_leg[a]).get("Temperatura C (001 Cella)"));
		trova(fsm.graph_tree, win, "Temperatura (001 Cella)");

		// The dialog item has two spaces before the number, while graph_tree shows "Analog graph
		// N" with one.
		aggiungi("Analog graph  "+(a+1), "Blue", "001 Cella", "Analog values", "Umidita");
		assertEquals(Color.blue, legenda(fsm.graphsFrame_anal_leg[a]).get("Umidita % (001 Cella)"));
		assertEquals(Arrays.asList("Temperatura (001 Cella)", "Umidita (001 Cella)"), figli(trova(fsm.graph_tree, win).getLastPathComponent()));

		// Lo stesso valore due volte, Cancel nel primo e nel secondo dialogo: nulla cambia
		aggiungi("Analog graph  "+(a+1), "Green", "001 Cella", "Analog values", "Temperatura");
		// The first attempt cancels at the window choice; the second picks the window, then
		// cancels the colour choice.
		clic(fsm.main_tree, "001 Cella", "Analog values", "Pressione");
		rispondi(null, "cancel");
		clic(fsm.main_tree, "001 Cella", "Analog values", "Pressione");
		rispondi("Analog graph  "+(a+1), "ok");
		rispondi(null, "cancel");
		// Read on the event thread, so the events the dialog clicks queued have run first.
		assertEquals(2, figli(edt(() -> trova(fsm.graph_tree, win)).getLastPathComponent()).size());
		assertEquals(2, legenda(fsm.graphsFrame_anal_leg[a]).size());
		assertEquals(a+1, fsm.currGraphWinsAnal);

		// d is the slot of the next digital window.
		int d = fsm.currGraphWinsDigi;
		aggiungi("New window", "Dark gray", "001 Cella", "States", "Porta");
		assertTrue(edt(() -> fsm.graphsFrame_digi[d].isVisible()));
		trova(fsm.graph_tree, "Digital graph "+(d+1), "Porta (001 Cella)");
		assertEquals(Color.darkGray, legenda(fsm.graphsFrame_digi_leg[d]).get("Porta (001 Cella)"));
	}

	/**
	 * Builds a three-curve analog window and a four-curve digital window, then polls until live
	 * samples fill them.
	 */
	@Test
	public void passo3GraficoDalVivo() throws Exception
	{
		int a = fsm.currGraphWinsAnal;
		aggiungi("New window", "Red", "001 Cella", "Analog values", "Temperatura");
		aggiungi("Analog graph  "+(a+1), "Blue", "001 Cella", "Analog values", "Umidita");
		aggiungi("Analog graph  "+(a+1), "Green", "012 Banco", "Analog values", "Mandata");
		int d = fsm.currGraphWinsDigi;
		aggiungi("New window", "Red", "001 Cella", "States", "Porta");
		aggiungi("Digital graph  "+(d+1), "Blue", "001 Cella", "Inputs", "Alta pressione");
		aggiungi("Digital graph  "+(d+1), "Green", "001 Cella", "Outputs", "Luce");
		aggiungi("Digital graph  "+(d+1), "Orange", "001 Cella", "Alarms", "Bassa temp");

		GraphApplet g = fsm.graphs_anal[a];
		GraphApplet gd = fsm.graphs_digi[d];
		// Each row holds the values one curve may show, taken from SAMPLES; the test takes curve c
		// to be the c-th value added to the window.
		float[][] attesi = {{20.5f, 21.5f, 22.5f}, {51f, 52f, 53f}, {30.5f, 31.5f, 32.5f}};
		// Constant bits from SAMPLES for the second character of each field: Porta from states 01
		// gives 1, Alta pressione from inputs 10 gives 0, Luce from outputs 01 gives 1, and Bassa
		// temp from alarms 10 gives 0.
		float[] bit = {1f, 0f, 1f, 0f};
		// Up to 300 polls 100 ms apart, about 30 s.
		for (int t=0; ; t++)
		{
			assertTrue("campioni o scala comune non arrivano", t < 300);
			Thread.sleep(100);
			// Holding FSM's mutex keeps the arrays still while they are read; the finally block
			// releases it on continue and on return as well.
			fsm.myMutex.acquire();
			try
			{
				// Aspetto tre punti per curva e la scala comune
				boolean pronto = g.disp_start_y[0] == g.disp_start_y[2] && g.disp_end_y[0] == g.disp_end_y[2];
				// Using &= still calls punti for every curve, so its value and time checks run on
				// each poll.
				for (int c=0; c<3; c++)
					pronto &= punti(g, c, attesi[c], true) >= 3;
				// Digital curves pass varia false: their values never change, so only the count
				// matters.
				for (int c=0; c<4; c++)
					pronto &= punti(gd, c, new float[] {bit[c]}, false) >= 3;
				if (!pronto)
					continue;
				// Stessa UDM, una scala per tutte e due; l'umidita' ha la sua
				assertTrue(g.disp_start_y[0] <= 20.5f && g.disp_end_y[0] >= 32.5f);
				// An Umidita start above 40 shows that its range was not stretched to cover the C
				// values.
				assertTrue(g.disp_start_y[1] > 40f && g.disp_start_y[1] <= 51f && g.disp_end_y[1] >= 53f);
				return;
			}
			finally
			{
				fsm.myMutex.release();
			}
		}
	}

	@Test
	public void passo4RimuoviValore() throws Exception
	{
		int a = fsm.currGraphWinsAnal;
		String win = "Analog graph "+(a+1);
		aggiungi("New window", "Red", "001 Cella", "Analog values", "Temperatura");
		aggiungi("Analog graph  "+(a+1), "Blue", "001 Cella", "Analog values", "Umidita");

		// Clicking a value node in graph_tree asks for confirmation.
		clic(fsm.graph_tree, win, "Temperatura (001 Cella)");
		rispondi(null, "yes");
		assertEquals(Arrays.asList("Umidita (001 Cella)"), figli(edt(() -> trova(fsm.graph_tree, win)).getLastPathComponent()));
		// Temperatura was added first, so slot 0 is the one left inactive.
		assertFalse(fsm.graphedData_anal[a][0].active);
		assertEquals(1, legenda(fsm.graphsFrame_anal_leg[a]).size());

		// L'ultimo valore si porta via la finestra
		clic(fsm.graph_tree, win, "Umidita (001 Cella)");
		rispondi(null, "yes");
		// Removing the last value also clears frame slot a.
		assertNull(edt(() -> fsm.graphsFrame_anal[a]));
		assertFalse(figli(fsm.graph_tree.getModel().getRoot()).contains(win));
	}

	@Test
	public void passo5RimuoviFinestra() throws Exception
	{
		int a = fsm.currGraphWinsAnal;
		String win = "Analog graph "+(a+1);
		aggiungi("New window", "Red", "001 Cella", "Analog values", "Temperatura");

		// Clicking the window node itself asks to remove the whole window.
		clic(fsm.graph_tree, win);
		rispondi(null, "yes");
		assertNull(edt(() -> fsm.graphsFrame_anal[a]));
		// The legend frame stays in its slot, hidden.
		assertFalse(fsm.graphsFrame_anal_leg[a].isVisible());
		assertFalse(figli(fsm.graph_tree.getModel().getRoot()).contains(win));

		// Lo stesso numero rifa' la finestra
		aggiungi("Analog graph  "+(a+1), "Blue", "001 Cella", "Analog values", "Umidita");
		// Picking the removed window's name rebuilds it in the same slot a.
		assertTrue(edt(() -> fsm.graphsFrame_anal[a].isVisible()));
		assertEquals(Arrays.asList("Umidita (001 Cella)"), figli(trova(fsm.graph_tree, win).getLastPathComponent()));
	}

	@Test
	public void passo6FineFlusso() throws Exception
	{
		// The server reads the file again after its current pass, then sends the marker and stops.
		Files.write(dir.resolve("samples.txt"), "FSM_END\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		// 30 s leaves room to finish a pass with three one-second pauses.
		JOptionPane stop = dialogo(30000);
		assertEquals("The XWEB unit has stopped the data stream", stop.getMessage());
		assertFalse(fsm.running);
		// voce is null because this dialog has no combo box.
		premi(stop, null, "ok");
	}

	// Punti della curva c con tempo: tutti tra i valori attesi e nel tempo della prova
	static int punti(GraphApplet g, int c, float[] attesi, boolean varia)
	{
		int n = 0;
		float primo = Float.NaN;
		boolean cambia = false;
		for (int p=0; p<g.pnt_read; p++)
		{
			// A zero time marks an unfilled or reset slot, which is neither checked nor counted.
			if (g.dati_x[c][p] == 0)
				continue;
			assertTrue(g.dati_x[c][p] >= inizio-1000 && g.dati_x[c][p] <= System.currentTimeMillis());
			int k = 0;
			// Exact float comparison: each value must equal one of attesi.
			while (k < attesi.length && attesi[k] != g.dati_y[c][p])
				k++;
			assertTrue("curva "+c+": "+g.dati_y[c][p], k < attesi.length);
			// The first counted value becomes the reference for detecting a change.
			if (n++ == 0)
				primo = g.dati_y[c][p];
			cambia |= primo != g.dati_y[c][p];
		}
		// With varia, the result stays 0 until two different values appear: 20.5, 20.5 gives 0,
		// while 20.5, 21.5 gives 2.
		return (cambia || !varia) ? n : 0;
	}

	// Sceglie il valore nel tree dei dispositivi, poi la finestra e il colore
	static void aggiungi(String finestra, String colore, String... nodo) throws Exception
	{
		clic(fsm.main_tree, nodo);
		rispondi(finestra, "ok");
		rispondi(colore, "ok");
	}

	// Seleziona il nodo come il clic dell'utente: il dialogo che apre resta aperto
	static void clic(JTree tree, String... nomi) throws Exception
	{
		// The path is looked up on the event thread, but the selection is posted with invokeLater,
		// so the test thread returns while the dialog that the selection opens waits for an
		// answer.
		TreePath p = edt(() -> trova(tree, nomi));
		SwingUtilities.invokeLater(() ->
		{
			// Clearing first makes re-selecting a path that is already selected still register as
			// a selection change.
			tree.clearSelection();
			tree.setSelectionPath(p);
		});
	}

	static TreePath trova(JTree tree, String... nomi)
	{
		DefaultMutableTreeNode n = (DefaultMutableTreeNode) tree.getModel().getRoot();
		TreePath p = new TreePath(n);
		for (String nome : nomi)
		{
			// Matches children by their exact user-object text and fails with the list of children
			// when the name is missing.
			int i = figli(n).indexOf(nome);
			assertTrue(nome+" non e' in "+figli(n), i >= 0);
			n = (DefaultMutableTreeNode) n.getChildAt(i);
			p = p.pathByAddingChild(n);
		}
		return p;
	}

	static List<String> figli(Object nodo)
	{
		List<String> l = new ArrayList<String>();
		DefaultMutableTreeNode n = (DefaultMutableTreeNode) nodo;
		for (int i=0; i<n.getChildCount(); i++)
			l.add((String) ((DefaultMutableTreeNode) n.getChildAt(i)).getUserObject());
		return l;
	}

	// Testi e colori delle etichette della legenda
	static Map<String, Color> legenda(JInternalFrame leg) throws Exception
	{
		return edt(() ->
		{
			Map<String, Color> m = new HashMap<String, Color>();
			// Maps each label's text to its foreground colour; if two labels share a text, the
			// last one wins.
			for (JLabel l : cerca(leg.getContentPane(), JLabel.class, new ArrayList<JLabel>()))
				m.put(l.getText(), l.getForeground());
			return m;
		});
	}

	/**
	 * The pane returned last, so that the next call waits for a different dialog and does not
	 * return the one just answered.
	 */
	static JOptionPane ultimo;

	// Aspetta un nuovo dialogo interno nel desktop di FSM
	static JOptionPane dialogo(long ms) throws Exception
	{
		// Polls every 100 ms until the deadline, then fails.
		for (long fine = System.currentTimeMillis()+ms; System.currentTimeMillis() < fine; Thread.sleep(100))
		{
			// The search and isShowing both run on the event thread.
			for (JOptionPane p : edt(() -> cerca(fsm.desktop, JOptionPane.class, new ArrayList<JOptionPane>())))
				if (p != ultimo && edt(() -> p.isShowing()))
					return ultimo = p;
		}
		throw new AssertionError("nessun dialogo");
	}

	static void rispondi(String voce, String pulsante) throws Exception
	{
		// Each answer waits up to 10 s for its dialog.
		premi(dialogo(10000), voce, pulsante);
	}

	// Sceglie la voce e preme il pulsante (ok, cancel, yes), come l'utente
	static void premi(JOptionPane pane, String voce, String pulsante) throws Exception
	{
		edt(() ->
		{
			if (voce != null)
			{
				// Takes the first combo box in the pane. A non-editable JComboBox ignores an item
				// it doesn't hold, so the assert catches a wrong name.
				JComboBox<?> box = cerca(pane, JComboBox.class, new ArrayList<JComboBox>()).get(0);
				box.setSelectedItem(voce);
				assertEquals(voce, box.getSelectedItem());
			}
			// Takes the button text from the look-and-feel for the pane's locale, e.g.
			// OptionPane.okButtonText, so the match works in any language; every matching button
			// is clicked.
			String testo = UIManager.getString("OptionPane."+pulsante+"ButtonText", pane.getLocale());
			for (JButton b : cerca(pane, JButton.class, new ArrayList<JButton>()))
				if (testo.equals(b.getText()))
					b.doClick();
			return null;
		});
	}

	/**
	 * Depth-first walk that adds matches in order and also searches inside the matches themselves.
	 */
	static <T> List<T> cerca(Container c, Class<? super T> tipo, List<T> l)
	{
		for (Component x : c.getComponents())
		{
			if (tipo.isInstance(x))
				l.add((T) x);
			if (x instanceof Container)
				cerca((Container) x, tipo, l);
		}
		return l;
	}

	// Esegue sul thread degli eventi e aspetta il risultato
	static <T> T edt(Callable<T> c) throws Exception
	{
		// FutureTask catches whatever c throws, assertion errors included, and get rethrows it
		// inside an ExecutionException, so failures on the event thread still fail the test.
		FutureTask<T> f = new FutureTask<T>(c);
		SwingUtilities.invokeAndWait(f);
		return f.get();
	}
}
