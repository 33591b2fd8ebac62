package weka.classifiers;

import weka.core.Instance;

/**
 * Interface to something that can give the fuzzy preference structures of the
 * classes for an instance, such as a Fuzzy Preference Structure Classifier.
 */
public interface PreferenceStructureHandler {

	/**
	 * Returns the fuzzy preference structures of the classes for an instance.
	 * Layer 0 holds the preferences, layer 1 the conflicts and layer 2 the
	 * ignorances, each indexed <code>[class i][class j]</code>; the opposite
	 * preference of class i over class j is <code>[0][j][i]</code>.
	 *
	 * @param instance the instance whose preference structures are wanted
	 * @return the relations as <code>[layer][class i][class j]</code>
	 * @throws Exception if the relations can't be computed
	 */
	double[][][] relationsForInstance(Instance instance) throws Exception;
}
