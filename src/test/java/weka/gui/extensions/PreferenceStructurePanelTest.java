package weka.gui.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

import weka.classifiers.bayes.NaiveBayes;
import weka.core.Instances;
import weka.core.converters.ConverterUtils.DataSource;

/**
 * Tests the PreferenceStructurePanel.
 */
public class PreferenceStructurePanelTest {

	/** for the saved images */
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	/**
	 * Returns the test data, with the last attribute as class.
	 */
	private static Instances load() throws Exception {
		Instances data = DataSource.read(PreferenceStructurePanelTest.class.getResourceAsStream("/overlap.arff"));
		data.setClassIndex(data.numAttributes() - 1);
		return data;
	}

	/**
	 * Asserts that the call throws an exception with the message.
	 */
	private static void assertMessage(String message, ThrowingRunnable call) {
		assertEquals(message, assertThrows(Exception.class, call).getMessage());
	}

	/**
	 * Training data without a class is refused, and still kept.
	 */
	@Test
	public void testTrainingDataWithoutClass() throws Exception {
		final PreferenceStructurePanel panel = new PreferenceStructurePanel(400, 300);
		final Instances data = load();
		data.setClassIndex(-1);
		assertMessage("No class attribute set (PreferenceStructurePanel)", () -> panel.setTrainingData(data));
		assertSame(data, panel.m_trainingData);
	}

	/**
	 * The visualisation attributes need training data, a numeric attribute and
	 * an index in range.
	 */
	@Test
	public void testAttributeChecks() throws Exception {
		final PreferenceStructurePanel panel = new PreferenceStructurePanel(400, 300);
		assertMessage("No training data set (PreferenceStructurePanel)", () -> panel.setXAttribute(0));
		assertMessage("No training data set (PreferenceStructurePanel)", () -> panel.setYAttribute(0));
		panel.setTrainingData(load());
		assertMessage("Visualization dimensions must be numeric (PreferenceStructurePanel)", () -> panel.setXAttribute(2));
		assertMessage("Visualization dimensions must be numeric (PreferenceStructurePanel)", () -> panel.setYAttribute(2));
		assertMessage("X attribute out of range (PreferenceStructurePanel)", () -> panel.setXAttribute(3));
		assertMessage("Y attribute out of range (PreferenceStructurePanel)", () -> panel.setYAttribute(-1));
	}

	/**
	 * start() needs training data and a preference structure classifier.
	 */
	@Test
	public void testStartChecks() throws Exception {
		final PreferenceStructurePanel panel = new PreferenceStructurePanel(400, 300);
		assertMessage("No training data set (PreferenceStructurePanel)", panel::start);
		panel.setTrainingData(load());
		assertMessage("No classifier set (PreferenceStructurePanel)", panel::start);
		panel.setClassifier(new NaiveBayes());
		assertMessage("A Fuzzy Preference Structure Classifier has to be set!", panel::start);
	}

	/**
	 * saveImage writes the plot of a shown panel as a JPEG of the panel's size.
	 */
	@Test
	public void testSaveImage() throws Exception {
		PreferenceStructurePanel panel = new PreferenceStructurePanel(400, 300);
		JFrame frame = new JFrame();
		frame.getContentPane().add(panel);
		frame.pack();
		frame.setVisible(true);
		panel.initialize();
		File file = new File(m_folder.getRoot(), "plot.jpg");
		panel.saveImage(file.getPath());
		frame.dispose();
		BufferedImage img = ImageIO.read(file);
		assertEquals(400, img.getWidth());
		assertEquals(300, img.getHeight());
		assertTrue("white background", new Color(img.getRGB(200, 150)).getBlue() > 250);
	}
}
