package daten.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

/**
 * Tests whose attempts are counted together (for example a test and its repetition). Per student
 * one attempt of all these tests is marked for the catalog (see TestVersuch.markVersuch).
 */
@Entity
@Table(name = "gruppierung")
public class Gruppierung implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	// The tests own the link (Test.gruppierung); the oldest test comes first.
	@OneToMany(mappedBy = "gruppierung")
	@OrderBy("id")
	private List<Test> tests = new ArrayList<>();

	public Gruppierung() {}

	/** the main test of the grouping, null when it holds no test */
	public Test getFirstTest() {
		// Returns null for an empty grouping, so callers must handle a grouping without tests.
		return tests.isEmpty() ? null : tests.get(0);
	}

	public int getId() { return id; }

	public List<Test> getTests() { return tests; }

	/**
	 * Replacing the list does not change membership in the database; each Test.gruppierung must be
	 * set.
	 */
	public void setTests(List<Test> tests) { this.tests = tests; }
}
