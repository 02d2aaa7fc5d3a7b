package daten.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;

import letto.xml.XMLconfig;
import letto.xml.XMLnode;
import letto.xml.XMLsaveable;

import org.eclipse.persistence.annotations.CascadeOnDelete;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Group of a test (group A, B, ...): every attempt works on the questions of one group. A group
 * may be split into areas (Bereiche, e.g. Reading, Listening), which are TestGruppen with this
 * group as parent and a share of the result in percent (prozentBereich).
 */
@Entity
@Table(name = "testGruppe")
public class TestGruppe implements Serializable, XMLsaveable, TestTreeObject {

	private static final long serialVersionUID = 1L;

	public static final String XMLTAG = "TestGruppe";

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	@Column(length = 100)
	private String gruppenName = "";

	// Only groups of the test itself point at it; an area reaches its test through its parent.
	@ManyToOne
	@JoinColumn(name = "idTest")
	private Test test;

	@ManyToOne
	@JoinColumn(name = "idParent")
	private TestGruppe parent;

	@OneToMany(mappedBy = "parent", cascade = CascadeType.ALL, orphanRemoval = true)
	@OrderColumn(name = "bereich_ORDER")
	@CascadeOnDelete
	private List<TestGruppe> bereiche = new ArrayList<>();

	private double prozentBereich = 0;

	// The order of the list is the order of the questions in the test.
	@OneToMany(mappedBy = "testGruppe", cascade = CascadeType.ALL, orphanRemoval = true)
	@OrderColumn(name = "frage_ORDER")
	private List<TestFrage> testFragen = new ArrayList<>();

	public TestGruppe() {}

	public static TestGruppe find(long id, EntityManager em) {
		// The ids are ints, so the long is cast.
		return em.find(TestGruppe.class, (int) id);
	}

	/** Copy of this group with its areas and questions for the copied test dest. */
	public TestGruppe clone(Test dest) {
		return copy(dest, null, new HashMap<>());
	}

	private TestGruppe copy(Test dest, TestGruppe par, Map<FragenGruppe, FragenGruppe> fg) {
		TestGruppe g = new TestGruppe();
		// Areas of the copy get no test, as areas never point at one.
		g.test = par == null ? dest : null;
		g.parent = par;
		g.gruppenName = gruppenName;
		g.prozentBereich = prozentBereich;
		// One map serves the whole copy, so a FragenGruppe used in several areas still becomes a
		// single new group.
		for (TestFrage f : testFragen) g.testFragen.add(f.clone(g, fg));
		for (TestGruppe b : bereiche) g.bereiche.add(b.copy(dest, g, fg));
		return g;
	}

	/**
	 * The questions of this group and its areas, bundled: the questions of one FragenGruppe form
	 * one list, every other question a list of its own.
	 */
	public List<List<TestFrage>> getFragenGruppierungen() {
		List<List<TestFrage>> ret = new ArrayList<>();
		// The map is per call, so questions are bundled only within this group or within one area,
		// not across them.
		Map<FragenGruppe, List<TestFrage>> gruppen = new HashMap<>();
		for (TestFrage f : testFragen) {
			FragenGruppe fg = f.getGruppeVonFragen();
			// Ungrouped questions always start a list. The first question of a FragenGruppe fixes
			// where its list stands.
			List<TestFrage> l = fg == null ? null : gruppen.get(fg);
			if (l == null) {
				ret.add(l = new ArrayList<>());
				if (fg != null) gruppen.put(fg, l);
			}
			l.add(f);
		}
		for (TestGruppe b : bereiche) ret.addAll(b.getFragenGruppierungen());
		return ret;
	}

	/**
	 * Points of an attempt of this group: every FragenGruppe counts with anzahl times the mean
	 * points of its questions, e.g. 3 alternatives of 4 points with anzahl 1 give 4.
	 */
	public double calcTestSum() {
		double sum = 0;
		for (List<TestFrage> l : getFragenGruppierungen()) {
			// Every list holds at least one question.
			FragenGruppe fg = l.get(0).getGruppeVonFragen();
			// anzahl is capped at the number of questions. E.g. 3 questions of 4 points give 12
			// with anzahl 5 and 8 with anzahl 2.
			int anz = Math.min(l.size(), fg == null ? 1 : fg.getAnzahl());
			double p = 0;
			for (TestFrage f : l) p += f.getPoints() == null ? 0 : f.getPoints();
			sum += p / l.size() * anz;
		}
		return sum;
	}

	public boolean isBereich() { return parent != null; }

	/** Letter of the group in its test (A for the first group), an area has the letter of its group. */
	public String getGruppenBuchstabe() {
		if (parent != null) return parent.getGruppenBuchstabe();
		// A group missing from its test's list gets "".
		int i = test == null ? -1 : test.getTestGruppe().indexOf(this);
		return i < 0 ? "" : String.valueOf((char) ('A' + i));
	}

	@Override
	public String getName() { return gruppenName; }

	/**
	 * Path in the test tree: areas of a test with several groups hang below their group, all other
	 * groups and areas directly below the test.
	 */
	@Override
	public String getPath(User u) {
		Test t = getTest();
		if (parent != null && t != null && t.getTestGruppe().size() > 1) return parent.getPath(u) + "/" + gruppenName;
		return (t == null ? "" : t.getPath(u)) + "/" + gruppenName;
	}

	// Saved groups are equal by id, unsaved ones only to themselves.
	@Override
	public boolean equals(Object obj) {
		if (obj == null || getClass() != obj.getClass()) return false;
		if (id == 0) return this == obj;
		return ((TestGruppe) obj).id == id;
	}

	@Override
	public int hashCode() { return id; }

	@Override
	public int getId() { return id; }

	public String getGruppenName() { return gruppenName; }

	public void setGruppenName(String gruppenName) { this.gruppenName = gruppenName; }

	/** the test of this group, for an area the test of its group */
	public Test getTest() { return parent != null ? parent.getTest() : test; }

	public void setTest(Test test) { this.test = test; }

	public TestGruppe getParent() { return parent; }

	public List<TestGruppe> getBereiche() { return bereiche; }

	public double getProzentBereich() { return prozentBereich; }

	public void setProzentBereich(double prozentBereich) { this.prozentBereich = prozentBereich; }

	public List<TestFrage> getTestFragen() { return testFragen; }

	/**
	 * Reads a group written by toXML. Questions are linked by their id, so they must exist in the
	 * database the test is imported into.
	 */
	public TestGruppe(Test test, Node n, XMLconfig conf) {
		this.test = test;
		readXML(n, conf);
	}

	private void readXML(Node n, XMLconfig conf) {
		NodeList c = n.getChildNodes();
		// Group numbers are resolved per read, so the same number in two areas gives two
		// FragenGruppen.
		Map<Integer, FragenGruppe> fg = new HashMap<>();
		for (int i = 0; i < c.getLength(); i++) {
			Node node = c.item(i);
			// Text and comment nodes between the elements are skipped.
			if (node.getNodeType() != Node.ELEMENT_NODE) continue;
			if (node.getNodeName().equals("gruppenName")) gruppenName = XMLnode.getStringNode(node);
			if (node.getNodeName().equals("prozentBereich")) prozentBereich = XMLnode.getDoubleNode(node);
			// A nested group is an area: its parent is set and it gets no test.
			if (node.getNodeName().equals(XMLTAG)) {
				TestGruppe b = new TestGruppe();
				b.parent = this;
				b.readXML(node, conf);
				bereiche.add(b);
			}
			if (node.getNodeName().equals("TestFrage")) {
				TestFrage f = new TestFrage();
				f.setTestGruppe(this);
				NodeList fc = node.getChildNodes();
				// -1 means ungrouped; anzahl defaults to 1.
				int nr = -1, anzahl = 1;
				for (int j = 0; j < fc.getLength(); j++) {
					Node x = fc.item(j);
					if (x.getNodeName().equals("question")) {
						// A placeholder holding only the id of the question.
						Question q = new Question();
						q.setId(XMLnode.getIntNode(x));
						f.setQuestion(q);
					}
					if (x.getNodeName().equals("points")) f.setPoints(XMLnode.getDoubleNode(x));
					if (x.getNodeName().equals("fragenGruppe")) nr = XMLnode.getIntNode(x);
					if (x.getNodeName().equals("anzahl")) anzahl = XMLnode.getIntNode(x);
				}
				if (nr >= 0) {
					final int a = anzahl;
					// The anzahl of the first question with a number applies to the whole
					// FragenGruppe.
					f.setGruppeVonFragen(fg.computeIfAbsent(nr, k -> new FragenGruppe(k, a)));
				}
				testFragen.add(f);
			}
		}
	}

	@Override
	public void toXML(Vector<String> xml, int tabs, XMLconfig conf) {
		xml.add(XMLnode.tab(tabs) + "<" + XMLTAG + ">\n");
		xml.add(XMLnode.XMLString(tabs + 1, "gruppenName", gruppenName));
		xml.add(XMLnode.XMLDouble(tabs + 1, "prozentBereich", prozentBereich));
		for (TestFrage f : testFragen) {
			xml.add(XMLnode.tab(tabs + 1) + "<TestFrage>\n");
			if (f.getQuestion() != null) xml.add(XMLnode.XMLInt(tabs + 2, "question", f.getQuestion().getId()));
			// Missing points are written as 0.
			xml.add(XMLnode.XMLDouble(tabs + 2, "points", f.getPoints() == null ? 0 : f.getPoints()));
			if (f.getGruppeVonFragen() != null) {
				// Group number and anzahl go with every question, and readXML rebuilds the groups
				// from them.
				xml.add(XMLnode.XMLInt(tabs + 2, "fragenGruppe", f.getGruppeVonFragen().getNr()));
				xml.add(XMLnode.XMLInt(tabs + 2, "anzahl", f.getGruppeVonFragen().getAnzahl()));
			}
			xml.add(XMLnode.tab(tabs + 1) + "</TestFrage>\n");
		}
		// Areas are written nested, and readXML reads them back as areas.
		for (TestGruppe b : bereiche) b.toXML(xml, tabs + 1, conf);
		xml.add(XMLnode.tab(tabs) + "</" + XMLTAG + ">\n");
	}
}
