package weka.gui.extensions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;

import weka.classifiers.PreferenceStructureHandler;
import weka.classifiers.bayes.NaiveBayes;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.converters.ConverterUtils.DataSource;

/**
 * Example of a caller of the PreferenceStructurePanel: shows the preference
 * structures of one instance of an ARFF file, prints their LaTeX code and saves
 * the plot as JPEG.
 * <p>
 * Usage: PreferenceStructurePanelExample &lt;arff file&gt; &lt;instance index&gt; &lt;jpeg file&gt; [gray]
 */
public class PreferenceStructurePanelExample {

	/**
	 * Stands for a Fuzzy Preference Structure Classifier: Naive Bayes whose
	 * class distribution p gives the relations of every pair of classes.
	 */
	public static class FuzzyNaiveBayes extends NaiveBayes implements PreferenceStructureHandler {

		/** for serialization */
		private static final long serialVersionUID = 2950624184470361187L;

		/**
		 * Returns for classes i and j the preference p[i]*(1-p[j]), the conflict
		 * p[i]*p[j] and the ignorance (1-p[i])*(1-p[j]); 0 on the diagonal.
		 *
		 * @param instance the instance whose preference structures are wanted
		 * @return the relations as [layer][class i][class j]
		 * @throws Exception if the class distribution can't be computed
		 */
		public double[][][] relationsForInstance(Instance instance) throws Exception {
			double[] p = distributionForInstance(instance);
			double[][][] relations = new double[3][p.length][p.length];
			for (int i = 0; i < p.length; i++) {
				for (int j = 0; j < p.length; j++) {
					if (i != j) {
						relations[0][i][j] = p[i] * (1 - p[j]);
						relations[1][i][j] = p[i] * p[j];
						relations[2][i][j] = (1 - p[i]) * (1 - p[j]);
					}
				}
			}
			return relations;
		}
	}

	/**
	 * Shows a panel in a window and hands it all it needs to plot the
	 * preference structures of one instance; start() is left to the caller.
	 *
	 * @param data the training data, with the class set
	 * @param index the index of the instance to show
	 * @param gray if true, the plot and the LaTeX code are grey
	 * @param listener hears when plotting has ended
	 * @return the panel
	 * @throws Exception if the panel refuses the data or the attributes
	 */
	public static PreferenceStructurePanel show(Instances data, int index, boolean gray,
			ActionListener listener) throws Exception {
		PreferenceStructurePanel panel = new PreferenceStructurePanel(400, 300);
		JFrame frame = new JFrame("Preference Structures");
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.getContentPane().add(panel);
		frame.pack();
		frame.setVisible(true);

		panel.setTrainingData(data);
		panel.setClassifier(new FuzzyNaiveBayes());
		panel.setXAttribute(0);
		panel.setYAttribute(1);
		Instances looData = new Instances(data);
		looData.delete(index);
		panel.setInstance(data.instance(index));
		panel.setLOOData(looData);
		panel.setGrayscale(gray);
		panel.addActionListener(listener);
		return panel;
	}

	/**
	 * Plots one instance of an ARFF file; when plotting has ended, prints the
	 * LaTeX code and saves the plot as JPEG.
	 *
	 * @param args the ARFF file, the instance index, the JPEG file and optionally "gray"
	 * @throws Exception if the data can't be read
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("Usage: PreferenceStructurePanelExample <arff file> <instance index> <jpeg file> [gray]");
			System.exit(1);
		}
		Instances data = DataSource.read(args[0]);
		data.setClassIndex(data.numAttributes() - 1);
		final String jpegFile = args[2];
		final PreferenceStructurePanel[] panel = new PreferenceStructurePanel[1];
		try {
			panel[0] = show(data, Integer.parseInt(args[1]), args.length > 3 && args[3].equals("gray"),
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						System.out.println(panel[0].getLatexCode());
						panel[0].saveImage(jpegFile);
					}
				});
			panel[0].start();
		} catch (Exception e) {
			System.err.println("Error: " + e.getMessage());
			System.exit(1);
		}
	}
}
