package letto.beurteilung;

import daten.database.Beurteilung;
import daten.database.Beurteilungsart;
import daten.database.Bewertungen;
import daten.database.KlassenBeurteilung;
import daten.database.User;

/** Einträge der Schüler im Notenbuch (Beurteilungen) anlegen und ändern */
public class BeurteilungsHandler {

	/**
	 * Beurteilung des Schülers u in der Klassenbeurteilung kb: b, wenn schon vorhanden, sonst
	 * eine neue (noch nicht gespeicherte) mit dem Namen von kb als Text.
	 */
	public static Beurteilung createKlassenbeurteilung(KlassenBeurteilung kb, User u, Beurteilung b, Beurteilungsart ba) {
		// An existing entry is returned as it is, even if kb or u differ from its own.
		if (b != null) return b;
		b = new Beurteilung();
		b.setKlassenBeurteilung(kb);
		b.setUser(u);
		b.setFragetext(kb.getName());
		b.setInput("---");
		return b;
	}

	/**
	 * Trägt input ein: einen Prozentsatz ("73.0%", auf eine Nachkommastelle) oder ein Symbol des
	 * Notenschlüssels ba; andere Eingaben lassen b unverändert.
	 */
	public static Beurteilung changeBeurt(Beurteilung b, String input, Beurteilungsart ba) {
		String s = input == null ? "" : input.trim();
		if (s.endsWith("%")) {
			try {
				// A comma is accepted as the decimal sign: "72,96 %" gives 72.96, round(729.6) =
				// 730, which gives "73.0%".
				double p = Double.parseDouble(s.substring(0, s.length() - 1).trim().replace(',', '.'));
				// A whole number keeps one decimal: 73 becomes "73.0%". Input that does not parse
				// is ignored.
				b.setInput(Math.round(p * 10) / 10.0 + "%");
			} catch (NumberFormatException e) { }
		} else if (ba != null) {
			// The symbol must match exactly (case-sensitive, after trim). Every match sets the
			// same value, so duplicate symbols do no harm.
			for (Bewertungen bw : ba.getBewertungen())
				if (bw.getSymbol().equals(s)) b.setInput(s);
		}
		return b;
	}
}
