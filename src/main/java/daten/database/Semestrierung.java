package daten.database;

/**
 * Semestereinteilung einer Schule, einer Klasse oder einer Note. Wird als Ordinalzahl gespeichert,
 * die Reihenfolge darf daher nicht geändert werden.
 */
public enum Semestrierung {
	/**
	 * New constants go after AktuellesSemester, so stored ordinals stay valid.
	 */
	NichtSemestriert, GanzesJahr, Wintersemester, Sommersemester, wechselnd, AktuellesSemester
}
