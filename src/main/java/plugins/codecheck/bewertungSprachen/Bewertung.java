package plugins.codecheck.bewertungSprachen;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of one check: achieved and maximum points, the reasons and the ratings of its submodules
 */
public class Bewertung {
	/**
	 * Name of the result, stored as given; the class never sets or checks it.
	 */
	private String name;
	/** Reasons for the result, one text per entry */
	private List<String> begruendung = new ArrayList<>();
	/** Achieved points */
	private double ergebnis;
	/** Maximum points */
	private double gesamtpunkte;
	/**
	 * There is no setter: the getter hands out the live list, so submodule ratings are added to it
	 * directly.
	 */
	private List<Bewertung> subbewertungen = new ArrayList<>();

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public List<String> getBegruendung() { return begruendung; }
	/**
	 * Stores the caller's list itself, so later changes the caller makes to it show up here.
	 */
	public void setBegruendung(List<String> begruendung) { this.begruendung = begruendung; }
	public double getErgebnis() { return ergebnis; }
	public void setErgebnis(double ergebnis) { this.ergebnis = ergebnis; }
	public double getGesamtpunkte() { return gesamtpunkte; }
	public void setGesamtpunkte(double gesamtpunkte) { this.gesamtpunkte = gesamtpunkte; }
	public List<Bewertung> getSubbewertungen() { return subbewertungen; }
}
