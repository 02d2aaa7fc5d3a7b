package daten.database;

import java.util.List;

/**
 * Notenschlüssel, die für eine Lehrer-Klasse zur Verfügung stehen (siehe
 * LehrerKlasse.getBeurteilungsKonfiguration); der erste ist der Standard.
 */
public class BeurteilungsConfig {

	private final List<Beurteilungsart> beurteilungsarten;

	public BeurteilungsConfig(List<Beurteilungsart> beurteilungsarten) {
		// The list is kept, not copied. The XML constructor of Beurteilungsart adds to it, so it
		// must be modifiable.
		this.beurteilungsarten = beurteilungsarten;
	}

	/** Notenschlüssel der Klassenbeurteilung, sonst der Standard; null wenn es keinen gibt */
	public Beurteilungsart getBeurteilungsart(KlassenBeurteilung kb) {
		if (kb != null && kb.getBeurteilungsart() != null) return kb.getBeurteilungsart();
		return beurteilungsarten.isEmpty() ? null : beurteilungsarten.get(0);
	}

	/** Notenschlüssel für die Klassenbeurteilung, zu der die Beurteilung gehört */
	public Beurteilungsart getBeurteilungsart(Beurteilung b) {
		// b must not be null; without a class assessment the default is used.
		return getBeurteilungsart(b.getKlassenBeurteilung());
	}

	public List<Beurteilungsart> getBeurteilungsarten() {
		return beurteilungsarten;
	}
}
