package daten.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A question of a test group together with the points it is worth in this test.
 */
@Entity
@Table(name = "testFrage")
public class TestFrage implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Sorts questions by the number of their FragenGruppe, so the questions of one group lie side
	 * by side. Ungrouped questions come first; the sort is stable, so their order is kept.
	 */
	public static class GruppierungComparator implements Comparator<TestFrage> {
		@Override
		public int compare(TestFrage a, TestFrage b) {
			return Integer.compare(nr(a), nr(b));
		}
		private static int nr(TestFrage f) {
			return f.gruppeVonFragen == null ? -1 : f.gruppeVonFragen.getNr();
		}
	}

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	// A question isolated for this test (a new copy) is saved with the test question. No MERGE
	// cascade: merging a test must not write back an older copy of a question edited meanwhile.
	@ManyToOne(cascade = CascadeType.PERSIST)
	@JoinColumn(name = "idQuestion")
	private Question question;

	private Double points = 0.0;

	@ManyToOne
	@JoinColumn(name = "idTestGruppe")
	private TestGruppe testGruppe;

	// Old group number of the question, replaced by gruppeVonFragen (database update 25).
	private Integer fragenGruppe;

	@ManyToOne(cascade = { CascadeType.PERSIST, CascadeType.MERGE })
	@JoinColumn(name = "idFragenGruppe")
	private FragenGruppe gruppeVonFragen;

	public TestFrage() {}

	/** The question starts with its own points. */
	public TestFrage(Question question, TestGruppe testGruppe) {
		this.question = question;
		this.testGruppe = testGruppe;
		// A test question starts with the points of the question itself; they can then be set per
		// test.
		this.points = question.getPunkte();
	}

	/** Copy for the group g of a copied test; fg maps the groups of questions to their copies. */
	TestFrage clone(TestGruppe g, Map<FragenGruppe, FragenGruppe> fg) {
		TestFrage f = new TestFrage();
		// The copy shares the Question; only the test question and its FragenGruppe are new.
		f.question = question;
		f.points = points;
		f.testGruppe = g;
		f.fragenGruppe = fragenGruppe;
		// All questions of one FragenGruppe get the same new group. fg must therefore be shared by
		// the whole copied test, as TestGruppe.copy does.
		if (gruppeVonFragen != null) f.gruppeVonFragen = fg.computeIfAbsent(gruppeVonFragen, x -> new FragenGruppe(x.getNr(), x.getAnzahl()));
		return f;
	}

	/**
	 * All questions of the test group that belong to the same FragenGruppe as this one, this one
	 * alone when it is not grouped.
	 */
	public List<TestFrage> getGruppierung() {
		List<TestFrage> ret = new ArrayList<>();
		if (gruppeVonFragen == null || testGruppe == null) {
			ret.add(this);
			return ret;
		}
		for (TestFrage f : testGruppe.getTestFragen())
			if (gruppeVonFragen.equals(f.gruppeVonFragen)) ret.add(f);
		return ret;
	}

	// Saved questions are equal by id, unsaved ones only to themselves.
	@Override
	public boolean equals(Object obj) {
		if (obj == null || getClass() != obj.getClass()) return false;
		// hashCode is the id, so an unsaved question changes its hash when it is saved. It must
		// not sit in a hash set or map across the save.
		if (id == 0) return this == obj;
		return ((TestFrage) obj).id == id;
	}

	@Override
	public int hashCode() { return id; }

	public int getId() { return id; }

	public Question getQuestion() { return question; }

	public void setQuestion(Question question) { this.question = question; }

	public Double getPoints() { return points; }

	public void setPoints(Double points) { this.points = points; }

	public TestGruppe getTestGruppe() { return testGruppe; }

	public void setTestGruppe(TestGruppe testGruppe) { this.testGruppe = testGruppe; }

	public Integer getFragenGruppeOld() { return fragenGruppe; }

	public FragenGruppe getGruppeVonFragen() { return gruppeVonFragen; }

	public void setGruppeVonFragen(FragenGruppe gruppeVonFragen) { this.gruppeVonFragen = gruppeVonFragen; }
}
