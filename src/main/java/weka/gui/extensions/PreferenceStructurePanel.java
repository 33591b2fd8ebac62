package weka.gui.extensions;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ToolTipManager;

import weka.classifiers.Classifier;
import weka.classifiers.PreferenceStructureHandler;
import weka.core.Instance;
import weka.core.Instances;

/**
 * This panel provides functionality, to show the classifcation results of a Fuzzy Preference Structure Classifier classifier.
 */
public class PreferenceStructurePanel extends JPanel {

	/** for serialization */
	private static final long serialVersionUID = -8499445518744770458L;
	
	protected Instances m_trainingData;
	protected Instances m_LOOData;
	protected Instance m_Instance;
	protected Classifier m_classifier;
	protected boolean m_classifierWasBuilt=false;
	protected boolean m_Grayscale=false;
	protected int m_xAttribute;
	protected int m_yAttribute;
	protected double m_minX;
	protected double m_minY;
	protected double m_maxX;
	protected double m_maxY;
	protected String m_latexCode=null;
	  /** Height of the panel displaying the plot */
	  protected double m_pixHeight;
	  /** Width of the panel displaying the plot */
	  protected double m_pixWidth;
	  /** Used to hold an off-screen image of the plot */
	  protected Image m_osi = null;
	  /** Keep track of the action listeners */
	  private Vector m_listeners = new Vector();
	  
	  private class PlotPanel extends JPanel {
		private static final long serialVersionUID = 743629498352235060L;

		public PlotPanel() {
	      setToolTipText(""); // register with the tool tip manager
	    }

	    public void paintComponent(Graphics g) {
	      super.paintComponent(g);
	      if (m_osi !=null) {
	        g.drawImage(m_osi, 0, 0, this);
	      }
	    }
	    
	    /**
	     * Returning null means no tooltip is ever shown despite the registration.
	     */
	    public String getToolTipText(MouseEvent event) {
	      return null;
	    }

	  }

	private PlotPanel m_plotPanel = new PlotPanel();
	private Thread m_plotThread = null;

	//set when plotting should stop
	protected boolean m_stopPlotting = false;
	//stops replotting
	protected boolean m_stopReplotting = false;
	protected boolean m_plotTrainingData = true;

	/**
	 * Constructor
	 */
	public PreferenceStructurePanel(int panelWidth, int panelHeight) {
		// keep tooltips visible until the mouse leaves
	    ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
		setLayout(new BorderLayout());
		// Fixes the plot panel to exactly the requested size; the outer panel copies these sizes.
		m_plotPanel.setMinimumSize(new Dimension(panelWidth,panelHeight));
		m_plotPanel.setPreferredSize(new Dimension(panelWidth,panelHeight));
		m_plotPanel.setMaximumSize(new Dimension(panelWidth,panelHeight));
		add(m_plotPanel,BorderLayout.CENTER);
		setPreferredSize(m_plotPanel.getPreferredSize());
		setMaximumSize(m_plotPanel.getMaximumSize());
		setMinimumSize(m_plotPanel.getMinimumSize());
	}	

	/**
	 * Method for calculating the visualization.
	 * Should be overwritten.
	 */
	protected void initialize() {

		// With a zero-sized panel nothing is created and m_osi keeps its previous value.
		if (m_plotPanel.getWidth()>0 && m_plotPanel.getHeight()>0) {
			m_osi = m_plotPanel.createImage(m_plotPanel.getWidth(),m_plotPanel.getHeight());
			Graphics osg = m_osi.getGraphics();
			osg.setColor(Color.white);
			osg.fillRect(0,0,m_plotPanel.getWidth(),m_plotPanel.getHeight());
		}
	}


	/**
	 * Stops the plot thread.
	 */
	public void stopPlotting() {
		m_stopPlotting=true;
		try {
			// Waits at most 100 ms. If no plot thread exists, the resulting exception is
			// swallowed.
			m_plotThread.join(100);
		}
		catch (Exception e) { }
	}


	/**
	 * Method for plotting the classifcation results of the fuzzy preference structure classifier.
	 */
	public void start() throws Exception {

		m_stopReplotting = true;

		//perform some checks
		if (m_trainingData == null)
			throw new Exception("No training data set (" +
			"PreferenceStructurePanel)");
		if (m_classifier == null)
			throw new Exception("No classifier set (" +
			"PreferenceStructurePanel)");
		if (! (m_classifier instanceof PreferenceStructureHandler)) 
			throw new Exception("A Fuzzy Preference Structure Classifier has to be set!");

		//train and classify with the handed over classifier
		m_classifier.buildClassifier(m_LOOData);
		m_classifierWasBuilt=true;
		m_classifier.classifyInstance(m_Instance);

		//call the plotThread
		startPlotThread();
		
	}

	/** 
	 * A thread used to train the classifier and plot the results.
	 */
	protected class PlotThread extends Thread {
		double[] m_weightingAttsValues;
		boolean[] m_attsToWeightOn;
		double[] m_vals;
		double[] m_dist;
		Instance m_predInst;
		public void run() {

			// Resets the flag that stopPlotting() may have left set.
			m_stopPlotting = false;
			
			try {

				initialize();
	
				repaint();
				
				// Retrains on the full training data; plotting uses this model.
				m_classifier.buildClassifier(m_trainingData);

				//create a little help structure, that determines which attributes are weighted on
				m_attsToWeightOn = new boolean[m_trainingData.numAttributes()];
				// Only the two visualisation attributes are flagged. Both indices must be valid
				// for the training data.
				m_attsToWeightOn[m_xAttribute] = true;
				m_attsToWeightOn[m_yAttribute] = true;
				
				m_weightingAttsValues = new double[m_attsToWeightOn.length];
				m_vals = new double[m_trainingData.numAttributes()];
				// A weight-1 instance with all-zero values, bound to the training header.
				m_predInst = new Instance(1.0, m_vals);
				m_predInst.setDataset(m_trainingData);
				
				update();

				if (m_plotTrainingData)
					plotTrainingData();

			} catch (Exception ex) {
				ex.printStackTrace();
				JOptionPane.showMessageDialog(null, "Error while plotting: \"" + ex.getMessage() + "\"");

			} finally {

				//notify the action listeners
				m_plotThread = null;
				// The event source is the plot thread, not the panel.
				ActionEvent e = new ActionEvent(this, 0, "");
				Vector l;
				synchronized (this) {
					// Listeners are notified from a copy, so they may add or remove listeners
					// during notification.
					l = (Vector) m_listeners.clone();
				}
				for (int i = 0; i < l.size(); i++) {
					ActionListener al = (ActionListener) l.elementAt(i);

					al.actionPerformed(e);
				}

			}
		}
	}

	/**
	 * Method for plotting the preference structures into the off-screen image and building the LaTeX code
	 */
	public void plotTrainingData() {
		
		// Stays empty unless a preference structure classifier has been built, so m_latexCode is
		// then empty too.
		String latexCode = "";
		// Requires m_osi from initialize(). It exists only once the plot panel has a non-zero
		// size.
		Graphics2D osg = (Graphics2D) m_osi.getGraphics();
		Graphics g = m_plotPanel.getGraphics();

		osg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		osg.setColor(Color.gray);
		// Cell pitch is the smaller panel side divided by the class count, plus one extra slot
		// when the panel is taller than wide. For 400x300 and 3 classes it is 300/3 = 100; for
		// 300x400 it is 300/4 = 75.
		int boxDistance=((getSize().width<getSize().height)? getSize().width : getSize().height)/(m_trainingData.numClasses()+((getSize().width<getSize().height)? 1 : 0));
		// Boxes take 90% of the pitch, leaving a gap between cells. For 400x300 and 3 classes this
		// is 9*300/3/10 = 90.
		int maxBoxLength = (9*((getSize().width<getSize().height)? getSize().width : getSize().height)/(m_trainingData.numClasses()+((getSize().width<getSize().height)? 1 : 0)))/10;

		double relations[][][]=null;
		double dist[]=null;
		//only if classifier was built (e.g. after clicking start) and a classifier is specified
		if(m_classifierWasBuilt && m_classifier!=null && m_classifier instanceof PreferenceStructureHandler) {

			if(m_Grayscale) {
				latexCode+="\\definecolor{PFVCOLORlightgray}{gray}{0.8}\r\n";
				latexCode+="\\definecolor{PFVCOLORmediumgray}{gray}{0.6}\r\n";
				latexCode+="\\definecolor{PFVCOLORdarkgray}{gray}{0.4}\r\n";
			}
			latexCode+="% Do not forget to include packages tabularx and rotating!\r\n";
			latexCode+="\\renewcommand\\tabularxcolumn[1]{m{#1}}\r\n";
			latexCode+="\\newcolumntype{Y}{>{\\centering\\arraybackslash}X}";
			latexCode+="\\begin{figure}\r\n";
			latexCode+="\\centering\r\n";
			
			DecimalFormat decimalFormat = new DecimalFormat("#####.#######");
			// US symbols keep the decimal point a dot whatever the default locale, as LaTeX
			// requires.
			decimalFormat.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));
			// The unit length makes a 102-unit picture fit one column. The 2.5 counts the score
			// column plus a label column 1.5 columns wide, and 1.3 leaves spacing. With 3 classes
			// this is 1/(1.3*5.5*102), about 0.0013712 \textwidth.
			latexCode+="\\setlength{\\unitlength}{"+decimalFormat.format(1.0/(1.3*(m_trainingData.numClasses()+2.5)*102.0))+"\\textwidth}\r\n";
			latexCode+="\\begin{tabularx}{\\textwidth}{m{"+decimalFormat.format(1.5/(1.3*(m_trainingData.numClasses()+2.5)))+"\\textwidth}|";
			for(int i=0;i<m_trainingData.numClasses();i++)
				latexCode+="Y";
			latexCode+="Y} \r\n";
			latexCode+="& ";
			for(int i=0;i<m_trainingData.numClasses();i++) {
				latexCode+=m_trainingData.classAttribute().value(i);
				if(i<m_trainingData.numClasses()-1)
					latexCode+=" & ";
				else
					latexCode+=" &Score\\\\\\hline\\\\[-10pt]\r\n";
			}
			// The leading % comments out this whole row in LaTeX. It is an alternative header with
			// rotated class names.
			latexCode+="%& ";
			for(int i=0;i<m_trainingData.numClasses();i++) {
				latexCode+="\\begin{sideways}"+m_trainingData.classAttribute().value(i)+"\\end{sideways}";
				if(i<m_trainingData.numClasses()-1)
					latexCode+=" & ";
				else
					latexCode+=" &\\begin{sideways}Score\\end{sideways}\\\\\\hline\\\\[-10pt]\r\n";
			}

			try {
				relations = ((PreferenceStructureHandler)m_classifier).relationsForInstance(m_Instance);
				dist = m_classifier.distributionForInstance(m_Instance);
			} catch (Exception e) {
				e.printStackTrace();
			}
			for(int i=0;i<m_trainingData.numClasses();i++) {
				latexCode+=m_trainingData.classAttribute().value(i)+" & ";
				for(int j=0;j<m_trainingData.numClasses();j++) {

					if(relations!=null) {
						if(i!=j) {
							// Layer 0 of relations is read as preference, 1 as conflict and 2 as
							// ignorance. The opposite preference is the transposed entry [j][i].
							double preference=relations[0][i][j];
							double conflict=relations[1][i][j];
							double ignorance=relations[2][i][j];
							double oppositePreference=relations[0][j][i];
							// Rescales the three parts so they share the non-ignorance part of the
							// box. For example, preference 0.3 with ignorance 0.4 becomes 0.5. The
							// test skips the division when ignorance is 1, which would divide by
							// zero.
							if(ignorance<1.0){
								preference/=(1-ignorance);
								conflict/=(1-ignorance);
								oppositePreference/=(1-ignorance);
							}
							// Boxes are inset 8 px from the cell corner and shortened by half
							// that.
							int PAD=8;
							if(ignorance<1.0 && preference>0.0) {
								if(m_Grayscale)
									osg.setColor(Color.lightGray);
								else
									osg.setColor(Color.green);
								// The on-screen box shrinks with ignorance and is stacked top to
								// bottom: green, then yellow, then red. Each band's height is its
								// share of the box side.
								osg.fillRect(boxDistance*j+PAD, boxDistance*i+PAD,
									(int)Math.floor(maxBoxLength*(1.0-ignorance))-PAD/2, (int)Math.ceil(maxBoxLength*(1.0-ignorance)*preference)-PAD/2+1);
							}
							if(ignorance<1.0 && conflict>0.0) {
								if(m_Grayscale)
									osg.setColor(Color.gray);
								else
									osg.setColor(Color.yellow);
								// With a preference band above it, the conflict band starts 2 px
								// higher so it overlaps that band. Otherwise it starts 1 px lower.
								int yellowOffset=1;
								if(preference>0.0)
									yellowOffset=-2;
								osg.fillRect(boxDistance*j+PAD, boxDistance*i+PAD+(int)Math.floor(maxBoxLength*(1.0-ignorance)*preference)+yellowOffset,
										(int)(maxBoxLength*(1.0-ignorance))-PAD/2, (int)Math.ceil(maxBoxLength*(1.0-ignorance)*conflict)-PAD/2+2);
							}
							if(ignorance<1.0 && oppositePreference>0.0 ){
								if(m_Grayscale)
									osg.setColor(Color.darkGray);
								else
									osg.setColor(Color.red);
								osg.fillRect(boxDistance*j+PAD, boxDistance*i+PAD+(int)Math.floor(maxBoxLength*(1.0-ignorance)*preference)+
										(int)Math.floor(maxBoxLength*(1.0-ignorance)*conflict),
										(int)Math.ceil(maxBoxLength*(1.0-ignorance))-PAD/2, (int)(maxBoxLength*(1.0-ignorance)*oppositePreference)-PAD/2+1);
							}
							osg.setColor(Color.black);
							if(ignorance<1.0)
								osg.drawRect(boxDistance*j+PAD, boxDistance*i+PAD, (int)(maxBoxLength*(1.0-ignorance))-PAD/2, (int)(maxBoxLength*(1.0-ignorance))-PAD/2);
							
							// The picture is 102 units square: 100 for content and 1 on each side
							// for the black border rule drawn first. LaTeX y grows upward, so the
							// bands stack in reverse order: red at the bottom, then yellow, then
							// green.
							latexCode+="\\begin{picture}(102,102)(0,0)";
							// The border side is (1-ignorance)*100+2, e.g. 77 units at ignorance
							// 0.25.
							if(ignorance<1.0)
								latexCode+="\\put(0,0){\\rule{"+((1.0-ignorance)*100.0+2.0)+"\\unitlength}{"+((1.0-ignorance)*100.0+2.0)+"\\unitlength}}\r\n";
							if(oppositePreference>0.0){
								if(!m_Grayscale)
									latexCode+="\\color{red}\r\n";
								else
									latexCode+="\\color{PFVCOLORdarkgray}\r\n";
								latexCode+="\\put(1,1){\\rule{"+((1.0-ignorance)*100.0)+"\\unitlength}{"+((1.0-ignorance)*oppositePreference*100.0)+"\\unitlength}}\r\n";
							}
							if(conflict>0.0){
								if(!m_Grayscale)
									latexCode+="\\color{yellow}\r\n";
								else
									latexCode+="\\color{PFVCOLORmediumgray}\r\n";
								latexCode+="\\put(1,"+(1+(1.0-ignorance)*oppositePreference*100.0)+"){\\rule{"+((1.0-ignorance)*100.0)+"\\unitlength}{"+((1.0-ignorance)*conflict*100.0)+"\\unitlength}}\r\n";
							}
							if(preference>0.0){
								if(!m_Grayscale)
									latexCode+="\\color{green}\r\n";
								else
									latexCode+="\\color{PFVCOLORlightgray}\r\n";
								latexCode+="\\put(1,"+(1+(1.0-ignorance)*oppositePreference*100.0+(1.0-ignorance)*conflict*100.0)+
								"){\\rule{"+((1.0-ignorance)*100.0)+"\\unitlength}{"+((1.0-ignorance)*preference*100.0)+"\\unitlength}}\r\n";
							}
							latexCode+="\\end{picture}\r\n";
						}
						// Diagonal cells stay empty but still get a column separator. No separator
						// follows the last class column.
						if(j<m_trainingData.numClasses()-1)
							latexCode+=" & ";
					}
				}
				// Scores are rounded to two decimals, e.g. 0.4567 becomes 0.46, and drawn in the
				// column after the last class. Like the boxes, they are left out when the classifier
				// failed on the instance.
				String score=(dist!=null)? Double.toString(Math.round(dist[i]*100.0)/100.0) : "";
				osg.drawString(score, boxDistance*m_trainingData.numClasses()+maxBoxLength/2, boxDistance*i+maxBoxLength/2+5);
				latexCode+=" & "+score+"\\\\\r\n";
			}

			latexCode+="\\end{tabularx}";
			latexCode+="\\caption{Preference Structures}\r\n";
			latexCode+="\\label{fig:PFS}\r\n";
			latexCode+="\\end{figure}\r\n";

		}

		g.drawImage(m_osi,0,0,m_plotPanel);
		m_latexCode=latexCode;

	}

	/**
	 * Updates the displayed picture
	 */
	private void update() {
		Graphics g = m_plotPanel.getGraphics();
		g.drawImage(m_osi,0,0,m_plotPanel);
	}

	/**
	 * Sets the training data for this classifier.
	 * 
	 * @param trainingData The training data to set.
	 */
	public void setTrainingData(Instances trainingData) throws Exception{


		// The data is kept even when the class index check below throws.
		m_trainingData = trainingData;

		if (m_trainingData.classIndex() < 0) {
			throw new Exception("No class attribute set (" +
			"PreferenceStructurePanel)");
		}
	}

	/**
	 * Sets the instance whose preference structures are shown.
	 * 
	 * @param instance The instance to show.
	 */
	public void setInstance(Instance instance) {
		m_Instance = instance;
	}

	/**
	 * Sets the leave-one-out data of the instance, i.e. the training data
	 * without it, on which start() trains the classifier.
	 * 
	 * @param looData The leave-one-out data to set.
	 */
	public void setLOOData(Instances looData) {
		m_LOOData = looData;
	}

	/**
	 * Adds an ActionListener to this class.
	 * @param newListener ActionLister to add.
	 */
	public void addActionListener(ActionListener newListener) {
		m_listeners.add(newListener);
	}

	/** 
	 * Deletes an ActionLister from this class.
	 * @param removeListener ActionLister to delete.
	 */
	public void removeActionListener(ActionListener removeListener) {
		m_listeners.removeElement(removeListener);
	}	
	
	/**
	 * Sets and instance of a classifier with wich this classifier
	 * interface is connected.
	 * @param classifier Classifier with which this classifier
	 * interface is connected.
	 */
	public void setClassifier(Classifier classifier) {
		m_classifier = classifier;
	}

	/**
	 * Sets to the index of the first visualization dimension attribute.
	 * @param xatt The index of the first visualization dimension attribute.
	 * @throws Exception if the index is out of range or the attribute is nominal.
	 */
	public void setXAttribute(int xatt) throws Exception {

		if (m_trainingData == null) {
			throw new Exception("No training data set (" +
			"PreferenceStructurePanel)");
		}
		// Training data must be set first; the index must be in range and name a numeric
		// attribute.
		if ((xatt >= 0) && (xatt < m_trainingData.numAttributes())) {
			if (m_trainingData.attribute(xatt).isNominal()) {
				throw new Exception("Visualization dimensions must be numeric (" +
				"PreferenceStructurePanel)");
			}
			m_xAttribute = xatt;
		}
		else {
			throw new Exception("X attribute out of range (" +
			"PreferenceStructurePanel)");
		}
	}

	/**
	 * Sets to the index of the second visualization dimension attribute.
	 * @param yatt The Index of the second visualization dimension attribute.
	 * @throws Exception if the index is out of range or the attribute is nominal.
	 */
	public void setYAttribute(int yatt) throws Exception {

		if (m_trainingData == null) {
			throw new Exception("No training data set (" +
			"PreferenceStructurePanel)");
		}
		if ((yatt >= 0) && (yatt < m_trainingData.numAttributes())) {
			if (m_trainingData.attribute(yatt).isNominal()) {
				throw new Exception("Visualization dimensions must be numeric (" +
				"PreferenceStructurePanel)");
			}
			m_yAttribute = yatt;
		}
		else {
			throw new Exception("Y attribute out of range (" +
			"PreferenceStructurePanel)");
		}
	}

	/**
	 * Sets if the training data should be drawn.
	 * @param plot If true, the training data is drawn.
	 */
	public void setPlotTrainingData(boolean plot) {
		m_plotTrainingData=plot;
	}

	/**
	 * Returns if the training data should be drawn.
	 */
	public boolean getPlotTrainingData() {
		return m_plotTrainingData;
	}
	
	/**
	 * Sets if the plot and the LaTeX code are drawn in shades of grey.
	 * @param grayscale If true, grey is used instead of colours.
	 */
	public void setGrayscale(boolean grayscale) {
		m_Grayscale=grayscale;
	}

	/**
	 * Returns the LaTeX code of the last plot.
	 */
	public String getLatexCode() {
		return m_latexCode;
	}
	
	/**
	 * Replot the preference structures.
	 */
	public void replot(){
		m_stopReplotting=true;
		
		try {			
			// The caller is blocked for 300 ms before the replot thread starts.
			Thread.sleep(300);
		} catch (Exception e1) {
		}
		
		Thread replotThread = new Thread() {
			public void run() {
				m_stopReplotting=false;
				update();
				if (m_plotTrainingData)
					plotTrainingData();
			}
		};
		
		//start the plotting method
		replotThread.start();
	}
	
	/**
	 * Dumps the off-screen image of the plot into a jpeg file
	 * @param fileName Name where the file should be stored.
	 */
	protected void saveImage(String fileName){
		try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(fileName))) {
			JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(out);

			// The image is sized to this panel, and m_osi is scaled into it without alpha.
			BufferedImage bi = new BufferedImage(getSize().width,getSize().height, BufferedImage.TYPE_INT_RGB);
			Graphics2D gr2 = bi.createGraphics();
			gr2.drawImage(m_osi,0,0,getSize().width,getSize().height, null);

			JPEGEncodeParam param = encoder.getDefaultJPEGEncodeParam(bi);
			// 1.0 is the highest JPEG quality.
			param.setQuality(1.0f,false);
			encoder.setJPEGEncodeParam(param);
			encoder.encode(bi);
			out.flush();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Starts the plotThread.
	 */
	public void startPlotThread() {
		// Only one plot thread runs at a time; calls made while one is running do nothing.
		if (m_plotThread == null) {
			m_plotThread = new PlotThread();
			m_plotThread.setPriority(Thread.MIN_PRIORITY);
			m_plotThread.start();
		}		
	}

	  /**
	   * Adds a mouse listener to this component
	   * 
	   * @param l a <code>MouseListener</code> value
	   */
	  public void addMouseListener(MouseListener l) {
	    m_plotPanel.addMouseListener(l);
	  }


}
