/*
 * Paints GraphApplet into an offscreen image, with no threads and no network. pannello builds a
 * panel over a fresh FSM with a one-minute time window and ten points. curva fills one constant
 * curve, and the tests find the row of each colour in the column at three quarters of the width.
 * An inactive curve must leave no pixel of its colour anywhere.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.junit.Test;

/* GraphApplet disegnato in un'immagine: ogni curva attiva dove la mettono i suoi valori, nessuna inattiva */
public class GraphAppletTest
{
	static final int W = 600;
	static final int H = 300;
	/**
	 * A fixed start time in ms; only the offsets from it matter for the curves.
	 */
	static final long T0 = 1000000000000L;

	FSM fsm = new FSM();

	GraphApplet pannello(boolean digital)
	{
		for (int c=0; c<fsm.MAX_ANAL_CURVES; c++)
		{
			// Every slot of window 0 gets a Grandezza, so attiva never reads an empty slot.
			fsm.graphedData_anal[0][c] = fsm.new Grandezza();
			fsm.graphedData_digi[0][c] = fsm.new Grandezza();
		}
		GraphApplet g = new GraphApplet();
		// init does not use comm or cObj, so null is enough for them.
		g.init(fsm, null, null, digital, "UTC", 0);
		g.disp_start_x = T0;
		g.disp_end_x = T0+60000;
		g.pnt_read = 10;
		g.x_end = W;
		g.y_end = H;
		// Makes disegna compute the plot area: 530 by 270 px at (60, 10).
		g.changedSize = true;
		g.setSize(W, H);
		return g;
	}

	// Curva c costante a v su tutta la finestra dei tempi
	void curva(GraphApplet g, FSM.Grandezza[][] dati, int c, boolean active, Color col, float v)
	{
		dati[0][c].active = active;
		g.dati_color[c] = col;
		for (int p=0; p<g.pnt_read; p++)
		{
			// The points run from T0 to T0+54000, all inside the window.
			g.dati_x[c][p] = T0+p*6000;
			g.dati_y[c][p] = v;
		}
		// Sets valuesDisplayed to c+1, so the calls must go in increasing c.
		g.valuesDisplayed = c+1;
	}

	static BufferedImage disegna(GraphApplet g)
	{
		BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		g.paint(img.getGraphics());
		return img;
	}

	// Riga del colore col nella colonna a 3/4 della larghezza (-1 se assente)
	static int riga(BufferedImage img, Color col)
	{
		for (int y=0; y<H; y++)
			if (img.getRGB(W*3/4, y) == col.getRGB())
				return y;
		return -1;
	}

	static boolean presente(BufferedImage img, Color col)
	{
		for (int x=0; x<W; x++)
			for (int y=0; y<H; y++)
				if (img.getRGB(x, y) == col.getRGB())
					return true;
		return false;
	}

	@Test
	public void analogicoOgniCurvaSullaSuaScala()
	{
		GraphApplet g = pannello(false);
		curva(g, fsm.graphedData_anal, 0, true, Color.red, 8f);
		curva(g, fsm.graphedData_anal, 1, false, Color.blue, 5f);
		curva(g, fsm.graphedData_anal, 2, true, Color.green, 2f);
		curva(g, fsm.graphedData_anal, 3, true, Color.orange, 150f);
		for (int c=0; c<3; c++)
		{
			g.disp_start_y[c] = 0f;
			g.disp_end_y[c] = 10f;
		}
		g.disp_start_y[3] = 100f;
		g.disp_end_y[3] = 200f;

		BufferedImage img = disegna(g);
		int r = riga(img, Color.red);
		int v = riga(img, Color.green);
		int o = riga(img, Color.orange);
		// On the 0-10 scale, red at 8 lands at row 280-216 = 64 and green at 2 at row 280-54 =
		// 226.
		assertTrue("rosso "+r+" sopra verde "+v, r > 0 && r < v);
		// 150 tra 100 e 200 sta a meta' come 5 tra 0 e 10
		assertEquals((r+v)/2.0, o, 1.0);
		assertTrue(!presente(img, Color.blue));
	}

	@Test
	public void digitaleCurveAttiveImpilate()
	{
		GraphApplet g = pannello(true);
		curva(g, fsm.graphedData_digi, 0, true, Color.red, 1f);
		curva(g, fsm.graphedData_digi, 1, true, Color.green, 0f);
		curva(g, fsm.graphedData_digi, 2, false, Color.blue, 1f);
		curva(g, fsm.graphedData_digi, 3, true, Color.orange, 1f);
		g.disp_start_y[0] = -1f;
		g.disp_end_y[0] = g.valuesDisplayed*2;

		BufferedImage img = disegna(g);
		int r = riga(img, Color.red);
		int v = riga(img, Color.green);
		int o = riga(img, Color.orange);
		// Altezze 0+1, 2+0 e 4+1: la curva inattiva non conta
		assertTrue("verde "+v+" sopra rosso "+r, v > 0 && v < r);
		// The scale from -1 to 8 over 270 px gives 30 px per unit, so r-v is about 30 and r-o
		// about 120.
		assertEquals(4.0*(r-v), r-o, 2.0);
		assertTrue(!presente(img, Color.blue));
	}
}
