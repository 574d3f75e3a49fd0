/*
 * Hosts the FSM applet outside a browser. open downloads the page, takes its first applet tag and
 * fills an FSMViewer stub with the page URL and the tag's param pairs. It then sizes the applet
 * from the tag's width and height, puts it in a JFrame, and initialises and starts it. The stub
 * answers the applet's calls for parameters, document base, code base and active state. Closing
 * the window stops and destroys the applet, then exits the process.
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;

/* La parte dell'host delle applet: apre la pagina servita da XWEB e vi avvia FSM */
public class FSMViewer implements AppletStub
{
	// Attributi di un tag: nome=valore, con o senza virgolette
	private static final Pattern ATTR = Pattern.compile("([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

	private URL page;
	/**
	 * Parameter lookups ignore case, so a param named "Speed" is found by getParameter("speed").
	 */
	private Map<String, String> params = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	private boolean active = false;

	public static void main(String[] args) throws Exception
	{
		if (args.length != 1)
		{
			System.err.println("Uso: java -jar fsm.jar http://host:porta/pagina.html");
			System.exit(2);
		}
		open(new URL(args[0]));
	}

	// Legge la pagina, crea l'applet dal suo tag, la mostra e la avvia
	public static FSM open(URL page) throws Exception
	{
		String html;
		try (InputStream in = page.openStream())
		{
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// Matching is non-greedy, ignores case and spans lines, so only the first applet element
		// is used: its attributes are group 1 and its body is group 2.
		Matcher tag = Pattern.compile("(?is)<applet\\b([^>]*)>(.*?)</applet>").matcher(html);
		if (!tag.find())
			throw new IllegalArgumentException("Nessun tag applet in "+page);

		final FSMViewer stub = new FSMViewer();
		stub.page = page;
		Map<String, String> size = attributes(tag.group(1));
		Matcher param = Pattern.compile("(?is)<param\\b([^>]*)>").matcher(tag.group(2));
		while (param.find())
		{
			Map<String, String> attr = attributes(param.group(1));
			// Params without a name are skipped, and a param with no value is stored as null.
			if (attr.get("name") != null)
				stub.params.put(attr.get("name"), attr.get("value"));
		}

		final FSM applet = new FSM();
		applet.setStub(stub);
		// A missing or non-numeric width or height makes parseInt throw, so open fails before any
		// frame is built.
		applet.setPreferredSize(new Dimension(Integer.parseInt(size.get("width")), Integer.parseInt(size.get("height"))));

		JFrame frame = new JFrame("FSM - "+page);
		frame.add(applet);
		frame.pack();
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				stub.active = false;
				applet.stop();
				applet.destroy();
				System.exit(0);
			}
		});
		frame.setVisible(true);

		// isActive reports false during init and true from start onward.
		applet.init();
		stub.active = true;
		applet.start();
		frame.validate();
		return applet;
	}

	private static Map<String, String> attributes(String tag)
	{
		Map<String, String> attr = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		Matcher m = ATTR.matcher(tag);
		while (m.find())
			attr.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4));
		return attr;
	}

	public boolean isActive()
	{
		return active;
	}

	public URL getDocumentBase()
	{
		return page;
	}

	// La cartella della pagina
	public URL getCodeBase()
	{
		try
		{
			return new URL(page, ".");
		}
		catch (Exception e)
		{
			return page;
		}
	}

	public String getParameter(String name)
	{
		return params.get(name);
	}

	public AppletContext getAppletContext()
	{
		return null;
	}

	public void appletResize(int width, int height)
	{
	}
}
