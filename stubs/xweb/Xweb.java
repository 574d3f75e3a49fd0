/*
 * Stand-in dell'unita' di monitoraggio XWEB (non e' l'XWEB: quella legge i controllori sul suo bus).
 * Serve solo cio' che FSM chiede, su 127.0.0.1:PORTA:
 *   GET  /<file>                  i file di DIR (la pagina con l'applet)
 *   POST /cgi-bin/getlang.cgi     i testi d'interfaccia da DIR/lang-<lingua>.txt (KEY=testo)
 *   GET  /cgi-bin/nph_acq_stream  l'ora in secondi, poi DIR/samples.txt ripetuto
 * Uso: java stubs/xweb/Xweb.java PORTA DIR
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class Xweb
{
	static Path dir;

	public static void main(String[] args) throws Exception
	{
		dir = Paths.get(args[1]).toAbsolutePath().normalize();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", Xweb::file);
		server.createContext("/cgi-bin/getlang.cgi", Xweb::lang);
		server.createContext("/cgi-bin/nph_acq_stream", Xweb::stream);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.err.println("XWEB stand-in su 127.0.0.1:"+args[0]+", file da "+dir);
	}

	// I file di DIR
	static void file(HttpExchange ex) throws IOException
	{
		Path f = dir.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
		if (!f.startsWith(dir) || !Files.isRegularFile(f))
		{
			send(ex, 404, "Not found\n");
			return;
		}
		ex.getResponseHeaders().set("Content-Type", f.toString().endsWith(".html") ? "text/html; charset=UTF-8" : "application/octet-stream");
		byte[] b = Files.readAllBytes(f);
		ex.sendResponseHeaders(200, b.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(b);
		}
	}

	// LANGTEXT=<lingua>|<sezione>|KEY|KEY|...| : una riga per KEY, nell'ordine chiesto
	static void lang(HttpExchange ex) throws IOException
	{
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
		String[] parts = body.substring(body.indexOf('=')+1).split("\\|");
		Map<String, String> texts = new HashMap<>();
		Path f = dir.resolve("lang-"+parts[0]+".txt");
		if (Files.isRegularFile(f))
			for (String l : Files.readAllLines(f, StandardCharsets.UTF_8))
				if (l.indexOf('=') > 0)
					texts.put(l.substring(0, l.indexOf('=')), l.substring(l.indexOf('=')+1));
		StringBuilder out = new StringBuilder();
		for (int k=2; k<parts.length; k++)
			if (parts[k].length() > 0)
				out.append(texts.getOrDefault(parts[k], parts[k])).append('\n');
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		send(ex, 200, out.toString());
	}

	// Il flusso dei dati: uid|analogici|stati|ingressi|uscite|allarmi diventa uid|<ora>|analogici|...
	static void stream(HttpExchange ex) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", "text/plain");
		ex.sendResponseHeaders(200, 0);
		try (OutputStream out = ex.getResponseBody())
		{
			write(out, (System.currentTimeMillis()/1000)+"");
			while (true)
			{
				List<String> samples = Files.readAllLines(dir.resolve("samples.txt"), StandardCharsets.UTF_8);
				for (String l : samples)
				{
					if (l.trim().isEmpty())
						Thread.sleep(1000);
					else if (l.startsWith("FSM_END"))
					{
						write(out, l);
						return;
					}
					else
					{
						int p = l.indexOf('|');
						write(out, l.substring(0, p)+"|"+(System.currentTimeMillis()/1000)+l.substring(p));
					}
				}
			}
		}
		catch (InterruptedException | IOException e)
		{
			// il client ha chiuso
		}
	}

	static void write(OutputStream out, String line) throws IOException
	{
		out.write((line+"\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	static void send(HttpExchange ex, int code, String text) throws IOException
	{
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(b);
		}
	}
}
