package plugins.codecheck.konfiguration;

/**
 * Points of the Javadoc check
 */
public class DokumentationConfiguration extends ModulConfiguration {
	/** Whether main(String[]) must be documented too */
	private boolean checkMainMethod = false;

	/**
	 * False by default, so main(String[]) is left out unless this is switched on.
	 */
	public boolean isCheckMainMethod() { return checkMainMethod; }
	public void setCheckMainMethod(boolean checkMainMethod) { this.checkMainMethod = checkMainMethod; }
}
