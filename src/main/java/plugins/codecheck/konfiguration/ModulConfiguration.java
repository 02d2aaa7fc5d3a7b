package plugins.codecheck.konfiguration;

/**
 * Points of one check module: full points without errors, partial points up to teilpunkte errors,
 * none up to maxFehler errors and the deduction abzug above it
 */
public class ModulConfiguration {
	/** Maximum points of the module; 0 switches the module off */
	private int punkte;
	/** Number of errors that still give partial points */
	private int teilpunkte;
	/** Number of errors above which abzug is deducted */
	private int maxFehler;
	/** Points deducted above maxFehler errors */
	private double abzug;

	/**
	 * Every field defaults to 0, so a new module has no points and is switched off until punkte is
	 * set.
	 */
	public int getPunkte() { return punkte; }
	public void setPunkte(int punkte) { this.punkte = punkte; }
	public int getTeilpunkte() { return teilpunkte; }
	public void setTeilpunkte(int teilpunkte) { this.teilpunkte = teilpunkte; }
	/**
	 * Meant to be at least teilpunkte, but no setter enforces that order.
	 */
	public int getMaxFehler() { return maxFehler; }
	public void setMaxFehler(int maxFehler) { this.maxFehler = maxFehler; }
	public double getAbzug() { return abzug; }
	public void setAbzug(double abzug) { this.abzug = abzug; }
}
