package plugins.codecheck.bewertungSprachen.checkModule;

import plugins.codecheck.bewertungSprachen.Bewertung;
import plugins.codecheck.konfiguration.BewertungConfiguration;

/**
 * Base class of the static code checks of one programming language
 */
public abstract class StaticCodeChecker {
	/** Source code of the checked program */
	protected String programm;
	/** Configuration of the static code check */
	protected BewertungConfiguration bewertungConf;

	/**
	 * Constructor
	 * 
	 * @param program Source code
	 * @param bewertungConf Configuration for the static code check
	 */
	public StaticCodeChecker(String program, BewertungConfiguration bewertungConf) {
		// Both values are stored as given and not checked here; a null only matters once a
		// subclass reads the field.
		this.programm = program;
		this.bewertungConf = bewertungConf;
	}

	/**
	 * Checks whether the program uses only the imports allowed by the configuration.
	 * 
	 * @return true if every import is allowed
	 */
	public abstract boolean checkImports();

	/**
	 * Rates the code style (documentation, naming conventions) of the program.
	 * 
	 * @return Bewertung of the code style with its points and reasons
	 */
	public abstract Bewertung checkStyle();
}
