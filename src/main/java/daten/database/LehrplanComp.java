package daten.database;

/**
 * Bestandteil eines Lehrplans (Deskriptor, Lehrinhalt), der einem Jahrgang zugeordnet ist.
 */
public interface LehrplanComp {

	/**
	 * Year the component is assigned to.
	 */
	int getJahrgang();
}
