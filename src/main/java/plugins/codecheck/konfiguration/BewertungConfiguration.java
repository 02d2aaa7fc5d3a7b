package plugins.codecheck.konfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Configuration of the static code check: allowed imports and the style modules
 */
public class BewertungConfiguration {
	/** Allowed imports, e.g. "import java.util.*;" or "java.io.File" */
	private List<String> imports = new ArrayList<>();
	/** Whether an unparsable program loses all style points instead of not being rated */
	private boolean notParsableAbzug = false;
	/**
	 * Both module configurations start with defaults, so the getters return null only if a setter
	 * was given null.
	 */
	private DokumentationConfiguration dokumentationConfig = new DokumentationConfiguration();
	private NameConvConfiguration nameConvConfiguration = new NameConvConfiguration();

	public List<String> getImports() { return imports; }
	/**
	 * Stores the caller's list itself rather than a copy, so the caller's later edits take effect
	 * here.
	 */
	public void setImports(List<String> imports) { this.imports = imports; }
	public boolean isNotParsableAbzug() { return notParsableAbzug; }
	public void setNotParsableAbzug(boolean notParsableAbzug) { this.notParsableAbzug = notParsableAbzug; }
	public DokumentationConfiguration getDokumentationConfig() { return dokumentationConfig; }
	public void setDokumentationConfig(DokumentationConfiguration c) { dokumentationConfig = c; }
	public NameConvConfiguration getNameConvConfiguration() { return nameConvConfiguration; }
	public void setNameConvConfiguration(NameConvConfiguration c) { nameConvConfiguration = c; }
}
