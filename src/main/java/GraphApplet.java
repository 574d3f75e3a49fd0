import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.TextArea;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.JLabel;
import javax.swing.JPanel;

/* Pannello che disegna le curve di una finestra di grafico di FSM */
public class GraphApplet extends JPanel
{
	// Margini attorno al grafico (sinistra, destra, sopra, sotto)
	public static final int MARG_SX = 60;
	public static final int MARG_DX = 10;
	public static final int MARG_SU = 10;
	public static final int MARG_GIU = 20;

	private FSM parent;
	private boolean digital;
	private String timeZone;
	private int index;

	// Dati delle curve: tempi (ms), valori, estremi, colori, legende e UDM
	public long[][] dati_x;
	public float[][] dati_y;
	public float[] disp_start_y;
	public float[] disp_end_y;
	public Color[] dati_color;
	public JLabel[] dati_legenda;
	public String[] udm;

	public int pnt_read = 0;
	public int valuesDisplayed = 0;
	public int x_end = 0;
	public int y_end = 0;
	public boolean changedSize = false;
	public long disp_start_x = 0;
	public long disp_end_x = 0;
	public String commUdm = "";

	// Area del grafico (calcolata da x_end e y_end)
	private int gx0 = 0;
	private int gy0 = 0;
	private int gw = 0;
	private int gh = 0;

	public void init(FSM parent, TextArea comm, FSM.commObject cObj, boolean digital, String timeZone, int index)
	{
		this.parent = parent;
		this.digital = digital;
		this.timeZone = timeZone;
		this.index = index;

		int curves = digital ? parent.MAX_DIGI_CURVES : parent.MAX_ANAL_CURVES;
		int points = parent.my_points_x*2+1;
		dati_x = new long[curves][points];
		dati_y = new float[curves][points];
		disp_start_y = new float[curves];
		disp_end_y = new float[curves];
		dati_color = new Color[curves];
		dati_legenda = new JLabel[curves];
		udm = new String[curves];

		setBackground(Color.white);
	}

	// La curva c e' attiva?
	private boolean attiva(int c)
	{
		if (digital)
			return parent.graphedData_digi[index][c].active;
		return parent.graphedData_anal[index][c].active;
	}

	// UDM comune a tutte le curve visualizzate, stringa vuota se diverse
	public String getCommonUDM()
	{
		String comune = null;
		for (int c=0; c<valuesDisplayed; c++)
		{
			if (attiva(c))
			{
				if (comune == null)
					comune = udm[c];
				else if (!comune.equals(udm[c]))
					return "";
			}
		}
		return (comune == null) ? "" : comune;
	}

	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		try
		{
			parent.myMutex.acquire();
		}
		catch (InterruptedException e)
		{
			return;
		}
		try
		{
			disegna(g);
		}
		finally
		{
			parent.myMutex.release();
		}
	}

	private void disegna(Graphics g)
	{
		// Nuove dimensioni: ricalcolo l'area
		if (changedSize)
		{
			gx0 = MARG_SX;
			gy0 = MARG_SU;
			gw = x_end - MARG_SX - MARG_DX;
			gh = y_end - MARG_SU - MARG_GIU;
			changedSize = false;
		}
		if ((gw <= 0) || (gh <= 0) || (disp_end_x <= disp_start_x))
			return;

		g.setFont(parent.appFont);
		FontMetrics fm = g.getFontMetrics();
		g.setColor(Color.black);
		g.drawRect(gx0, gy0, gw, gh);

		// Asse dei tempi
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone(timeZone));
		for (int t=0; t<=4; t++)
		{
			int x = gx0 + gw*t/4;
			String s = sdf.format(new Date(disp_start_x + (disp_end_x-disp_start_x)*t/4));
			g.drawLine(x, gy0+gh, x, gy0+gh+3);
			g.drawString(s, Math.min(x-fm.stringWidth(s)/2, gx0+gw-fm.stringWidth(s)), gy0+gh+3+fm.getAscent());
		}

		// Disegno solo dentro l'area
		Graphics gc = g.create();
		gc.clipRect(gx0, gy0, gw+1, gh+1);

		boolean asse = false;
		// Curve digitali attive gia' disegnate
		int k = 0;
		for (int c=0; c<valuesDisplayed; c++)
		{
			if (!attiva(c))
				continue;

			float sy = disp_start_y[c];
			float ey = disp_end_y[c];
			float base = 0f;
			if (digital)
			{
				// Una sola scala, le curve una sopra l'altra
				sy = disp_start_y[0];
				ey = disp_end_y[0];
				base = 2*k;
				k++;
			}
			if (ey <= sy)
				continue;
			if (!digital && !asse)
			{
				asseValori(g, fm, sy, ey);
				asse = true;
			}

			gc.setColor(dati_color[c]);
			int px = -1;
			int py = 0;
			for (int p=0; p<pnt_read; p++)
			{
				long t = dati_x[c][p];
				// Fuori dalla finestra dei tempi (anche i punti rimessi a zero)
				if ((t < disp_start_x) || (t > disp_end_x))
				{
					px = -1;
					continue;
				}
				int x = gx0 + (int) ((t-disp_start_x)*gw/(disp_end_x-disp_start_x));
				int y = gy0 + gh - Math.round((base+dati_y[c][p]-sy)*gh/(ey-sy));
				if (px < 0)
					gc.drawLine(x, y, x, y);
				else if (digital)
				{
					gc.drawLine(px, py, x, py);
					gc.drawLine(x, py, x, y);
				}
				else
					gc.drawLine(px, py, x, y);
				px = x;
				py = y;
			}
		}
		gc.dispose();
	}

	// Asse dei valori a sinistra, con l'UDM comune
	private void asseValori(Graphics g, FontMetrics fm, float sy, float ey)
	{
		g.setColor(Color.black);
		for (int v=0; v<=4; v++)
		{
			int y = gy0 + gh - gh*v/4;
			String s = String.valueOf(Math.round((sy+(ey-sy)*v/4)*10)/10f);
			g.drawLine(gx0-3, y, gx0, y);
			g.drawString(s, gx0-5-fm.stringWidth(s), y+fm.getAscent()/2);
		}
		if (commUdm.length() > 0)
			g.drawString(commUdm, 2, gy0+gh/2);
	}
}
