/*
 * Maps the link between a subquestion and a competence, with the level at which the competence is
 * covered, to the kompetenzsubquestion table. Equality ignores the id and the level: two links are
 * the same when they join the same subquestion object and equal competences, so a set holds a
 * competence only once per subquestion whatever the level. clone copies a link onto another
 * subquestion, and the comparator sorts links alphabetically by competence text.
 */
package daten.database;

import java.io.Serializable;
import java.util.Comparator;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Link of a subquestion to a competence, with the level at which it is covered.
 */
@Entity
@Table(name = "kompetenzsubquestion")
public class KompetenzSubquestion implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Orders links by the text of their competence. */
	public static class KompetenzComparator implements Comparator<KompetenzSubquestion> {
		@Override
		public int compare(KompetenzSubquestion a, KompetenzSubquestion b) {
			// Throws NullPointerException when either link has no competence or its text is null.
			return a.kompetenz.getKompetenz().compareTo(b.kompetenz.getKompetenz());
		}
	}

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private long id;

	@ManyToOne
	private SubQuestion subQuestion;

	@ManyToOne
	public Kompetenz kompetenz;

	@Enumerated(EnumType.ORDINAL)
	private Level level = Level.Grundlagen;

	public KompetenzSubquestion() {
	}

	public KompetenzSubquestion(SubQuestion subQuestion, Kompetenz kompetenz, Level level) {
		this.subQuestion = subQuestion;
		this.kompetenz = kompetenz;
		this.level = level;
	}

	/** Copy for another subquestion; the id is kept only with cloneIDs. */
	public KompetenzSubquestion clone(SubQuestion dest, boolean cloneIDs) {
		// The competence object is shared, not copied; only the subquestion changes.
		KompetenzSubquestion k = new KompetenzSubquestion(dest, kompetenz, level);
		if (cloneIDs) k.id = id;
		return k;
	}

	/** Two links are equal when they join the same subquestion and competence, whatever the level. */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof KompetenzSubquestion)) return false;
		KompetenzSubquestion k = (KompetenzSubquestion) obj;
		// Compares subquestions by reference, and a link without a competence equals only itself.
		return subQuestion == k.subQuestion && kompetenz != null && kompetenz.equals(k.kompetenz);
	}

	@Override
	public int hashCode() {
		// Built from the competence alone so that it agrees with equals, which also ignores the
		// level; links of different subquestions to one competence get the same hash.
		return kompetenz == null ? 0 : kompetenz.hashCode();
	}

	/** "competence:level" */
	@Override
	public String toString() {
		// For example, competence text "Algebra" at level Grundlagen gives "Algebra:Grundlagen".
		return (kompetenz == null ? "" : kompetenz.getKompetenz()) + ":" + level;
	}

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }
	public SubQuestion getSubQuestion() { return subQuestion; }
	public void setSubQuestion(SubQuestion subQuestion) { this.subQuestion = subQuestion; }
	public Kompetenz getKompetenz() { return kompetenz; }
	public void setKompetenz(Kompetenz kompetenz) { this.kompetenz = kompetenz; }
	public Level getLevel() { return level; }
	public void setLevel(Level level) { this.level = level; }
}
