/*
 * Holds the URL of one activity in the inetlink table, up to 1000 characters long. The activity
 * field is the inverse side of Activity.inetLink, so setActivity only changes the object in
 * memory, and the stored link between the two rows follows the Activity side.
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
 * Internet-Link einer Aktivität vom Typ InetLink.
 */
@Entity
@Table(name = "inetlink")
public class InetLink implements Serializable, ActivityMember {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	@Column(length = 1000)
	private String link;

	// Owned by Activity.inetLink
	@OneToOne(mappedBy = "inetLink")
	private Activity activity;

	public int getId() { return id; }
	public String getLink() { return link; }
	public void setLink(String link) { this.link = link; }
	@Override
	public Activity getActivity() { return activity; }
	@Override
	public void setActivity(Activity activity) { this.activity = activity; }
}
