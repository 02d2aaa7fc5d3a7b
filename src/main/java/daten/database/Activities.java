package daten.database;

import java.util.List;

/**
 * Behälter von Aktivitäten: eine Lehrer-Klasse oder ein Ordner (Activity).
 */
public interface Activities extends TestTreeObject {

	/**
	 * Activities held by this container; a folder activity can itself be one.
	 */
	List<Activity> getActivities();

	void setActivities(List<Activity> activities);

	/** Lehrer-Klasse, in welcher der Behälter liegt */
	LehrerKlasse getLehrerKlasse();

	Klasse getKlasse();
}
