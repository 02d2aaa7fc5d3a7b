/*
 * Holds the settings of the naming-convention module: the point and error limits inherited from
 * ModulConfiguration plus six flags, one per kind of name, each read and set on its own.
 */
package plugins.codecheck.konfiguration;

/**
 * Points of the naming-convention check and which kinds of names are counted
 */
public class NameConvConfiguration extends ModulConfiguration {
	/**
	 * Every flag starts true, so a new configuration counts all six kinds of names until a setter
	 * turns one off.
	 */
	private boolean checkKlassenNamen = true;
	private boolean checkMethodenNamen = true;
	private boolean checkKonstantenNamen = true;
	private boolean checkInstanzVariablenNamen = true;
	private boolean checkPackageNamen = true;
	private boolean checkLocalVariablenNamen = true;

	/**
	 * The accessors read and write the flags directly, with no checks or side effects.
	 */
	public boolean isCheckKlassenNamen() { return checkKlassenNamen; }
	public void setCheckKlassenNamen(boolean b) { checkKlassenNamen = b; }
	public boolean isCheckMethodenNamen() { return checkMethodenNamen; }
	public void setCheckMethodenNamen(boolean b) { checkMethodenNamen = b; }
	public boolean isCheckKonstantenNamen() { return checkKonstantenNamen; }
	public void setCheckKonstantenNamen(boolean b) { checkKonstantenNamen = b; }
	public boolean isCheckInstanzVariablenNamen() { return checkInstanzVariablenNamen; }
	public void setCheckInstanzVariablenNamen(boolean b) { checkInstanzVariablenNamen = b; }
	public boolean isCheckPackageNamen() { return checkPackageNamen; }
	public void setCheckPackageNamen(boolean b) { checkPackageNamen = b; }
	public boolean isCheckLocalVariablenNamen() { return checkLocalVariablenNamen; }
	public void setCheckLocalVariablenNamen(boolean b) { checkLocalVariablenNamen = b; }
}
