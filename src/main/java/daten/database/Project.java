/*
 * An entity for the project of an activity, holding only its id and the back link to its Activity
 * through the ActivityMember interface.
 */
package daten.database;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToOne;
import javax.persistence.Table;

/**
 * Projekt einer Aktivität vom Typ Projekt.
 */
@Entity
@Table(name = "project")
public class Project implements Serializable, ActivityMember {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	// Owned by Activity.project
	@OneToOne(mappedBy = "project")
	private Activity activity;

	/**
	 * Generated on persist, so 0 until the project has been saved.
	 */
	public int getId() { return id; }
	@Override
	public Activity getActivity() { return activity; }
	/**
	 * Only changes the in-memory link; the relation is stored from the Activity side, so
	 * Activity.project must be set as well for it to be saved.
	 */
	@Override
	public void setActivity(Activity activity) { this.activity = activity; }
}
