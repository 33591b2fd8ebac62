package weka.gui.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

import weka.classifiers.PreferenceStructureHandler;
import weka.classifiers.bayes.NaiveBayes;
import weka.core.Instances;
import weka.core.converters.ConverterUtils.DataSource;

/**
 * Tests the PreferenceStructurePanel, shown as its example shows it.
 */
public class PreferenceStructurePanelTest {

	/** the instance plotted: classes alpha and beta share it, gamma is far off */
	private static final int INDEX = 2;

	/** how long plotting may take, in seconds */
	private static final int WAIT = 30;

	/** for the saved images */
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	/** the panels shown by the test */
	private List<PreferenceStructurePanel> m_shown = new ArrayList<PreferenceStructurePanel>();

	/**
	 * Closes the windows of the panels shown.
	 */
	@After
	public void dispose() {
		for (PreferenceStructurePanel panel : m_shown)
			SwingUtilities.getWindowAncestor(panel).dispose();
	}

	/**
	 * Returns the test data, with the last attribute as class.
	 */
	private static Instances load() throws Exception {
		Instances data = DataSource.read(PreferenceStructurePanelTest.class.getResourceAsStream("/overlap.arff"));
		data.setClassIndex(data.numAttributes() - 1);
		return data;
	}

	/**
	 * Shows a panel for the test data as the example does.
	 */
	private PreferenceStructurePanel show(boolean gray, ActionListener listener) throws Exception {
		PreferenceStructurePanel panel = PreferenceStructurePanelExample.show(load(), INDEX, gray, listener);
		m_shown.add(panel);
		return panel;
	}

	/**
	 * Starts plotting and waits until the latch is counted down.
	 */
	private static void plot(PreferenceStructurePanel panel, CountDownLatch plotted) throws Exception {
		panel.start();
		assertTrue("plotting ended", plotted.await(WAIT, TimeUnit.SECONDS));
	}

	/**
	 * Returns the off-screen image of the plot.
	 */
	private static BufferedImage image(PreferenceStructurePanel panel) {
		BufferedImage img = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
		img.getGraphics().drawImage(panel.m_osi, 0, 0, null);
		return img;
	}

	/**
	 * Tells if the cell of classes i and j, 100 pixels square for 400x300 and
	 * three classes, holds the colour.
	 */
	private static boolean has(BufferedImage img, int i, int j, Color color) {
		for (int y = i * 100; y < (i + 1) * 100; y++)
			for (int x = j * 100; x < (j + 1) * 100; x++)
				if (img.getRGB(x, y) == color.getRGB())
					return true;
		return false;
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
		PreferenceStructurePanel panel = show(false, e -> { });
		panel.initialize();
		File file = new File(m_folder.getRoot(), "plot.jpg");
		panel.saveImage(file.getPath());
		BufferedImage img = ImageIO.read(file);
		assertEquals(400, img.getWidth());
		assertEquals(300, img.getHeight());
		assertTrue("white background", new Color(img.getRGB(200, 150)).getBlue() > 250);
	}

	/**
	 * start() plots green and red in the cells of the pairs they belong to and
	 * builds the LaTeX code of the figure, then tells the listener.
	 */
	@Test
	public void testPlotting() throws Exception {
		CountDownLatch plotted = new CountDownLatch(1);
		PreferenceStructurePanel panel = show(false, e -> plotted.countDown());
		plot(panel, plotted);

		double[][][] relations = ((PreferenceStructureHandler) panel.m_classifier).relationsForInstance(panel.m_Instance);
		double[] dist = panel.m_classifier.distributionForInstance(panel.m_Instance);
		BufferedImage img = image(panel);
		String latex = panel.getLatexCode();
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				assertEquals("green in " + i + "," + j, i != j && relations[0][i][j] > 0.1, has(img, i, j, Color.green));
				assertEquals("red in " + i + "," + j, i != j && relations[0][j][i] > 0.1, has(img, i, j, Color.red));
			}
			assertTrue(latex.contains(panel.m_trainingData.classAttribute().value(i) + " & "));
			assertTrue(latex.contains(" & " + Math.round(dist[i] * 100.0) / 100.0 + "\\\\"));
		}
		assertEquals(6, latex.split("\\\\begin\\{picture\\}", -1).length - 1);
	}

	/**
	 * A grey plot has grey LaTeX colours and no green; replot() follows a
	 * change back to colours.
	 */
	@Test
	public void testGrayscaleAndReplot() throws Exception {
		CountDownLatch plotted = new CountDownLatch(1);
		PreferenceStructurePanel panel = show(true, e -> plotted.countDown());
		plot(panel, plotted);
		assertTrue(panel.getLatexCode().contains("\\color{PFVCOLORlightgray}"));
		assertFalse(panel.getLatexCode().contains("\\color{green}"));
		BufferedImage img = image(panel);
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
				assertFalse(has(img, i, j, Color.green));

		panel.setGrayscale(false);
		panel.replot();
		long end = System.currentTimeMillis() + WAIT * 1000;
		while (!panel.getLatexCode().contains("\\color{green}") && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertTrue(panel.getLatexCode().contains("\\color{green}"));
	}

	/**
	 * Listeners hear the end of plotting also when the training data isn't
	 * drawn; a removed listener hears nothing.
	 */
	@Test
	public void testListeners() throws Exception {
		Semaphore first = new Semaphore(0);
		ActionListener firstListener = e -> first.release();
		PreferenceStructurePanel panel = show(false, firstListener);
		panel.setPlotTrainingData(false);
		panel.start();
		assertTrue("plotting ended", first.tryAcquire(WAIT, TimeUnit.SECONDS));
		assertNull(panel.getLatexCode());

		panel.removeActionListener(firstListener);
		CountDownLatch second = new CountDownLatch(1);
		panel.addActionListener(e -> second.countDown());
		plot(panel, second);
		assertEquals(0, first.availablePermits());
	}
}
