package daten.database;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.eclipse.persistence.annotations.CascadeOnDelete;

import at.letto.tools.tex.Tex;
import at.letto.tools.tex.TexPrintContext;
import at.letto.tools.tex.TexPrintable;

/**
 * An attempt of a user at a test: the questions of one test group (testDetails), the points
 * reached (punkteIst) out of the possible ones (punkteSoll). A finished attempt with -1 points is
 * a blocking attempt. In an anonymous test the user's attempt holds an anonymous attempt (anonym,
 * without user) that receives the answers.
 */
@Entity
@Table(name = "testVersuch")
@NamedQueries({
	// Attempts with the same startdatum are ordered by id.
	@NamedQuery(name = "TestVersuch.find", query = "SELECT v FROM TestVersuch v WHERE v.user.id = :idUser AND v.test.id = :idTest ORDER BY v.startdatum, v.id"),
	@NamedQuery(name = "TestVersuch.findUserGruppierung", query = "SELECT v FROM TestVersuch v JOIN v.test t WHERE t.gruppierung = :Gruppierung AND v.user = :User"),
	@NamedQuery(name = "TestVersuch.findUserTest", query = "SELECT v FROM TestVersuch v WHERE v.test = :Test AND v.user = :User")
})
public class TestVersuch implements Serializable, TexPrintable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	@ManyToOne
	@JoinColumn(name = "idUser")
	private User user;

	@ManyToOne
	@JoinColumn(name = "idTest")
	private Test test;

	@ManyToOne
	@JoinColumn(name = "idGruppe")
	private TestGruppe gruppe;

	@Temporal(TemporalType.TIMESTAMP)
	private Date startdatum;

	/** start of the current session of the attempt, the countdown runs from here */
	@Transient
	private Date start;

	/** seconds the attempt may stay open */
	private int openTestTime;

	private boolean finished = false;

	private Double punkteIst;

	private Double punkteSoll;

	// No orphan removal: the anonymous attempt keeps its results when the link is dropped.
	@OneToOne(cascade = CascadeType.ALL)
	@JoinColumn(name = "idAnonym")
	private TestVersuch anonym;

	// This is the inverse side: the link is stored only through anonym, so setAnonym sets this
	// field in memory.
	@OneToOne(mappedBy = "anonym")
	private TestVersuch parentAnonym;

	/** the attempt was closed because the student left the test window */
	private boolean focusLost = false;

	/** the teacher re-opened the attempt after a lost focus */
	private boolean focusLostCleared = false;

	/** this attempt counts for the catalog (see markVersuch) */
	private boolean usedForKatalog = true;

	@OneToMany(mappedBy = "testVersuch", cascade = CascadeType.ALL, orphanRemoval = true)
	@OrderColumn(name = "detail_ORDER")
	@CascadeOnDelete
	private List<TestDetail> testDetails = new ArrayList<>();

	@Transient
	private List<TestDetail> testDetailsSorted;

	public TestVersuch() {}

	/** Reads the attempt from the database, not from the shared cache. */
	public static TestVersuch find(int id, EntityManager em) {
		// Evicting the shared cache makes em.find read the row again, unless this EntityManager
		// already holds the attempt.
		em.getEntityManagerFactory().getCache().evict(TestVersuch.class, id);
		return em.find(TestVersuch.class, id);
	}

	/**
	 * Gives the attempt the questions of group g and its areas: of every FragenGruppe as many
	 * questions as it asks for (chosen at random), of every other question one detail. Questions
	 * that are there already stay; details of questions no longer in g go unless they have an
	 * answer.
	 */
	public void adaptTo(TestGruppe g) {
		gruppe = g;
		List<List<TestFrage>> gruppierungen = g.getFragenGruppierungen();
		List<TestFrage> alle = new ArrayList<>();
		for (List<TestFrage> l : gruppierungen) alle.addAll(l);
		// Details are removed before counting, so stale ones do not count. Details with answers
		// stay, keeping the student's work even when their question has left g.
		testDetails.removeIf(td -> !alle.contains(td.getFrage()) && td.getTestAntworten().isEmpty());
		for (List<TestFrage> l : gruppierungen) {
			List<TestFrage> offen = new ArrayList<>(l);
			int vorhanden = 0;
			// Questions are matched by TestFrage.equals. The questions left in offen are those
			// still available.
			for (TestDetail td : testDetails) if (offen.remove(td.getFrage())) vorhanden++;
			FragenGruppe fg = l.get(0).getGruppeVonFragen();
			Collections.shuffle(offen);
			// Details are filled up to anzahl (1 for an ungrouped question). E.g. anzahl 2 with
			// one existing detail adds one more. Surplus details are not removed.
			for (int i = vorhanden; i < (fg == null ? 1 : fg.getAnzahl()) && !offen.isEmpty(); i++)
				testDetails.add(new TestDetail(this, offen.remove(0)));
		}
		clearTestDetailsSorted();
	}

	/**
	 * Fixes the order in which the student sees the questions that have none yet: after the ones
	 * already ordered, area by area, shuffled within an area when mischen is set.
	 */
	public void defineReihenfolge(boolean mischen) {
		// max runs over all details, so new numbers continue after the highest one, e.g. with 1..3
		// taken the new details get 4 and 5.
		int max = 0;
		List<TestDetail> neu = new ArrayList<>();
		for (TestDetail td : testDetails) {
			max = Math.max(max, td.getReihenfolge());
			if (td.getReihenfolge() == 0) neu.add(td);
		}
		// Shuffled before sorting: List.sort is stable, so the shuffled order survives within an
		// area.
		if (mischen) Collections.shuffle(neu);
		List<TestGruppe> bereiche = bereiche();
		// Details whose question is missing or lies outside the group and its areas get index -1
		// and come first.
		neu.sort(Comparator.comparingInt(td -> bereiche.indexOf(bereich(td))));
		for (TestDetail td : neu) td.setReihenfolge(++max);
		clearTestDetailsSorted();
	}

	/** the group and its areas in their order */
	private List<TestGruppe> bereiche() {
		List<TestGruppe> ret = new ArrayList<>();
		if (gruppe != null) addBereiche(gruppe, ret);
		return ret;
	}

	private static void addBereiche(TestGruppe g, List<TestGruppe> ret) {
		ret.add(g);
		for (TestGruppe b : g.getBereiche()) addBereiche(b, ret);
	}

	private static TestGruppe bereich(TestDetail td) {
		return td.getFrage() == null ? null : td.getFrage().getTestGruppe();
	}

	/** the details in the student's order (kept until clearTestDetailsSorted) */
	public List<TestDetail> getTestDetailsSorted() {
		if (testDetailsSorted == null) {
			testDetailsSorted = new ArrayList<>(testDetails);
			// Details without an order (0) come first. The stable sort keeps the order of
			// testDetails among equal values.
			testDetailsSorted.sort(Comparator.comparingInt(TestDetail::getReihenfolge));
		}
		return testDetailsSorted;
	}

	public void clearTestDetailsSorted() {
		// Call this after testDetails or an order changed, as getTestDetailsSorted keeps its list.
		testDetailsSorted = null;
	}

	/** the details in the student's order, split by area (the group itself first); no empty lists */
	public Map<TestGruppe, List<TestDetail>> getTestDetailsSortedBereiche() {
		Map<TestGruppe, List<TestDetail>> ret = new LinkedHashMap<>();
		// The map is pre-filled so it keeps the area order; details outside these areas are added
		// after them.
		for (TestGruppe b : bereiche()) ret.put(b, new ArrayList<>());
		for (TestDetail td : getTestDetailsSorted()) ret.computeIfAbsent(bereich(td), k -> new ArrayList<>()).add(td);
		ret.values().removeIf(List::isEmpty);
		return ret;
	}

	/** points of the newest answer of td, at most the points of the question */
	private static double ist(TestDetail td) {
		TestAntwort a = td.getLastAnswer();
		// Unscored answers count 0, and points above the question's are capped, e.g. 12 on a
		// 10-point question count 10.
		return a == null || a.getPoints() == null ? 0 : Math.min(a.getPoints(), td.getPoints());
	}

	/**
	 * Sums the points of all questions: punkteSoll their points, punkteIst the points of their
	 * newest answers (unscored ones count 0). Blocking attempts and attempts without questions are
	 * left as they are.
	 */
	public void calcPoints() {
		// A blocking attempt keeps its -1 values, and an attempt without questions keeps its old
		// sums.
		if (testDetails.isEmpty() || (finished && punkteSoll != null && punkteSoll < 0)) return;
		double ist = 0, soll = 0;
		for (TestDetail td : testDetails) {
			soll += td.getPoints();
			ist += ist(td);
		}
		punkteIst = ist;
		punkteSoll = soll;
	}

	/**
	 * Result in percent. When the areas of the group have shares (prozentBereich), every area
	 * counts with its share, e.g. Reading 30% fully right and Writing 70% half right give 65%;
	 * otherwise punkteIst / punkteSoll. 0 without possible points.
	 */
	public double getProzTestVersuch() {
		if (punkteIst == null || punkteSoll == null || punkteSoll <= 0) return 0;
		double w = 0, p = 0;
		if (gruppe != null && !gruppe.getBereiche().isEmpty())
			for (Map.Entry<TestGruppe, List<TestDetail>> e : getTestDetailsSortedBereiche().entrySet()) {
				// Some entries are left out of both sums: areas without a share (this includes
				// details outside the areas, key null) and areas without points. The remaining
				// shares are therefore scaled to 100%. E.g. with shares 30 and 70 where only the
				// first area has questions, the result is that area's percent.
				double pb = e.getKey() == null ? 0 : e.getKey().getProzentBereich(), ist = 0, soll = 0;
				for (TestDetail td : e.getValue()) {
					soll += td.getPoints();
					ist += ist(td);
				}
				if (pb > 0 && soll > 0) {
					w += pb;
					p += pb * ist / soll;
				}
			}
		// Without any weighted area the plain ratio is used.
		return w > 0 ? p / w * 100 : punkteIst / punkteSoll * 100;
	}

	/** result in percent, rounded to one decimal, e.g. 73.3 */
	public double getProzent() {
		return Math.round(getProzTestVersuch() * 10) / 10.0;
	}

	/** grade of the attempt after the test's grading scale, "" without possible points */
	public String getNoteTestVersuch() {
		if (test == null || punkteSoll == null || punkteSoll <= 0) return "";
		return test.getNote(getProzTestVersuch());
	}

	/**
	 * The attempt in TeX: the test's head once, then per question its head with the points and
	 * the question with the student's newest answer (print mode PRINTANTWORT shows them).
	 */
	@Override
	public void toTEX(TexPrintContext context) {
		// test with its activity and LehrerKlasse, and gruppe, must be set; they are not checked
		// for null.
		LehrerKlasse lk = test.getActivity().getLehrerKlasse();
		context.getTexCode().add(Tex.generateTestKopf(lk.getGegenstand().getName(), lk.getKlasse().getName(), gruppe.getName(),
				test.getName(), user == null ? "" : user.getFullName(), getFormatedStartDatum(),
				punkteIst + "/" + punkteSoll, getProzent() + "%", getNoteTestVersuch()));
		for (TestDetail td : getTestDetailsSorted()) {
			TestAntwort ta = td.getLastAnswer();
			context.getTexCode().add(Tex.generateBspKopf("Bsp", "{\\color{blue}", "" + td.getPoints(),
					ta == null || ta.getPoints() == null ? "" : "" + ta.getPoints(), context.getMode().isLine()));
			Question q = td.getFrage().getQuestion();
			q.loadQuestion(td.getSelektor(), td.getDataset(), context.getLicense(), context.getUser());
			td.getFrageMitAntworten(q);
			context.getTexCode().add(q.toTEX(context));
		}
	}

	public String getFormatedStartDatum() {
		// A new formatter is made per call, since SimpleDateFormat must not be shared between
		// threads.
		return startdatum == null ? "" : new SimpleDateFormat("dd.MM.yyyy HH:mm").format(startdatum);
	}

	/**
	 * Sums up the points of this attempt (also in its stored copy, e.g. after a teacher entered
	 * points) and marks, among all attempts of this user at the tests of this test's Gruppierung,
	 * the one for the catalog. Runs inside a transaction.
	 */
	public void markTestVersuch(EntityManager em) {
		calcPoints();
		if (user == null || test == null) return;
		Gruppierung g = test.getGruppierung();
		List<TestVersuch> versuche = g == null
				? em.createNamedQuery("TestVersuch.findUserTest", TestVersuch.class).setParameter("Test", test).setParameter("User", user).getResultList()
				: em.createNamedQuery("TestVersuch.findUserGruppierung", TestVersuch.class).setParameter("Gruppierung", g).setParameter("User", user).getResultList();
		// The query can return a separate instance of this attempt's row, e.g. when this one is
		// detached. Its points are summed too, so markVersuch compares current values.
		for (TestVersuch v : versuche) if (v.equals(this)) v.calcPoints();
		// calcSum is false: the other attempts are compared with their stored points.
		markVersuch(versuche, g, false);
	}

	/**
	 * versuche are the attempts of one user at the tests of Gruppierung g. Exactly the best finished
	 * attempt with a result is marked for the catalog (the later one on equal percent), all others
	 * are unmarked. With calcSum the points are summed up first.
	 */
	public static void markVersuch(List<TestVersuch> versuche, Gruppierung g, boolean calcSum) {
		List<TestVersuch> l = new ArrayList<>(versuche);
		// Oldest first, with attempts without a start date first, so with >= the later attempt
		// wins on equal percent.
		l.sort(Comparator.comparing(TestVersuch::getStartdatum, Comparator.nullsFirst(Comparator.naturalOrder())));
		TestVersuch best = null;
		double bestProz = 0;
		for (TestVersuch v : l) {
			if (calcSum) v.calcPoints();
			// Unfinished, blocking (punkteSoll -1) and empty attempts never get the mark.
			if (!v.finished || v.punkteIst == null || v.punkteSoll == null || v.punkteSoll <= 0 || v.testDetails.isEmpty()) continue;
			double p = v.getProzTestVersuch();
			if (best == null || p >= bestProz) {
				best = v;
				bestProz = p;
			}
		}
		// When no attempt qualifies, all are unmarked.
		for (TestVersuch v : versuche) v.usedForKatalog = v == best;
	}

	// Saved attempts are equal by id, unsaved ones only to themselves.
	@Override
	public boolean equals(Object obj) {
		if (obj == null || getClass() != obj.getClass()) return false;
		// hashCode is the id, so an unsaved attempt changes its hash when it is saved. It must not
		// sit in a hash set or map across the save.
		if (id == 0) return this == obj;
		return ((TestVersuch) obj).id == id;
	}

	@Override
	public int hashCode() { return id; }

	public int getId() { return id; }

	public User getUser() { return user; }

	public void setUser(User user) { this.user = user; }

	public Test getTest() { return test; }

	public void setTest(Test test) { this.test = test; }

	public TestGruppe getGruppe() { return gruppe; }

	public void setGruppe(TestGruppe gruppe) { this.gruppe = gruppe; }

	public Date getStartdatum() { return startdatum; }

	public void setStartdatum(Date startdatum) { this.startdatum = startdatum; }

	public Date getStart() { return start; }

	public void setStart(Date start) { this.start = start; }

	public int getOpenTestTime() { return openTestTime; }

	public void setOpenTestTime(int openTestTime) { this.openTestTime = openTestTime; }

	public boolean isFinished() { return finished; }

	public void setFinished(boolean finished) { this.finished = finished; }

	public Double getPunkteIst() { return punkteIst; }

	public void setPunkteIst(Double punkteIst) { this.punkteIst = punkteIst; }

	public Double getPunkteSoll() { return punkteSoll; }

	public void setPunkteSoll(Double punkteSoll) { this.punkteSoll = punkteSoll; }

	public TestVersuch getAnonym() { return anonym; }

	/** Links the anonymous attempt; it gets this attempt as its parent. */
	public void setAnonym(TestVersuch anonym) {
		this.anonym = anonym;
		if (anonym != null) anonym.parentAnonym = this;
	}

	public TestVersuch getParentAnonym() { return parentAnonym; }

	public void setParentAnonym(TestVersuch parentAnonym) { this.parentAnonym = parentAnonym; }

	public boolean isFocusLost() { return focusLost; }

	public void setFocusLost(boolean focusLost) { this.focusLost = focusLost; }

	public boolean isFocusLostCleared() { return focusLostCleared; }

	public void setFocusLostCleared(boolean focusLostCleared) { this.focusLostCleared = focusLostCleared; }

	public boolean isUsedForKatalog() { return usedForKatalog; }

	public void setUsedForKatalog(boolean usedForKatalog) { this.usedForKatalog = usedForKatalog; }

	public List<TestDetail> getTestDetails() { return testDetails; }
}
