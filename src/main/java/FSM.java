import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;
import java.util.TimeZone;

import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.basic.BasicInternalFrameTitlePane;
import javax.swing.plaf.basic.BasicInternalFrameUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeSelectionModel;

public class FSM extends JApplet implements TreeSelectionListener
{
	public static final int MAX_LANG_STRINGS = 40;
	
	/*	Questo array serve per le stringhe d'interfaccia ed altro */
	public String[] langStrings = new String[MAX_LANG_STRINGS];
	
	public String strPort = "";

	public int MAX_POINTS_X = 60*60+1;
	public int my_points_x = 60*10;

	// Numero teorico di dispositivi su XWEB
	public int MAX_DISPOSITIVI = 255;

	// Numero max di valori analogici
	public int MAX_ANALS = 64;
	// Numero max di valori digitali
	public int MAX_DIGIS = 128;
	
	// Numero max di finestre di grafico digitali
	public int MAX_DIGI_WINS = 2;
	// Numero max di finestre di grafico analogici
	public int MAX_ANAL_WINS = 5;
	// Unione
	public int MAX_WINS = MAX_ANAL_WINS;

	// Numero max di curve analogici
	public int MAX_ANAL_CURVES = 15;
	// Numero max di curve digitali
	public int MAX_DIGI_CURVES = 15;

	/* Questo e' un tentativo di unica class per i dati passati nel main html */
	public DispData[] devData = new DispData[MAX_DISPOSITIVI];
	// Nr effettivo di dispositivi su XWEB
	public int devDatanr = 0;

	public Grandezza[][] graphedData_anal = new Grandezza[MAX_ANAL_WINS][MAX_ANAL_CURVES];
	public Grandezza[][] graphedData_digi = new Grandezza[MAX_DIGI_WINS][MAX_DIGI_CURVES];

	public JInternalFrame[] graphsFrame_anal = new JInternalFrame[MAX_ANAL_WINS];
	public JInternalFrame[] graphsFrame_digi = new JInternalFrame[MAX_DIGI_WINS];
	// Legenda analogica
	public JInternalFrame[] graphsFrame_anal_leg = new JInternalFrame[MAX_ANAL_WINS];
	// Legenda digitale
	public JInternalFrame[] graphsFrame_digi_leg = new JInternalFrame[MAX_DIGI_WINS];

	// Legenda analogica: first time (se true le coordinate vengono calcolate dal grafico)
	public boolean[] graphsFrame_anal_leg_ft = new boolean[MAX_ANAL_WINS];
	// Legenda digitale: first time (se true le coordinate vengono calcolate dal grafico)
	public boolean[] graphsFrame_digi_leg_ft = new boolean[MAX_DIGI_WINS];

	public GraphApplet[] graphs_anal = new GraphApplet[MAX_ANAL_WINS];
	public GraphApplet[] graphs_digi = new GraphApplet[MAX_DIGI_WINS];
	
	
	public boolean[] graphs_anal_done = new boolean[MAX_ANAL_WINS];
	public boolean[] graphs_digi_done = new boolean[MAX_DIGI_WINS];

	public boolean[] graphs_anal_maxmin_changed = new boolean[MAX_ANAL_WINS];

	public DefaultMutableTreeNode[] anal_nodes = new DefaultMutableTreeNode[MAX_ANAL_WINS];
	public DefaultMutableTreeNode[] digi_nodes = new DefaultMutableTreeNode[MAX_DIGI_WINS];


	// Font caricato per testi applet
	public Font appFont = new Font("arial", Font.BOLD, 12);


	// Mutex per l'accesso ai dati dei grafici
	public Mutex myMutex = new Mutex();
	
	
	public class commObject
	{
		long dsx;
		long dex;
		float dsy;
		float dey;
		int mouse_x;
		int mouse_y;
		long mouse_x_time;
		boolean isCross;
		int my_id;
		boolean not_first = true; 
	}
	
	
	private TextArea comm = new TextArea();
	private commObject cObj = new commObject();
	
	
	// Curva associata a una finestra di grafico
	protected class Grandezza
	{
		public int uid;
		public int disp;
		public int type;
		public int grandezza;
		public boolean active = false;
		public DefaultMutableTreeNode node;
	}

	protected class DispData
	{
		// id dispositivo
		public int uid;
		// Nr XWEB
		public int address;

		public String nomeDisp;

		public String [] anal_lb = new String [MAX_ANALS];
		public String [] anal_um = new String [MAX_ANALS];
		
		public String [] inp_lb = new String [MAX_DIGIS];
		public String [] out_lb = new String [MAX_DIGIS];
		public String [] sta_lb = new String [MAX_DIGIS];
		public String [] alm_lb = new String [MAX_DIGIS];
		
		// Nr di valori per la struttura
		public int analNr;
		public int inpNr;
		public int outNr;
		public int staNr;
		public int almNr;
		
		// Costruttore: faccio lo split delle stringhe!
		public DispData(int uid, String nome, int address, String analLabels, String analUnits, String staLabels, String outLabels, String inpLabels, String almLabels)
		{
			this.uid = uid;
			this.address = address;
			
			nomeDisp = "";
			// The address is padded to three digits: 7 gives "007 name", 42 gives "042 name".
			if (this.address < 100) 
				nomeDisp += "0";
			if (this.address < 10)
				nomeDisp += "0";
			nomeDisp += this.address+" "+nome;
			
			
			String [] umArray = new String[1];
			if (analUnits != null)
			{
				// String.split drops trailing empty fields, and an empty string gives one empty
				// element. Units beyond MAX_ANALS throw.
				umArray = analUnits.split("\\|");
				for(int c=0; c<umArray.length; c++)
					anal_um[c] = umArray[c];
			}
			
			if (analLabels != null)
			{
				// The label arrays are replaced by the split result, so their length is the label
				// count. A null string keeps the preallocated array with a count of 0.
				anal_lb = analLabels.split("\\|");
				analNr = anal_lb.length;
				// Dovesse succedere di avere piu' valori che UM... aggiungo la stringa vuota per quelli mancanti
				if (umArray.length < analNr)
				{
					for(int c=umArray.length; c<analNr; c++)
						anal_um[c] = " ";
				}
			}
			// Testato anche == null
			if (inpLabels != null)
			{
				inp_lb = inpLabels.split("\\|");
				inpNr = inp_lb.length;
			}
			// Testato anche == null
			if (outLabels != null)
			{
				out_lb = outLabels.split("\\|");
				outNr = out_lb.length;
			}
			// Testato anche == null
			if (staLabels != null)
			{
				sta_lb = staLabels.split("\\|");
				staNr = sta_lb.length;
			}
			// Testato anche == null
			if (almLabels != null)
			{
				alm_lb = almLabels.split("\\|");
				almNr = alm_lb.length;
			}
		} // Fine costruttore
	} // Fine DispData

	// Main tree creator
	private void createNodes(DefaultMutableTreeNode top) {
	
		DefaultMutableTreeNode disp = null;
		DefaultMutableTreeNode analogs = null;
		DefaultMutableTreeNode digitals = null;
		DefaultMutableTreeNode states = null;
		DefaultMutableTreeNode outputs = null;
		DefaultMutableTreeNode alarms = null;
	
		// The children are added in the same order as the type codes of showGraphManager (0
		// analog, 1 states, 2 inputs, 3 outputs, 4 alarms). valueChanged turns child indices
		// straight into those codes, so reordering here changes which data a click graphs.
		for(int d=0; d<devDatanr; d++)
		{
			disp = new DefaultMutableTreeNode(devData[d].nomeDisp);
			top.add(disp);
			
			analogs = new DefaultMutableTreeNode(langStrings[0]);
			disp.add(analogs);
			for(int a=0; a<devData[d].analNr; a++)
			{
				analogs.add(new DefaultMutableTreeNode(devData[d].anal_lb[a]));
			}
			
			states = new DefaultMutableTreeNode(langStrings[1]);
			disp.add(states);
			for(int a=0; a<devData[d].staNr; a++)
			{
				states.add(new DefaultMutableTreeNode(devData[d].sta_lb[a]));
			}

			digitals = new DefaultMutableTreeNode(langStrings[2]);
			disp.add(digitals);
			for(int a=0; a<devData[d].inpNr; a++)
			{
				digitals.add(new DefaultMutableTreeNode(devData[d].inp_lb[a]));
			}
			
			outputs = new DefaultMutableTreeNode(langStrings[3]);
			disp.add(outputs);
			for(int a=0; a<devData[d].outNr; a++)
			{
				outputs.add(new DefaultMutableTreeNode(devData[d].out_lb[a]));
			}

			alarms = new DefaultMutableTreeNode(langStrings[4]);
			disp.add(alarms);
			for(int a=0; a<devData[d].almNr; a++)
			{
				alarms.add(new DefaultMutableTreeNode(devData[d].alm_lb[a]));
			}
		}
	} // Fine createNodes

	// Salvo il nodo che e' stato cliccato per associare un grafico
	String lastNodeInfo = "";

	// Usati per dialogo remove di grafici
	String lastGrInfo = "";

	// Contiamo i grafici
	int currGraphWinsAnal = 0;
	int currGraphWinsDigi = 0;


	public void valueChanged(TreeSelectionEvent e)
	{
		// Su quale tree e'??
		if (e.getSource() == graph_tree)
		{
			// Il tree e' quello dei grafici...
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) graph_tree.getLastSelectedPathComponent();
			if (node == null) return;

			try
			{
				// The user-object path is root, window node, curve node. A window node holds
				// "<type name> n" with n 1-based. Clicks that give a shorter path throw inside
				// this try and are ignored.
				Object path[] = node.getUserObjectPath();

				if (node.isLeaf()) 
				{
					// siamo all'ultimo livello
					if (path.length < 1) return;
	
					// Prendo l'informazione
					lastGrInfo = (String) path[2];
	
					// ex riga
					String graphWinName = (String) path[1];
	
					showGrNodeManager(lastGrInfo, graphWinName, node);
				}
				else
				{
					if (path.length >= 1)
					{
						// Devo cancellare la finestra del grafico
						// Prendo la stringa della finestra di grafico
						String graphWinName = (String) path[1];
						
						if (JOptionPane.showInternalConfirmDialog(desktop, langStrings[5], langStrings[6], JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
						{
							// Il num della finestra e' nel nome...
							int findex = Integer.parseInt(graphWinName.substring(graphWinName.lastIndexOf(' ')+1))-1;
							grtree.remove(node); 
							
							// Analog and digital window names differ only by their prefix
							// (langStrings[7] or langStrings[10]).
							if (graphWinName.startsWith(langStrings[7]))
							{
								// Finestra del grafico analogici
								
								for (int c=0; c<MAX_ANAL_CURVES; c++)
									graphedData_anal[findex][c].active = false;
								graphs_anal[findex].pnt_read = 0;
	
								graphsFrame_anal[findex].setVisible(false);
								graphsFrame_anal_leg[findex].setVisible(false);
	
								desktop.remove(graphsFrame_anal[findex]);
								graphsFrame_anal[findex] = null;
							}
							else
							{
								// Finestra del grafico digitali
								
								for (int c=0; c<MAX_DIGI_CURVES; c++)
									graphedData_digi[findex][c].active = false;
								graphs_digi[findex].pnt_read = 0;
	
								graphsFrame_digi[findex].setVisible(false);
								graphsFrame_digi_leg[findex].setVisible(false);
	
								desktop.remove(graphsFrame_digi[findex]);
								graphsFrame_digi[findex] = null;
							}
							// Adesso bisogna ridimensionare!
							resizeAllGraphs();
	
							// Aggiorno GUI
							SwingUtilities.invokeLater(new Runnable()
							{
								public void run()
									{
										graph_tree.updateUI();
									}
							});
						}
					}
				}
			}
			catch (Exception ex)
			{
				return;
			}
		}
		else
		{
	
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) main_tree.getLastSelectedPathComponent();
			if (node == null) return;
	
			// echo della scelta
			lastNodeInfo = (String) node.getUserObject();
			if (node.isLeaf()) 
			{
				try
				{
					// Parent'index ci dice quale disp e' (contiamo dall'alto)
					int dindex = node.getParent().getIndex(node);
					int deparent = node.getParent().getParent().getIndex(node.getParent());
					int desuperparent = node.getParent().getParent().getParent().getIndex(node.getParent().getParent());
	
					// Chiamata super-generica
					showGraphManager(desuperparent, deparent, dindex);
				}
				catch (Exception exc)
				{
					System.err.println("EXc: "+exc);
				}
			}
		}
	} // fine valueChanged()

	
	Color [] colorTable = {Color.black, Color.red, Color.blue, Color.green, Color.pink, Color.magenta, Color.cyan, Color.yellow, Color.orange, Color.gray, Color.darkGray, Color.lightGray };
	

	// Gestisce la rimozione del grafico
	public void showGrNodeManager(String lastGrInfo, String graphWinName, DefaultMutableTreeNode node)
	{
		if (JOptionPane.showInternalConfirmDialog(desktop, langStrings[8], langStrings[9], JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
		{
			if (graphWinName.startsWith(langStrings[7]))
			{
				// Finestra del grafico analogico
				int findex = Integer.parseInt(graphWinName.substring(graphWinName.lastIndexOf(' ')+1))-1;
			
				// Rimuovo dall'albero
				anal_nodes[findex].remove(node);
			
				int actwins = 0;
			
				// Cancello dal grafico questa curva
				for (int c=0; c<MAX_ANAL_CURVES; c++)
				{
					if (graphedData_anal[findex][c].active && graphedData_anal[findex][c].node == node)
					{
						graphedData_anal[findex][c].active = false;
						// Rimetto a zero questi dati perche' cosi non li disegna nel grafico
						for (int d=0; d<(my_points_x-1); d++)
						{
							graphs_anal[findex].dati_x[c][d] = 0;
							graphs_anal[findex].dati_y[c][d] = 0;
						}
					}
					if (graphedData_anal[findex][c].active)
						actwins++;
				}
			
				// Se siamo a zero... elimino il grafico
				if (actwins == 0)
				{
					grtree.remove(anal_nodes[findex]);			

					graphsFrame_anal[findex].setVisible(false);

					desktop.remove(graphsFrame_anal[findex]);
					graphsFrame_anal[findex] = null;

					// Adesso bisogna ridimensionare!	
					resizeAllGraphs();
				}

				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
						{
							graph_tree.updateUI();
						}
				});
			
				doLegenda(0, findex);
			}
			else
			{
				// Finestra del grafico digitale
				int findex = Integer.parseInt(graphWinName.substring(graphWinName.lastIndexOf(' ')+1))-1;
			
				int actwins = 0;
			
				// Rimuovo dall'albero
				digi_nodes[findex].remove(node);
			
				// Cancello dal grafico questa curva
				for (int c=0; c<MAX_DIGI_CURVES; c++)
				{
					if (graphedData_digi[findex][c].active && graphedData_digi[findex][c].node == node)
					{
						// Cancello questo
						graphedData_digi[findex][c].active = false;
					
						// Rimetto a zero questi dati perche' cosi non li disegna nel grafico
						for (int d=0; d<(my_points_x-1); d++)
						{
							graphs_digi[findex].dati_x[c][d] = 0;
							graphs_digi[findex].dati_y[c][d] = 0;
						}
						// Ci calo il livello
						graphs_digi[findex].disp_end_y[0] = graphs_digi[findex].disp_end_y[0] - 2f;
					}
					if (graphedData_digi[findex][c].active)
						actwins++;
				}
			
				// Se siamo a zero... elimino il grafico
				if (actwins == 0)
				{			
					grtree.remove(digi_nodes[findex]);			
				
					graphsFrame_digi[findex].setVisible(false);
				
					desktop.remove(graphsFrame_digi[findex]);
					graphsFrame_digi[findex] = null;

					// Adesso bisogna ridimensionare!	
					resizeAllGraphs();
				}

				// Aggiorno GUI
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
						{
							graph_tree.updateUI();
						}
				});
			
				doLegenda(1, findex);
			}
		}
	}

	// Ridimensiona tutte le finestre di grafico
	public void resizeAllGraphs()
	{
		// Conto quante sono...
		int graphWins = 0;
		int analWins = 0;
		int digiWins = 0;
		int findex = 0;
		
		
		for (int c=0;c<MAX_ANAL_WINS;c++)
			if (graphsFrame_anal[c] != null)
			{
				analWins++;
				graphWins++;
			}
		for (int c=0;c<MAX_DIGI_WINS;c++)
			if (graphsFrame_digi[c] != null)
			{
				digiWins++;
				graphWins++;
			}
		
		int x = getWidth();
		int y = getHeight();
		
		// Riordino tutto
		for (int c=0;c<MAX_ANAL_WINS;c++)
			if (graphsFrame_anal[c] != null)
			{
				// Calcolate posizione
				graphsFrame_anal[c].setBounds(0, (y/graphWins)*findex, x, y/graphWins);
				// Aggiornato anche frame legenda. Prima di tutto mi prendo la sua altezza
				Rectangle tmp = graphsFrame_anal[c].getBounds();
				// Prendo h e w di legenda
				Rectangle tmp2 = graphsFrame_anal_leg[c].getBounds();
				// The legend keeps its size and follows its graph, 30 px in from the graph's
				// top-left corner.
				graphsFrame_anal_leg[c].setBounds(30, tmp.y+30, tmp2.width, tmp2.height);
				
				// Dopo queste devo avvisare il grafico!
				graphs_anal[c].x_end = x;
				graphs_anal[c].y_end = (y/graphWins);
				graphs_anal[c].changedSize = true;
				
				// Aumento index
				findex++;
			}
		for (int c=0;c<MAX_DIGI_WINS;c++)
			if (graphsFrame_digi[c] != null)
			{
				graphsFrame_digi[c].setBounds(0, (y/graphWins)*findex, x, y/graphWins);
				// Aggiornato anche frame legenda. Prima di tutto mi prendo la sua altezza
				Rectangle tmp = graphsFrame_digi[c].getBounds();
				// Prendo h e w di legenda
				Rectangle tmp2 = graphsFrame_digi_leg[c].getBounds();
				graphsFrame_digi_leg[c].setBounds(30, tmp.y+30, tmp2.width, tmp2.height);
			
				// Dopo queste devo avvisare il grafico!
				graphs_digi[c].x_end = x;
				graphs_digi[c].y_end = (y/graphWins);
				graphs_digi[c].changedSize = true;
				
				// Aumento index
				findex++;
			}
	}
	
	//Mostro la legenda per il grafico
	public void doLegenda(int graphType, int graphFrame)
	{
		// Conto quanti sono gli attivi
		int activeCurves = 0;
		
		int x = 220;
	
		FontMetrics fm = null;
	
		// Rimuove vecchi e rinfresca!
		if (graphType == 0)
		{
			
			graphsFrame_anal_leg[graphFrame].getContentPane().removeAll();
			graphsFrame_anal_leg[graphFrame].getContentPane().setLayout(new GridLayout(1,0));

			
			JPanel jtx = new JPanel();
			jtx.setLayout(new GridLayout(0,1));
			jtx.setBackground(Color.white);
			
			
			graphsFrame_anal_leg[graphFrame].getGraphics().setFont(appFont);
		
			// Questo serve per vedere quanto e' la stringa piu' grande
			if (fm == null)
				fm = graphsFrame_anal_leg[graphFrame].getGraphics().getFontMetrics();
			
			for(int c=0; c<graphs_anal[graphFrame].valuesDisplayed; c++)
			{
				// Eseguo su quelli attivi...
				if (graphedData_anal[graphFrame][c].active)
				{
					String legenda = graphs_anal[graphFrame].dati_legenda[c].getText();
					JLabel lbl = new JLabel(legenda,JLabel.CENTER);
					lbl.setForeground(graphs_anal[graphFrame].dati_color[c]);
					jtx.add(lbl);
					
					// Mi salvo quello + grosso
					if ((fm.stringWidth(graphs_anal[graphFrame].dati_legenda[c].getText())*1.2) > x)
						x = (int) (fm.stringWidth(graphs_anal[graphFrame].dati_legenda[c].getText())*1.2);
				
					activeCurves++;
				} 
			}
			graphsFrame_anal_leg[graphFrame].getContentPane().add(jtx);

			
			if (activeCurves > 0)
			{
				// Devo calcolarmi la posizione della legenda!!!
			
				// 1- Mi prendo la posizione del grafico
				Rectangle tmpGraph = graphsFrame_anal[graphFrame].getBounds();
				// 2- Mi prendo posizione legend
				Rectangle tmpLege = graphsFrame_anal_leg[graphFrame].getBounds();
			
				// Controllo se la finestra l' ho' creata per il first time
				if (graphsFrame_anal_leg_ft[graphFrame] == false)
				{
					// modifiche al bound
					graphsFrame_anal_leg[graphFrame].setBounds(tmpLege.x, tmpLege.y, x, activeCurves*22+34);				
				}
				else
				{
					graphsFrame_anal_leg[graphFrame].setBounds(30, tmpGraph.y+30, x, activeCurves*22+34);
					// Metto a false il first
					graphsFrame_anal_leg_ft[graphFrame] = false;
				}
				
				graphsFrame_anal_leg[graphFrame].setVisible(true);
			
				graphsFrame_anal_leg[graphFrame].revalidate();
				graphsFrame_anal_leg[graphFrame].repaint();
			}
			else
			{
				// Qui non c'e' niente da visualizzare
				graphsFrame_anal_leg[graphFrame].setVisible(false);
			}
		
		}
		else
		{
		
			graphsFrame_digi_leg[graphFrame].getContentPane().removeAll();
			graphsFrame_digi_leg[graphFrame].getContentPane().setLayout(new GridLayout(1,0));
			
			JPanel jtx = new JPanel();
			jtx.setLayout(new GridLayout(0,1));
			jtx.setBackground(Color.white);
			
			graphsFrame_digi_leg[graphFrame].getGraphics().setFont(appFont);
			
			// Questo serve per vedere quanto e' la stringa piu' grande
			if (fm == null)
				fm = graphsFrame_digi_leg[graphFrame].getGraphics().getFontMetrics();

			for(int c=0; c<graphs_digi[graphFrame].valuesDisplayed; c++)
			{
				// Eseguo su quelli attivi...
				if (graphedData_digi[graphFrame][c].active)
				{
					String legenda = graphs_digi[graphFrame].dati_legenda[c].getText();
					JLabel lbl = new JLabel(legenda,JLabel.CENTER);
					lbl.setForeground(graphs_digi[graphFrame].dati_color[c]);
					jtx.add(lbl);
					
					// Mi salvo quello + grosso
					if ((fm.stringWidth(graphs_digi[graphFrame].dati_legenda[c].getText())*1.2) > x)
						x = (int) (fm.stringWidth(graphs_digi[graphFrame].dati_legenda[c].getText())*1.2);
				
					activeCurves++;
				} 
			}
			graphsFrame_digi_leg[graphFrame].getContentPane().add(jtx);
		
			if (activeCurves > 0)
			{
				
				// Devo calcolarmi la posizione della legenda!!!
			
				// 1- Mi prendo la posizione del grafico
				Rectangle tmpGraph = graphsFrame_digi[graphFrame].getBounds();
				// 2- Mi prendo posizione legend
				Rectangle tmpLege = graphsFrame_digi_leg[graphFrame].getBounds();
			
				// Controllo se la finestra l' ho' creata per il first time
				if (graphsFrame_digi_leg_ft[graphFrame] == false)
				{
					// modifiche al bound
					graphsFrame_digi_leg[graphFrame].setBounds(tmpLege.x, tmpLege.y, x, activeCurves*22+34);				
				}
				else
				{
					graphsFrame_digi_leg[graphFrame].setBounds(30, tmpGraph.y+30, x, activeCurves*22+34);
					// Metto a false il first
					graphsFrame_digi_leg_ft[graphFrame] = false;
				}
			
				graphsFrame_digi_leg[graphFrame].setVisible(true);
			
				graphsFrame_digi_leg[graphFrame].revalidate();
				graphsFrame_digi_leg[graphFrame].repaint();
			}
			else
			{
				// Qui non c'e' niente da visualizzare
				graphsFrame_digi_leg[graphFrame].setVisible(false);
			}
		}
	}
	
	
	
	// Flag per sapere se e' pronto
	public boolean rdy = true;

	/*	Gestisce il grafico del dispositivo!!!
	 *	X=numero di dispositivo;
	 *	Y=numero di tipo (0=anal, 1=stat, 2=inp, 3=out, 4=alarm)
	 *	Z=Numero oggetto (oppure grandezza)
	 * 
	 */
	
	JLayeredPane desktop;
	DefaultMutableTreeNode grtree;
	
	public void showGraphManager(int X, int Y, int Z)
	{
	
		// Scelta fra i grafici esistenti
		Object[] gnr;
		// Scelta dei colori
		Object[] colnr;
	
		// Ci mettiamo la stringa che riporta il tipo
		String graphTypeStr = "";

		int graphWins = 0;
		int maxWins = 0;
	
		// Intanto vedo se e' analogico o digitale...
		if (Y == 0)
		{
			graphTypeStr = langStrings[7]+" ";
		
			graphWins = currGraphWinsAnal;
			maxWins = MAX_ANAL_WINS;
		}
		else
		{
			graphTypeStr = langStrings[10]+" ";
		
			graphWins = currGraphWinsDigi;
			maxWins = MAX_DIGI_WINS;
		}
	
		// Riporto anche il tipo di grafico
		int addOption = 0;

	
		// Conto le voci del dialogo
		int graphWinsAvail;
		int tmpCurCount = 0;
		int c = 0;	
		for (c=0; c < graphWins; c++)
		{
			tmpCurCount++;
		}
		if (c < maxWins)
		{
			// Oltre alle finestre esistenti... avanza un posto per la nuova finestra...
			tmpCurCount++;
		}
	
		gnr= new Object[tmpCurCount];
		graphWinsAvail = c;


		// Carico i possibili colori...
		colnr = new Object[colorTable.length];
	
		// Ridestribuisco il nuovo contenuto
		for (c=0; c < graphWinsAvail; c++)
			gnr[c] = graphTypeStr+" "+(c+1);

		// prendo un'altro indice 
		if (c < maxWins)
		{
			// Oltre alle finestre... si puo' richiedere di creare una nuova visualizzazione.
			// Potrebbe pero' succedere che il numero di curve sia cosi' alto da non poterlo
			// allocare... do' il possibilita cmq'
			gnr[c] = langStrings[11];
			addOption = 1;
		}
	
		// Dialogo della scelta del grafico
		Object s = JOptionPane.showInternalInputDialog(desktop, langStrings[12], langStrings[13], JOptionPane.INFORMATION_MESSAGE, null, gnr, gnr[0]);

		// I colori...
		colnr[0] = langStrings[14];
		colnr[1] = langStrings[15];
		colnr[2] = langStrings[16];
		colnr[3] = langStrings[17];
		colnr[4] = langStrings[18];
		colnr[5] = langStrings[19];
		colnr[6] = langStrings[20];
		colnr[7] = langStrings[21];
		colnr[8] = langStrings[22];
		colnr[9] = langStrings[23];
		colnr[10] = langStrings[28];
		colnr[11] = langStrings[29];
		// Scelta del colore
		Object cob;

		if (s == null)
			return;
	
		// Anche qui scelgo il colore
		cob = JOptionPane.showInternalInputDialog(desktop, langStrings[30], langStrings[12], JOptionPane.INFORMATION_MESSAGE, null, colnr, colnr[0]);
		
		// Lo metto a false
		rdy = false;
		
		// If the user has canceled from the choose graph menu...
	
		if ((s != null) && (cob != null))
		{
			int existindex = 0;
			int colindex  = 0;
			boolean newWindow = false;

			//Prendo l'indice del colore scelto
			for (int c3=0; c3 < colnr.length; c3++)
				if (cob == colnr[c3])
					colindex = c3; 

		
			// Devo creare una nuova finestra ???
			if ((addOption == 1) && (s == gnr[c]))
			{
				// Prendo il numero e lo aumento quello 'pronto'
				if (Y == 0)
				{
					// The counter only grows: a removed window keeps its number in the list, and
					// choosing it again rebuilds it because its frame is null.
					existindex = currGraphWinsAnal++;
				}
				else
				{
					existindex = currGraphWinsDigi++;
				}

				newWindow = true;
			}
			else
			{
				// Devo vedere il numero di quella riportata...
				existindex = Integer.parseInt(((String)s).substring(((String)s).lastIndexOf(" ")+1))-1;
			}
		
			int firstFreeCurve = -1;
	
			if (Y == 0)
			{
				// Analogico!
	    			for(int cg=0; cg < MAX_ANAL_CURVES; cg++)
	    			{
					if ( graphedData_anal[existindex][cg].active 
						&& graphedData_anal[existindex][cg].disp == X
						&& graphedData_anal[existindex][cg].type == Y  
						&& graphedData_anal[existindex][cg].grandezza == Z)
					{
						rdy = true;
						return;
					}
					// Mi sono segnato il primo spazio libero.
					if ((firstFreeCurve == -1) && ( !graphedData_anal[existindex][cg].active))
						firstFreeCurve = cg;
	    			}
		
				// Se l'indice e' > -1, e' tutto ok
				if (firstFreeCurve != -1)
				{
					/* Se non ce l'ho' aggiungo il nuovo!!!*/
					graphedData_anal[existindex][firstFreeCurve].disp = X;
					graphedData_anal[existindex][firstFreeCurve].type = Y;
					graphedData_anal[existindex][firstFreeCurve].grandezza = Z;
					// Aggancio alla scheda dispositivo
					graphedData_anal[existindex][firstFreeCurve].uid = devData[X].uid;
					// attivo il dato...
					graphedData_anal[existindex][firstFreeCurve].active = true;
					
					// Mi costruisco il nuovo nodo...
					graphedData_anal[existindex][firstFreeCurve].node = new DefaultMutableTreeNode(lastNodeInfo+" ("+devData[X].nomeDisp+")");
				}
			}
			else
			{
				// Digitale!
	    			for(int cg=0; cg < MAX_DIGI_CURVES; cg++)
	    			{
				 	if ( graphedData_digi[existindex][cg].active
						&& graphedData_digi[existindex][cg].disp == X 
						&& graphedData_digi[existindex][cg].type == Y 
						&& graphedData_digi[existindex][cg].grandezza == Z)
					{
						rdy = true;
						return;
					}

					// Mi sono segnato il primo spazio libero.
					if ((firstFreeCurve == -1) && ( !graphedData_digi[existindex][cg].active))
						firstFreeCurve = cg;
				} // Fine for cg
				// Se l'indice e' > -1, e' tutto ok
				if (firstFreeCurve != -1)
				{
					/* Se non ce l'ho' aggiungo il nuovo!!! */
					graphedData_digi[existindex][firstFreeCurve].disp = X; 
					graphedData_digi[existindex][firstFreeCurve].type = Y;
					graphedData_digi[existindex][firstFreeCurve].grandezza = Z;
					// Aggancio alla scheda dispositivo
					graphedData_digi[existindex][firstFreeCurve].uid = devData[X].uid;
					// attivo...
					graphedData_digi[existindex][firstFreeCurve].active = true;
					
					// Mi costruisco il nuovo nodo...
					graphedData_digi[existindex][firstFreeCurve].node = new DefaultMutableTreeNode(lastNodeInfo+" ("+devData[X].nomeDisp+")");
				}
			}
			if (Y == 0)
			{
				// Analogico !
	
				if ((newWindow) || (graphsFrame_anal[existindex] == null))
				{
					// Se non c'e' l'ho' creo da zero
					graphsFrame_anal[existindex] = createLayer(langStrings[24], 1);

					graphs_anal[existindex] = new GraphApplet();

					graphs_anal[existindex].init(this, comm, cObj, false, timeZone, existindex);
					
					
					GregorianCalendar mygc = new GregorianCalendar();

					graphs_anal[existindex].disp_end_x = mygc.getTimeInMillis() - timeOffset;
					graphs_anal[existindex].disp_start_x = graphs_anal[existindex].disp_end_x-(my_points_x*1000);
					graphs_anal[existindex].pnt_read = 0;
				
					graphsFrame_anal[existindex].getContentPane().add(graphs_anal[existindex]);
					// Rimuovo quei dannati pulsantini
					graphsFrame_anal[existindex].setUI(new MyInternalFrameUI(graphsFrame_anal[existindex]));
					
					// Aggiungo il titolo per il nuovo grafico nel tree
					anal_nodes[existindex] = new DefaultMutableTreeNode(langStrings[7]+" "+(existindex+1)); 
					grtree.add(anal_nodes[existindex]);

					// Questo layer lo metto in layer di default, cosi puo' essere ridimensionato
					desktop.add(graphsFrame_anal[existindex], JLayeredPane.DEFAULT_LAYER);
			
					graphsFrame_anal_leg[existindex] = createLayer(langStrings[7]+" "+(existindex+1), 2);
					// Forzo le nuove coordinate al primo giro
					graphsFrame_anal_leg_ft[existindex] = true; 
						
					desktop.add(graphsFrame_anal_leg[existindex], JLayeredPane.PALETTE_LAYER);

					// Ridimensiono tutte le finestre	
					resizeAllGraphs();
	
				}

				// Se sono maggiore di quello che avevo disegnato prima... incremento
				if (firstFreeCurve >= graphs_anal[existindex].valuesDisplayed)
				{
					if (graphs_anal[existindex].valuesDisplayed < MAX_ANAL_CURVES)
						graphs_anal[existindex].valuesDisplayed++;
				}
				
				// Se e' -1 qualcosa e' andato storto... segnalo l'errore e torno!
				if (firstFreeCurve == -1)
				{
					rdy = true;
					JOptionPane.showInternalMessageDialog(desktop, langStrings[32], langStrings[31], JOptionPane.ERROR_MESSAGE);
				
					return;
				}
	
				// Aggiungo il nodo all'albero..
				anal_nodes[existindex].add(graphedData_anal[existindex][firstFreeCurve].node);

				graphs_anal[existindex].dati_color[firstFreeCurve] = colorTable[colindex];

				// Questa e' la legenda
				graphs_anal[existindex].dati_legenda[firstFreeCurve] = new JLabel(devData[X].anal_lb[Z]+" "+devData[X].anal_um[Z]+" ("+devData[X].nomeDisp+")"); 
			
				// Applico l'unita' di misura...
				graphs_anal[existindex].udm[firstFreeCurve] = devData[X].anal_um[Z];
	
				// Sicuro...
				graphs_anal[existindex].disp_start_y[firstFreeCurve] = 99999f;
				graphs_anal[existindex].disp_end_y[firstFreeCurve] = -99999f;
			
				graphs_anal[existindex].commUdm = graphs_anal[existindex].getCommonUDM();
	
				// Aggiorno la legenda
				doLegenda(0, existindex);
			}
			else
			{
				// DIGITALE!!!!!!
				
				if ((newWindow) || (graphsFrame_digi[existindex] == null))
				{
					// Se non c'e' l'ho' creo da zero
					graphsFrame_digi[existindex] = createLayer(langStrings[24], 1);

					graphs_digi[existindex] = new GraphApplet();

					graphs_digi[existindex].init(this, comm, cObj, true, timeZone, existindex);
					
					
					GregorianCalendar mygc = new GregorianCalendar();

					graphs_digi[existindex].disp_end_x = mygc.getTimeInMillis() - timeOffset;
					graphs_digi[existindex].disp_start_x = graphs_digi[existindex].disp_end_x-(my_points_x*1000);

					// Questa ha' un solo asse!
					graphs_digi[existindex].disp_start_y[0] = -1f;
					graphs_digi[existindex].disp_end_y[0] = 3f;

					graphs_digi[existindex].pnt_read = 0;
				
					
					graphsFrame_digi[existindex].getContentPane().add(graphs_digi[existindex]);
				
					// Rimuovo quei dannati pulsantini
					graphsFrame_digi[existindex].setUI(new MyInternalFrameUI(graphsFrame_digi[existindex]));
					
					
					// Aggiungo il titolo per il nuovo grafico nel tree
					digi_nodes[existindex] = new DefaultMutableTreeNode(langStrings[10]+" "+(existindex+1)); 
					grtree.add(digi_nodes[existindex]);

					// Questo layer lo metto in layer di default, cosi puo' essere ridimensionato
					desktop.add(graphsFrame_digi[existindex], JLayeredPane.DEFAULT_LAYER);
			
					graphsFrame_digi_leg[existindex] = createLayer(langStrings[10]+" "+(existindex+1), 2);
					// Forzo le nuove coordinate al primo giro
					graphsFrame_digi_leg_ft[existindex] = true; 
						
					desktop.add(graphsFrame_digi_leg[existindex], JLayeredPane.PALETTE_LAYER);

					// Ridimensiono tutte le finestre
					resizeAllGraphs();
				
				}

				// Se sono maggiore di quello che avevo disegnato prima... incremento
				if (firstFreeCurve >= graphs_digi[existindex].valuesDisplayed)
				{
					if (graphs_digi[existindex].valuesDisplayed < MAX_DIGI_CURVES)
						graphs_digi[existindex].valuesDisplayed++;
				}
				
				// Se e' -1 qualcosa e' andato storto... segnalo l'errore e torno!
				if (firstFreeCurve == -1)
				{
					rdy = true;
					JOptionPane.showInternalMessageDialog(desktop, langStrings[32], langStrings[31], JOptionPane.ERROR_MESSAGE);
				
					return;
				}
	
				// Aggiungo il nodo all'albero..
				digi_nodes[existindex].add(graphedData_digi[existindex][firstFreeCurve].node);

				graphs_digi[existindex].dati_color[firstFreeCurve] = colorTable[colindex];

				// Questa e' la legenda
				String stadigi = "";
				try
				{
					if (Y == 1) 
						stadigi = devData[X].sta_lb[Z];
					else if (Y == 2)
						stadigi = devData[X].inp_lb[Z];
					else if (Y == 3)
						stadigi = devData[X].out_lb[Z];
					else
						stadigi = devData[X].alm_lb[Z];
				}
				catch(Exception e)
				{
					System.err.println(e);
				}
				graphs_digi[existindex].dati_legenda[firstFreeCurve] = new JLabel(stadigi+" ("+devData[X].nomeDisp+")"); 
			

				// Each digital curve takes 2 units of height on the shared axis, starting from -1.
				// With 3 curves the axis runs from -1 to 6. Removing a curve lowers the top by 2
				// again.
				graphs_digi[existindex].disp_end_y[0] = graphs_digi[existindex].valuesDisplayed*2;
				
				
				// Aggiorno la legenda
				doLegenda(1, existindex);
			}

			// Aggiorno GUI
			graph_tree.updateUI();

			rdy = true;
		}
		rdy = true;
	} // Fine showGraphManager

	// Il Time Zone di riferimento
	public String timeZone = "MET";

	JInternalFrame chooser_frame;
	JTree main_tree;
	JTree graph_tree;

	public void init() {
		String TZ = getParameter("TimeZone");
		if (TZ == null)
			TZ = "CET";
		
		// Risetto la TimeZone recuperata dal server modificata secondo il fuso attuale
		boolean found = false;
		Date dat = new Date();
		
		String[] ids = TimeZone.getAvailableIDs();
		
		System.err.println("Passato TZ: "+TZ);
		
		// The search runs from the end of the ID list and stops at the first zone whose short
		// name, at the current daylight state, equals TZ. If none matches, timeZone stays "MET".
		for(int k=ids.length-1; !found && k>=0; k--)
		{
			TimeZone myTZ = TimeZone.getTimeZone(ids[k]);
			String ris = myTZ.getDisplayName(myTZ.inDaylightTime(dat),TimeZone.SHORT);
			if (ris.equals(TZ))
			{
				found = true;
				int rawOffset = myTZ.getRawOffset();
				// The offset is split into hours and minutes, with one more hour during daylight
				// time. A raw offset of 3600000 in summer gives hours 2, minutes 0 and
				// "GMT+02:00". That string is only logged; the zone ID is what gets kept.
				int rimuoviOre = rawOffset/(3600*1000);
				int rimuoviMin =  Math.abs( (rawOffset/(60 * 1000)) % 60 );
				
				// Aggiungo il DST se presente
				if (myTZ.inDaylightTime(dat))
					rimuoviOre += 1;
				
				String segno = "";
				String extra = "";
				if (rimuoviOre >= 0)
					segno = "+";
				if (rimuoviOre < 0)
					segno = "-";
				if ((rimuoviOre > -9 || rimuoviOre < 9))
					segno += "0";
				segno += Math.abs(rimuoviOre);
				if (rimuoviMin < 9)
					extra = "0";
				extra += rimuoviMin;
				TZ = "GMT"+segno+":"+extra;
				System.err.println("Pre modifica: "+TZ);
				timeZone = ids[k];
				System.err.println("Timezone (including DST) converted to: "+TZ);
			}
		}

		// Inizializzo le grandezze
		for (int f=0; f<MAX_ANAL_WINS; f++)
			for (int f1=0; f1<MAX_ANAL_CURVES; f1++)
				graphedData_anal[f][f1] = new Grandezza();
			
		for (int f=0; f<MAX_DIGI_WINS; f++)
			for (int f1=0; f1<MAX_DIGI_CURVES; f1++)
				graphedData_digi[f][f1] = new Grandezza();
			
		// Setto quanti punti visualizzare su x.
		if(getParameter("RUNINTERVAL") != null)
		{
			// my_points_x is the shown history in seconds, capped at MAX_POINTS_X (3601, one hour
			// plus one). A non-numeric value throws out of init.
			my_points_x = Integer.parseInt(getParameter("RUNINTERVAL"));
			if (my_points_x > MAX_POINTS_X)
			{
				System.err.println("ERROR: Too many points requested, fitting back to "+MAX_POINTS_X);
				my_points_x = MAX_POINTS_X;
			}
		}
		
		// Language string che passo al context read.
		String langChoose = "en";
		if (getParameter("LANGSTR") != null)
			langChoose = getParameter("LANGSTR");
		
		// Porta
		int portAdr = getCodeBase().getPort();
		// getPort is -1 when the code base URL has no explicit port, leaving strPort empty.
		if (portAdr > 0)
			strPort = ":"+portAdr;

		
		
		try
		{
			URL myurl = new URL("http://"+getCodeBase().getHost()+strPort+"/cgi-bin/getlang.cgi"); 
			URLConnection myConn = myurl.openConnection();
			myConn.setDoOutput(true);								
			// Used for sending POST data
			// Send POST data
			PrintWriter op = new PrintWriter(myConn.getOutputStream()); 
			// The body is the language, then the section, then the keys, all separated by '|'.
			op.println("LANGTEXT="+langChoose+"|applet-fsm|VALUES_ANAL|VALUES_STAT|VALUES_INP|VALUES_OUT|VALUES_ALM|REMOVE_GRAPH|GRAPH_WIN|ANAL_GRAPH|REMOVE_VALUE|VALUE_WIN|DIGI_GRAPH|NEW_WIN|ADDGRAPH|ADDGRAPHCHOOSE|COL_BLACK|COL_RED|COL_BLUE|COL_GREEN|COL_PINK|COL_MAGENTA|COL_CYAN|COL_YELLOW|COL_ORANGE|COL_GRAY|GRAPH|LEGENDA|GRAPH_SEL|GRAPH_ACTIVE|COL_DARKGRAY|COL_LIGHTGRAY|CHOOSECOLOR|ERRORDIA|TOOMANYVAL|FSMSTOP|FSMSTOPDIA|");
			op.close();					
			
			// Le stringhe di lingua arrivano in UTF-8
			Charset mySet = Charset.forName("UTF-8");
			InputStreamReader inputStreamReader = new InputStreamReader(myConn.getInputStream(), mySet);
						
			// Read from XWEB (bytes) 
			BufferedReader input = new BufferedReader (inputStreamReader); 
						
			int strRead = 0;
			String myLine = "";
			// Read what we get from XWEB
			while((myLine = input.readLine()) != null)
				langStrings[strRead++] = myLine;
			input.close();
		}
		catch (Exception e)	{System.err.println(e);}
		
		// Devices are read from numbered parameters 0, 1, 2… until UIDDISP-n is missing.
		// Non-numeric UIDDISP or ADRDISP values throw out of init.
		while (getParameter("UIDDISP-"+devDatanr) != null)
		{
			devData[devDatanr] =  new DispData(	Integer.parseInt(getParameter("UIDDISP-"+devDatanr)), 
												getParameter("NOMEDISP-"+devDatanr),
												Integer.parseInt(getParameter("ADRDISP-"+devDatanr)),
												getParameter("AN-VALS-"+devDatanr),
												getParameter("AN-UMS-"+devDatanr),
												getParameter("DIG-VALS-S-"+devDatanr),
												getParameter("DIG-VALS-O-"+devDatanr),
												getParameter("DIG-VALS-I-"+devDatanr),
												getParameter("DIG-VALS-A-"+devDatanr));	
			devDatanr++;
		}
			
		
		desktop = new JDesktopPane();
		
		
		desktop.setOpaque(false);
		
		int x = getWidth();
		int y = getHeight();
		desktop.setBounds(0, 0, x, y);
		getContentPane().add(desktop);

		
		chooser_frame = createLayer(langStrings[26], 0);
		chooser_frame.getContentPane().setLayout(new GridLayout(1,0));
		DefaultMutableTreeNode top = new DefaultMutableTreeNode("XWEB");
		createNodes(top);
		main_tree = new JTree(top);
		JScrollPane scrollPane = new JScrollPane(main_tree);
		chooser_frame.getContentPane().add(scrollPane);
		grtree = new DefaultMutableTreeNode(langStrings[27]);
		graph_tree = new JTree(grtree);
		JScrollPane grscrollPane = new JScrollPane(graph_tree);
		chooser_frame.getContentPane().add(grscrollPane);
		main_tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		main_tree.addTreeSelectionListener(this);
		graph_tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		graph_tree.addTreeSelectionListener(this);
		
		chooser_frame.setBounds(50, 150, x-100, y-200);
		desktop.add(chooser_frame, JLayeredPane.PALETTE_LAYER);
	
		(new Thread()
		{
			public void run()
			{
				dataReader();
			}
		}).start();
	
		(new Thread()
		{
			public void run()
			{
				graphRepainter();
			}
		}).start();
	
	
	} // Fine init()

	// Variabile controllo (x stop)
	boolean running = true;

	// Time lamp ultimo riporto per ogni grafico analogico
	long [] lastTimeRiporto = new long[MAX_ANAL_CURVES];

	public void riportaGrandezzeAnal(int gindex)
	{
		boolean[] other_units_done = new boolean[MAX_ANAL_CURVES];
		for (int d=0; d<MAX_ANAL_CURVES; d++)
			other_units_done[d] = false;

	
		// Tra i dati prendo il massimo e il minimo e ricalcolo l'asse
		GregorianCalendar mygc = new GregorianCalendar(TimeZone.getTimeZone(timeZone));

		lastTimeRiporto[gindex] = mygc.getTimeInMillis() - timeOffset;

		// Cerco prima di tutto i max e i min per le varie curve...
		for (int v=0; v<graphs_anal[gindex].valuesDisplayed; v++)
		{
			float min = 1000000000f;
			float max = -1000000000f;
			boolean found = false;
			float padding = 0f;
			
			// Cerco i minimi e massimi!
			for(int c=0; c<graphs_anal[gindex].pnt_read; c++)
			{
				// Solo se era compreso nella finestra...
				if (graphs_anal[gindex].dati_x[v][c] >= (lastTimeRiporto[gindex]-(my_points_x*1000)))
				{
					if (graphs_anal[gindex].dati_y[v][c] < min)
					{
						found = true;
						min = graphs_anal[gindex].dati_y[v][c];
					}
					if (graphs_anal[gindex].dati_y[v][c] > max)
					{
						found = true;
						max = graphs_anal[gindex].dati_y[v][c];
					}
				}
			}
			
			
			if (found == true)
			{
				// Variabilizzo il padding...
				float delta = graphs_anal[gindex].disp_end_y[v]-graphs_anal[gindex].disp_start_y[v];
				if (delta < 3f)
				{
					delta = 3f;
					padding = 2*rndNr.nextFloat();
				}
				graphs_anal[gindex].disp_start_y[v] = min-(float)((delta+padding)*0.15);
				graphs_anal[gindex].disp_end_y[v] = max+(float)(delta*0.15);
			}
		}
	
		// Curves with equal unit strings get the union of their ranges. other_units_done makes the
		// first curve of each unit group settle the whole group once.
		for(int c=0; c<graphs_anal[gindex].valuesDisplayed; c++)
		{
			// Le curve con la stessa UDM condividono gli estremi
			if (other_units_done[c] == false)
			{
				float min = graphs_anal[gindex].disp_start_y[c];
				float max = graphs_anal[gindex].disp_end_y[c];
				
				for(int d=c; d<graphs_anal[gindex].valuesDisplayed; d++)
				{
					if (graphs_anal[gindex].udm[c].equals(graphs_anal[gindex].udm[d]))
					{
						// Cerco il minimo e il massimo di quelli con pari UDM
						if (graphs_anal[gindex].disp_start_y[d] < min)
							min = graphs_anal[gindex].disp_start_y[d];
						if (graphs_anal[gindex].disp_end_y[d] > max)
							max = graphs_anal[gindex].disp_end_y[d];
					}
				}
				
				for(int d=c; d<graphs_anal[gindex].valuesDisplayed; d++) 
				{
					if (graphs_anal[gindex].udm[c].equals(graphs_anal[gindex].udm[d]))
					{
						graphs_anal[gindex].disp_start_y[d] = min;
						graphs_anal[gindex].disp_end_y[d] = max;
						other_units_done[d] = true;
					}
				}
			}
		}
	}
	
	Random rndNr = new Random(); 
	
	public void rotateGraphAnal(int grWin)
	{
		if (graphs_anal[grWin].pnt_read <= my_points_x*2) return;
		
		// Eseguo la rotazione!
		for (int c=0; c<graphs_anal[grWin].valuesDisplayed; c++)
		{
			// Only the newest 2*my_points_x samples are kept, moved to the front. With my_points_x
			// 600 and pnt_read 1201, 1200 samples starting at index 1 are copied to index 0 and
			// pnt_read becomes 1200.
			System.arraycopy(graphs_anal[grWin].dati_x[c], graphs_anal[grWin].pnt_read-my_points_x*2, graphs_anal[grWin].dati_x[c], 0, my_points_x*2);
			System.arraycopy(graphs_anal[grWin].dati_y[c], graphs_anal[grWin].pnt_read-my_points_x*2, graphs_anal[grWin].dati_y[c], 0, my_points_x*2);
		}
		graphs_anal[grWin].pnt_read = my_points_x*2;
	}
	
	public void rotateGraphDigi(int grWin)
	{
		if (graphs_digi[grWin].pnt_read <= my_points_x*2) return;
		
		// Eseguo la rotazione!
		for (int c=0; c<graphs_digi[grWin].valuesDisplayed; c++)
		{
			System.arraycopy(graphs_digi[grWin].dati_x[c], graphs_digi[grWin].pnt_read-my_points_x*2, graphs_digi[grWin].dati_x[c], 0, my_points_x*2);
			System.arraycopy(graphs_digi[grWin].dati_y[c], graphs_digi[grWin].pnt_read-my_points_x*2, graphs_digi[grWin].dati_y[c], 0, my_points_x*2);
		}
		graphs_digi[grWin].pnt_read = my_points_x*2;
	}

	
	
	// Ridisegna periodicamente tutti i grafici
	public void graphRepainter()
	{
		long dcalc;

		try
		{
			Thread.sleep(2000);
		}
		catch(Exception exc)
		{	}
	
		while (running)
		{	
			try
			{
				Thread.sleep(1000);
				
				myMutex.acquire();

				try
				{
					// Avviso tutti i grafici che la finestra e' sempre quella.
					GregorianCalendar mygc = new GregorianCalendar(TimeZone.getTimeZone(timeZone));
					dcalc = mygc.getTimeInMillis() - timeOffset;
					
					for(int c=0; c < MAX_ANAL_WINS; c++)
					{
						if (graphs_anal[c] != null)
						{
							// Prima aggiorno il grafico base...
							int s_x = graphs_anal[c].getWidth();
							int s_y = graphs_anal[c].getHeight();
							
							graphs_anal[c].x_end = s_x;
							graphs_anal[c].y_end = s_y;
							graphs_anal[c].changedSize = true;
							
							graphs_anal[c].disp_end_x = dcalc;
							// The x axis always spans the last my_points_x seconds up to now, e.g.
							// 600 gives a ten-minute window.
							graphs_anal[c].disp_start_x = dcalc - ((my_points_x)*1000);
							
							// Ranges are rebuilt from the visible window at least every 120000 ms
							// (2 minutes), even when no new extreme has arrived.
							if (dcalc - lastTimeRiporto[c] > 120000)
								riportaGrandezzeAnal(c);
							
							graphs_anal[c].repaint();
						}
					}
					for(int c=0; c < MAX_DIGI_WINS; c++)
					{
						if (graphs_digi[c] != null)
						{
							// Prima aggiorno il grafico base...
							int s_x = graphs_digi[c].getWidth();
							int s_y = graphs_digi[c].getHeight();
							
							graphs_digi[c].x_end = s_x;
							graphs_digi[c].y_end = s_y;
							graphs_digi[c].changedSize = true;
							
							graphs_digi[c].disp_end_x = dcalc;
							graphs_digi[c].disp_start_x = dcalc - ((my_points_x)*1000);

							graphs_digi[c].repaint();
						}
					}
				}
				catch (Exception fopp)
				{
					System.err.println("fopp="+fopp);
				} 
				myMutex.release();
			}
			catch (Exception excep)
			{
				System.err.println("GR REP"+excep);
			}
		} // Close:	while (running)
	}


	// Differenza tra ora locale e ora del server
	public long timeOffset = 0L;

	/* Procedura che riceve e macina ed inserisce i dati negli array dei grafici
	 * 
	 * Legge un chunk di dati, poi va a smistarli
	 */
	public void dataReader()
	{
		// Aspetto l'inizializzazione
		try
		{
			Thread.sleep(5000);
		}
		catch (Exception e)
		{	}

		
		while (running)
		{	
			try
			{
				System.err.println("Partenza connessione..."); 
				// Reconnects in a loop, waiting 5 s after each closed or failed stream, until
				// running is false.
				URL myurl = new URL("http://"+getCodeBase().getHost()+strPort+"/cgi-bin/nph_acq_stream"); 
				URLConnection myConn = myurl.openConnection();

				// Read from XWEB (bytes) 
				BufferedReader input = new BufferedReader(new InputStreamReader(myConn.getInputStream())); 
				
				int nr = 0; 
				String line;
	
				
				// TimeLamp server......
				if( (line = input.readLine()) != null)
				{
					try
					{
						// Mi salvo l'ultimo Timestamp
						long serverTimeLamp = Long.parseLong(line);
						// Riporto in millisec...
						serverTimeLamp =  serverTimeLamp*1000;
						
						// Calcolo la differenza tra MIO TimeLamp ed il TimeLamp del server...
						GregorianCalendar mygc = new GregorianCalendar(TimeZone.getTimeZone(timeZone));
						// The offset is the local clock minus the server clock. Subtracting it
						// from local time gives server time, which is what the stream timestamps
						// and the x axis use.
						timeOffset = mygc.getTimeInMillis() - serverTimeLamp;
					}
					catch(Exception e){}
				}
				
				System.err.println("Time offset is: "+timeOffset);
	
				// Ready... mettiamo il tutto in loop
				while (((line = input.readLine()) != null) && (running))
				{
					// This line ends both worker threads and tells the user the acquisition has
					// stopped.
					if (line.startsWith("FSM_END"))
					{
						// Questo e' l'indizio sull'uscita dell'applet...
						running = false;
						JOptionPane.showInternalMessageDialog(desktop, langStrings[33], langStrings[34], JOptionPane.ERROR_MESSAGE);
					}
					else if (rdy && (line.length() > 2))
					{
	
						try
						{
							myMutex.acquire();
								
							// A stream line reads uid|seconds|analog values joined by ';'|then the
							// digital fields. Values are picked by the position stored in each
							// curve, and a malformed line is logged and dropped by the catch
							// below.
							String[] tabstrings = line.split("\\|");
						
							if (tabstrings.length > 0)
							{
								int uid = Integer.parseInt(tabstrings[0]);
								long tmstmp = Long.parseLong(tabstrings[1])*1000;
								String[] values = tabstrings[2].split(";");
	
								// Analogici...
								for (int  w=0; w<MAX_ANAL_WINS; w++)
								{
									boolean maxmin_changed = false;
									boolean somegra = false;
									
									for (int c=0; c<MAX_ANAL_CURVES; c++)
									{
										if (graphedData_anal[w][c].active && (graphedData_anal[w][c].uid == uid))
										{
											int grandezza = graphedData_anal[w][c].grandezza;

											int pnt_read = graphs_anal[w].pnt_read;
											
											graphs_anal[w].dati_x[c][pnt_read] = tmstmp;
											graphs_anal[w].dati_y[c][pnt_read] = Float.parseFloat(values[grandezza]);

											somegra = true;

											// Sistemo gli estremi (nel caso...)
											boolean end_dato = false;
											// A sample outside the current range stretches it at
											// once with the same 15% margin as
											// riportaGrandezzeAnal, and flags the window so
											// same-unit curves are regrouped at the end of the
											// round.
											if (graphs_anal[w].disp_end_y[c] < graphs_anal[w].dati_y[c][pnt_read])
											{
												graphs_anal[w].disp_end_y[c] = graphs_anal[w].dati_y[c][pnt_read];
												end_dato = true;
											}
											if (graphs_anal[w].disp_start_y[c] > graphs_anal[w].dati_y[c][pnt_read])
											{
												graphs_anal[w].disp_start_y[c] = graphs_anal[w].dati_y[c][pnt_read];
												end_dato = true;
											}

											// Max e minimi per singola curva...
											if (end_dato)
											{
												maxmin_changed = true;
											
												float delta = 0f;
												float padding = 0f;
												delta = graphs_anal[w].disp_end_y[c]-graphs_anal[w].disp_start_y[c];
												if (delta < 3f)
												{
													delta = 3f;
													padding = 2*rndNr.nextFloat();
												}
											
												graphs_anal[w].disp_start_y[c] -= (float)((delta+padding)*0.15);
												graphs_anal[w].disp_end_y[c] += (float)(delta*0.15);
											}

										} // End if(active)
									}

									if (somegra)
									{
										graphs_anal_done[w] = true;
									}
									if (maxmin_changed)
									{
										// Mi servira'
										graphs_anal_maxmin_changed[w] = true;
									}
								}
								
								// Digitali...
								for (int  w=0; w<MAX_DIGI_WINS; w++)
								{
									try
									{
									boolean somegra = false;
									for (int c=0; c<MAX_DIGI_CURVES; c++)
									{
										if (graphedData_digi[w][c].active && (graphedData_digi[w][c].uid == uid))
										{
											int type = graphedData_digi[w][c].type;
											int grandezza = graphedData_digi[w][c].grandezza;
											
											int pnt_read = graphs_digi[w].pnt_read;

											// Il bit della grandezza e' un carattere nel campo del tipo
											graphs_digi[w].dati_x[c][pnt_read] = tmstmp;
											// Field 2+type holds one character per bit: type 1 to
											// 4 picks field 3 (states), 4 (inputs), 5 (outputs) or
											// 6 (alarms). grandezza is the character position, and
											// each character parses to a single digit.
											graphs_digi[w].dati_y[c][pnt_read] = Integer.parseInt(tabstrings[2+type].substring(grandezza, grandezza+1));

											somegra = true;
										} // Fine if(active)
									}
									if (somegra)
									{
										graphs_digi_done[w] = true;
									}

									}
									catch(Exception exx)
									{
										System.err.println(exx);
									}
								}
							} // fine parsing vero e proprio...

							
							myMutex.release();
						}
						catch (Exception e)
						{
							System.err.println("FO="+e);
							myMutex.release();
						}

						// Mi segno attraverso il count tutti i dati di ogni grafico...
						nr++;
						try
						{
							// Ogni nr dispositivi... avanzo
							if ((nr % devDatanr) == 0)
							{
								myMutex.acquire();
								
								for (int w=0; w<MAX_ANAL_WINS; w++)
								{
									// Only windows that received a sample this round advance a
									// column, then shrink if they grew past 2*my_points_x.
									if (graphs_anal_done[w] == true)
									{
										graphs_anal[w].pnt_read++;
										graphs_anal_done[w] = false;
										rotateGraphAnal(w);
										
										if (graphs_anal_maxmin_changed[w] == true)
										{
											riportaGrandezzeAnal(w);
											graphs_anal_maxmin_changed[w] = false;
										}
									}
								}
								for (int w=0; w<MAX_DIGI_WINS; w++)
								{
									if (graphs_digi_done[w] == true)
									{
										graphs_digi[w].pnt_read++;
										graphs_digi_done[w] = false;
										rotateGraphDigi(w);
									}
								}
								
								myMutex.release();
							}
						}
						catch (Exception e)
						{
							System.err.println("FU="+e);
							myMutex.release();
						} // Fine catch
					} // Close:	if (rdy)
				} // Close:	while (running)

				input.close(); 
				System.err.println("Chiuso connessione..."); 
				Thread.sleep(5000);
			} // Giro piu' esterno
			catch (Exception e)
			{
				System.err.println(e);
			}
		} // Close:	while (running)
	} // Fine dataReader



	// Crea una finestra interna
	public static JInternalFrame createLayer(String id, int layer) 
	{
		return new SelfInternalFrame(id, layer);
	}
	
	/**
	 * The empty label replaces the title bar, so graph frames show no title or buttons.
	 */
	private class MyInternalFrameUI extends BasicInternalFrameUI
	{
		public MyInternalFrameUI(JInternalFrame b)
		{
			super(b);
		}
		protected JComponent createNorthPane(JInternalFrame w)
		{
			titlePane = new BasicInternalFrameTitlePane(w);
			return new JLabel();
		}
	}


	/**
	 * Stopping the applet only clears running. The threads leave their loops at their next check.
	 */
	public void stop()
	{
		destroy();
	}

	public void destroy()
	{
		running = false;
	}

	static class SelfInternalFrame extends JInternalFrame
	{

		public SelfInternalFrame(String id, int layer)
		{
			setBounds(50, 50, 100, 100);

			setResizable(true);
			setClosable(false);
			setMaximizable(false);
			setIconifiable(false);		
			setVisible(true);

			// Layer 0 is the chooser, which can be maximized, iconified and carries a menu bar.
			// Layer 1 is a graph frame with the defaults above. Layer 2 is a legend, which cannot
			// be resized.
			if (layer == 0)
			{
				// Puo' essere ridimensionato!
				setResizable(true);
				setClosable(false);
				setMaximizable(true);
				setIconifiable(true);		
				setVisible(true);
				setTitle(id);

				
				// Il menu!
				setJMenuBar(new JMenuBar());
			}

			if (layer == 2)
			{
				setResizable(false);
				setClosable(false);
				setMaximizable(false);
				setIconifiable(true);		
				setVisible(true);
				setTitle(id);
			}
		}
	} // Fine SelfInternalFrame
	
	
}
