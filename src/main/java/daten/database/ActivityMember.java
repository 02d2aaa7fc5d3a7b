package daten.database;

/**
 * Objekt, das zu genau einer Aktivität gehört.
 */
public interface ActivityMember {

	Activity getActivity();

	/**
	 * Replaces the one activity this object belongs to.
	 */
	void setActivity(Activity a);
}
