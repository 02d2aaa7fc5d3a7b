/*
 * Persists a test belonging to an activity as a JPA entity in the table tests, and holds its
 * settings: time window, duration limit, shuffling, unit grading, grading scheme and mode. The
 * mode object decides how many attempts are allowed, visibility and whether checking is possible,
 * with fixed fallbacks when it is absent. Attempts and test groups are owned collections that are
 * deleted with the test. The Gruppierung links tests whose attempts are evaluated together.
 * Settings can be copied into a fresh test, and written to and read from XML by toXML and the XML
 * constructor, whose tag names must stay in step.
 */
package daten.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import org.eclipse.persistence.annotations.CascadeOnDelete;

import letto.xml.XMLconfig;
import letto.xml.XMLnode;
import letto.xml.XMLsaveable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Entity
@Table(name="tests")
@NamedQueries({
	// Test.findID is used by find; both queries return Test entities through the persistence
	// context.
	@NamedQuery(name = "Test.findAll", query = "SELECT t FROM Test t"),
	@NamedQuery(name = "Test.findID", query = "SELECT t FROM Test t where t.id = :id")
})
public class Test implements Serializable,XMLsaveable,TestTreeObject {

	// Element name of the enclosing tag written by toXML.
	public static final String XMLTAG = "Test";
	
	// Returns every FeedbackMode constant in declaration order, as a new fixed-size list on each
	// call.
	public List<FeedbackMode> getFeedbackModes() {
		return Arrays.asList(FeedbackMode.values());
	}
	
	// Orders attempts by their users' names via User.compareName. Any exception, for example from
	// a missing user, makes the pair compare as equal, so sorting continues instead of aborting.
	public static class TestVersuchNameComparator implements Comparator<TestVersuch> {
	    @Override
	    public int compare(TestVersuch first,TestVersuch second) {
	    	try {
	    		return User.compareName(first.getUser(),second.getUser());
	    	} catch (Exception e) {
	    		return 0;
	    	}
	    }
	}

	private static final long serialVersionUID = 1L;
	
	// The key is generated by the provider, so a new or copied test holds 0 until it is persisted.
	@Id
    @GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;
	
	@ManyToOne
	private Beurteilungsart beurteilungsart = null;

	// Because of the PERSIST and MERGE cascade, the Gruppierung that the constructor creates is
	// saved together with the test.
	@ManyToOne(cascade = { CascadeType.PERSIST, CascadeType.MERGE })
	@JoinColumn(name="idGruppierung")
	private Gruppierung gruppierung;
	
	
	
	// Inverse side of the link; Activity.test owns the foreign key, so only setting activity here
	// does not change the database.
	@OneToOne(mappedBy = "test")
	private Activity activity;
	
	// orphanRemoval deletes an attempt's row once it is removed from this list, and
	// CascadeOnDelete leaves the delete of children on test removal to the database.
	@OneToMany(mappedBy = "test", cascade = CascadeType.ALL, orphanRemoval=true)
	@CascadeOnDelete
	private List<TestVersuch> testVersuche = new ArrayList<TestVersuch>();

	@OneToMany(mappedBy = "test", cascade = CascadeType.ALL, orphanRemoval=true)
	@CascadeOnDelete
	private List<TestGruppe> testGruppe = new ArrayList<>();
	
	@Column(nullable = false)
	private int idLehrerKlasse;
	
	private int modus;
	// Mode that getErlaubteVersuche, isVisible, isCheckPossible and isTestMode read; null means
	// the built-in fallbacks of those methods.
	@ManyToOne
	private BeurteilungsartGlobal mode;
	
	private int punkte;
	// Stored as date only, while testStart and testStop below keep the time of day.
	@Temporal(TemporalType.DATE)
	private Date testDatum;
	private int testNr;
	
	private double gewichtung=1;
	
	@Column(length = 200)
	String beschreibung;
	
	// start and stop switch the lower and upper bounds of isAvailable on; the dates alone have no
	// effect.
	boolean start=false;
	boolean stop=false;
	@Temporal (TemporalType.TIMESTAMP)
	Date testStart;
	@Temporal (TemporalType.TIMESTAMP)
	Date testStop;
	
	private boolean begrenzung=false;
	private int dauer=0;
	
	private boolean fragenMischen=true;
	private boolean antwortMischen=true;
	private boolean fixReihenfolge=false;
	
	private boolean abzugBeiMehrfachantwort = false;
	
	private boolean globalUnits = true;
	private int showUnits = 0;
	private int unitGradingType = 2;
	private double unitPenalty = 0.1;
	private int unitsLeft = 0;
	private String password = "";
	private boolean dontLeave = false;
	
	// Stored as the ordinal, so reordering or inserting FeedbackMode constants changes the meaning
	// of rows already stored.
	@Enumerated(EnumType.ORDINAL)
	private FeedbackMode feedback = FeedbackMode.NoFeedback;
	
	// Every test created this way starts with its own empty Gruppierung, so the group-based
	// queries work on it directly.
	public Test() {
		gruppierung = new Gruppierung();
	}
	
	@Override
	public String getName() {
		// Fails with a NullPointerException when no activity is set.
		return getActivity().getName();
	}
	
	@Override
	public String getPath(User u) {
		// Any failure, including a missing activity, yields an empty path.
		try {
			return getActivity().getPath(u);
		} catch (Exception e) {
			return "";
		}
	}
	
	// Returns only attempts with punkteSoll above 0 that are flagged usedForKatalog. With a
	// Gruppierung, the attempts of every test in that group are returned, not just those of this
	// test.
	public List<TestVersuch> getKatalogTestVersuche(EntityManager em) {
		if(gruppierung==null)
			return em.createQuery("select v from TestVersuch v where v.test = :Test and v.punkteSoll > 0 and v.usedForKatalog = true",TestVersuch.class)
		     .setParameter("Test", this)
		     .getResultList();
		else
			return em.createQuery("select v from TestVersuch v join v.test t join t.gruppierung g where t.gruppierung = :Gruppierung and v.punkteSoll > 0 and v.usedForKatalog = true",TestVersuch.class)
		     .setParameter("Gruppierung", gruppierung)
		     .getResultList();
	}
	
	// A test counts as main when it has no group, when the group holds no tests, or when it equals
	// the group's first test, which compares ids.
	public boolean isMainTestInGroup() {
		if(gruppierung==null)
			return true;
		if(gruppierung.getTests().size()==0)
			return true;
		return gruppierung.getFirstTest().equals(this);
	}
	
	// For each student of the activity's class, collects that user's attempts over all tests of
	// the group and lets TestVersuch.markVersuch mark them, summing if calcSum is set. Requires
	// the activity with its LehrerKlasse and Klasse to be loaded.
	public void markTestVersuche(EntityManager em,boolean calcSum) {
		Gruppierung gruppe = getGruppierung();
		for(SchuelerKlasse sk : getActivity().getLehrerKlasse().getKlasse().getSchuelerKlasses()) {
			List<TestVersuch> versuche = em.createQuery("select v from TestVersuch v join v.test t where t.gruppierung = :Gruppierung and v.user = :User",TestVersuch.class)
				     .setParameter("Gruppierung", gruppe)
				     .setParameter("User", sk.getUser())
				     .getResultList();
			
			if(gruppe==null)
				gruppe = new Gruppierung();
			
			TestVersuch.markVersuch(versuche,gruppe,calcSum);
		}
	}
	
	// Deep copy of the test groups into a new unsaved test; see copy.
	public Test clone() {
		return copy(this,new Test());
	}
	
	// Resets id and idLehrerKlasse to 0 so dest is saved as a new row. mode and beurteilungsart
	// are shared references, while test groups are cloned with dest as their parent and appended
	// to dest's list. gewichtung, fixReihenfolge, password, dontLeave, feedback, gruppierung,
	// activity and attempts keep dest's own values.
	public static Test copy(Test source,Test dest) {
		dest.id = 0;
		dest.idLehrerKlasse = 0;
		dest.mode = source.mode;
		dest.abzugBeiMehrfachantwort = source.abzugBeiMehrfachantwort;
		dest.antwortMischen = source.antwortMischen;
		dest.begrenzung = source.begrenzung;
		dest.beschreibung = source.beschreibung;
		dest.beurteilungsart = source.beurteilungsart;
		dest.dauer = source.dauer;
		dest.fragenMischen = source.fragenMischen;
		dest.globalUnits = source.globalUnits;
		dest.modus = source.modus;
		dest.punkte = source.punkte;
		dest.showUnits = source.showUnits;
		dest.start = source.start;
		dest.stop = source.stop;
		dest.testDatum = source.testDatum;
		dest.testNr = source.testNr;
		dest.testStart = source.testStart;
		dest.testStop = source.testStop;
		dest.unitGradingType = source.unitGradingType;
		dest.unitPenalty = source.unitPenalty;
		dest.unitsLeft = source.unitsLeft;
		for(TestGruppe g : source.testGruppe)
			dest.testGruppe.add(g.clone(dest));
		
		return dest;
	}

	// Clears the whole shared cache first so the result is read from the database. getSingleResult
	// throws when no row matches.
	public static Test find(long id,EntityManager em) {
		em.getEntityManagerFactory().getCache().evictAll();
		return (Test) em.createNamedQuery("Test.findID").setParameter("id", id).getSingleResult();
	}
	

	// Identity rests only on the id, so two unsaved tests, both holding 0, are equal; hashCode
	// matches this.
	@Override
	public boolean equals(Object obj) {
    	if (obj == null) 
    		return false;
    	if (getClass() != obj.getClass()) 
    		return false;
    	
    	Test t= (Test) obj;
    	
    	return t.getId() == id;
	}

	@Override
	public int hashCode() {
		return id;
	}

	// Bounds are inclusive: with start set and testStart at 10:00, a time of 9:59 returns false,
	// while exactly 10:00 returns true. A bound whose flag is off or whose date is null is
	// ignored.
	public boolean isAvailable(Date d) {
		if(start && testStart!=null)
			if(d.before(testStart))
				return false;
		if(stop && testStop!=null)
			if(d.after(testStop))
				return false;
		return true;
	}
	
	public boolean isTestMode() {
		// No mode counts as test mode; otherwise only a mode allowing exactly one attempt does.
		return mode == null ? true : mode.getErlaubteVersuche() == 1 ? true : false;
	}
	
	public boolean isVisible() {
		return mode == null ? false : mode.isVisible();
	}
	
	public String getModeName() {
		return mode == null ? "" : mode.getName();
	}
	
	public String getModeAbk() {
		return mode == null ? "" : mode.getAbk();
	}
	
	// Maps a percentage to the grade text of the assigned scheme, or of the five-grade default
	// when none is assigned.
	public String getNote(double proz) {
		Beurteilungsart beurteilungsart = this.beurteilungsart;
		
		if(beurteilungsart == null)
			beurteilungsart = getDefaultBeurteilungsart();
		
		Bewertungen bew=beurteilungsart.getBewertung(proz);
		return bew.getText();
	}
	
	// Same lookup as getNote, but returns the grade symbol.
	public String getNoteZiffer(double proz) {
		Beurteilungsart beurteilungsart = this.beurteilungsart;
		
		if(beurteilungsart == null)
			beurteilungsart = getDefaultBeurteilungsart();
		
		Bewertungen bew=beurteilungsart.getBewertung(proz);
		return bew.getSymbol();
	}
	
	// Builds a new unpersisted scheme of five grades on each call, with this Beurteilungsart as
	// their owner.
	private Beurteilungsart getDefaultBeurteilungsart() {
		Beurteilungsart ba=new Beurteilungsart();
		ba.getBewertungen().add(new Bewertungen("1","Sehr Gut",100.0,88.501,ba));
		ba.getBewertungen().add(new Bewertungen("2","Gut",82.0,75.001,ba));
		ba.getBewertungen().add(new Bewertungen("3","Befriedigend",68.0,62.501,ba));
		ba.getBewertungen().add(new Bewertungen("4","Genügend",57.0,50.001,ba));
		ba.getBewertungen().add(new Bewertungen("5","Nicht Genügend",38.5,0.0,ba));
		return ba;
	}
	
	public int getErlaubteVersuche() {
		// One attempt when no mode is set.
		return mode == null ? 1 : mode.getErlaubteVersuche();
	}
	
	public boolean isCheckPossible() {
		return mode == null ? false : mode.isCheckPossible();
	}
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
	
	public int getIdLehrerKlasse() {
		return idLehrerKlasse;
	}
	
	public void setIdLehrerKlasse(int idLehrerKlasse) {
		this.idLehrerKlasse = idLehrerKlasse;
	}
	
	public int getModus() {
		return modus;
	}
	
	public void setModus(int modus) {
		this.modus = modus;
	}
	
	public int getPunkte() {
		return punkte;
	}
	
	public void setPunkte(int punkte) {
		this.punkte = punkte;
	}
	
	public Date getTestDatum() {
		return testDatum;
	}
	
	public void setTestDatum(Date testDatum) {
		this.testDatum = testDatum;
	}
	
	public int getTestNr() {
		return testNr;
	}
	
	public void setTestNr(int testNr) {
		this.testNr = testNr;
	}
	
	public boolean isStop() {
		return stop;
	}
	
	public void setStop(boolean stop) {
		this.stop = stop;
	}
	
	public Date getTestStart() {
		return testStart;
	}
	
	public void setTestStart(Date testStart) {
		this.testStart = testStart;
	}
	
	public Date getTestStop() {
		return testStop;
	}
	
	public void setTestStop(Date testStop) {
		this.testStop = testStop;
	}
	
	public String getBeschreibung() {
		return beschreibung;
	}
	
	public void setBeschreibung(String beschreibung) {
		this.beschreibung = beschreibung;
	}
	
	public boolean isStart() {
		return start;
	}
	
	public void setStart(boolean start) {
		this.start = start;
	}
	
	public boolean isBegrenzung() {
		return begrenzung;
	}
	
	public void setBegrenzung(boolean begrenzung) {
		this.begrenzung = begrenzung;
	}
	
	public int getDauer() {
		return dauer;
	}
	
	public void setDauer(int dauer) {
		this.dauer = dauer;
	}
	
	public boolean isFragenMischen() {
		return fragenMischen;
	}
	
	public void setFragenMischen(boolean fragenMischen) {
		this.fragenMischen = fragenMischen;
	}

	public boolean isAntwortMischen() {
		return antwortMischen;
	}

	public void setAntwortMischen(boolean antwortMischen) {
		this.antwortMischen = antwortMischen;
	}

	public List<TestVersuch> getTestVersuche() {
		return testVersuche;
	}

	// Sorts the mapped list itself in place, so later calls to getTestVersuche see the sorted
	// order too.
	public List<TestVersuch> getTestVersucheSorted() {
		Collections.sort(testVersuche,new TestVersuchNameComparator());
		return testVersuche;
	}
	
	public void setTestVersuche(List<TestVersuch> testVersuche) {
		this.testVersuche = testVersuche;
	}

	public List<TestGruppe> getTestGruppe() {
		return testGruppe;
	}
	
	// Linear search returning the first group with that name, or null; name must not be null.
	public TestGruppe getTestGruppe(String name) {
		
		for(TestGruppe g : testGruppe)
			if(name.equals(g.getGruppenName()))
				return g;
		return null;
	}

	public void setTestGruppe(List<TestGruppe> testGruppe) {
		this.testGruppe = testGruppe;
	}
	
	public int getShowUnits() {
		return showUnits;
	}

	public void setShowUnits(int showUnits) {
		this.showUnits = showUnits;
	}

	public int getUnitGradingType() {
		return unitGradingType;
	}

	public void setUnitGradingType(int unitGradingType) {
		this.unitGradingType = unitGradingType;
	}

	public double getUnitPenalty() {
		return unitPenalty;
	}

	public void setUnitPenalty(double unitPenalty) {
		this.unitPenalty = unitPenalty;
	}

	public int getUnitsLeft() {
		return unitsLeft;
	}

	public void setUnitsLeft(int unitsLeft) {
		this.unitsLeft = unitsLeft;
	}

	public boolean isGlobalUnits() {
		return globalUnits;
	}

	public void setGlobalUnits(boolean globalUnits) {
		this.globalUnits = globalUnits;
	}

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public Gruppierung getGruppierung() {
		return gruppierung;
	}

	public void setGruppierung(Gruppierung gruppierung) {
		this.gruppierung = gruppierung;
	}

	public double getGewichtung() {
		return gewichtung;
	}

	public void setGewichtung(double gewichtung) {
		this.gewichtung = gewichtung;
	}

	public boolean isAbzugBeiMehrfachantwort() {
		return abzugBeiMehrfachantwort;
	}

	public void setAbzugBeiMehrfachantwort(boolean abzugBeiMehrfachantwort) {
		this.abzugBeiMehrfachantwort = abzugBeiMehrfachantwort;
	}

	public Beurteilungsart getBeurteilungsart() {
		return beurteilungsart;
	}

	public void setBeurteilungsart(Beurteilungsart beurteilungsart) {
		this.beurteilungsart = beurteilungsart;
	}

	public boolean isFixReihenfolge() {
		return fixReihenfolge;
	}

	public void setFixReihenfolge(boolean fixReihenfolge) {
		this.fixReihenfolge = fixReihenfolge;
	}

	public BeurteilungsartGlobal getMode() {
		return mode;
	}
	
	public void setMode(BeurteilungsartGlobal mode) {
		this.mode = mode;
	}

	// Reads each child element by tag name; unknown tags are ignored, a repeated tag overwrites
	// the earlier value, and only TestGruppe entries accumulate. Fields without a tag, such as
	// password, feedback and idLehrerKlasse, keep their defaults.
	public Test(Activity parent, Node n, XMLconfig conf) {
		NodeList c = n.getChildNodes();
		activity = parent;
		for(int i = 0;i<c.getLength();i++){
			Node node = c.item(i);
			if(node.getNodeType()==Node.ELEMENT_NODE)
			{
				if(node.getNodeName().equals("id"))
					id = XMLnode.getIntNode(node);
				if(node.getNodeName().equals("abzugBeiMehrfachantwort"))
					abzugBeiMehrfachantwort = XMLnode.getBooleanNode(node);
				if(node.getNodeName().equals("antwortMischen"))
					antwortMischen = XMLnode.getBooleanNode(node);
				if(node.getNodeName().equals("begrenzung"))
					begrenzung = XMLnode.getBooleanNode(node);
				if(node.getNodeName().equals("beschreibung"))
					beschreibung = XMLnode.getCDataNode(node);
				// Nested elements are parsed by their own classes' XML constructors.
				if(node.getNodeName().equals(Beurteilungsart.XMLTAG))
					beurteilungsart = new Beurteilungsart(node,conf,null,null);
				if(node.getNodeName().equals("dauer"))
					dauer = XMLnode.getIntNode(node);
				if(node.getNodeName().equals("fixReihenfolge"))
					fixReihenfolge = XMLnode.getBooleanNode(node);
				if(node.getNodeName().equals("fragenMischen"))
					fragenMischen = XMLnode.getBooleanNode(node);
				if(node.getNodeName().equals("gewichtung"))
					gewichtung = XMLnode.getDoubleNode(node);
				if(node.getNodeName().equals("globalUnits"))
					globalUnits = XMLnode.getBooleanNode(node);
				gruppierung = new Gruppierung();
				if(node.getNodeName().equals("beurteilungsartglobal"))
					mode = new BeurteilungsartGlobal(node, conf);
				if(node.getNodeName().equals("punkte"))
					punkte = XMLnode.getIntNode(node);
				if(node.getNodeName().equals("showUnits"))
					showUnits = XMLnode.getIntNode(node);
				if(node.getNodeName().equals("start"))
					start = XMLnode.getBooleanNode(node);
				if(node.getNodeName().equals("stop"))
					stop = XMLnode.getBooleanNode(node);
				if(node.getNodeName().equals("testDatum"))
					testDatum = XMLnode.getDateNode(node);
				// Groups get this test as their parent during parsing.
				if(node.getNodeName().equals("TestGruppe"))
					testGruppe.add(new TestGruppe(this,node,conf));
				if(node.getNodeName().equals("testNr"))
					testNr = XMLnode.getIntNode(node);
				if(node.getNodeName().equals("testStart"))
					testStart = XMLnode.getDateNode(node);
				if(node.getNodeName().equals("testStop"))
					testStop = XMLnode.getDateNode(node);
				if(node.getNodeName().equals("unitGradingType"))
					unitGradingType = XMLnode.getIntNode(node);
				if(node.getNodeName().equals("unitPenalty"))
					unitPenalty = XMLnode.getDoubleNode(node);
				if(node.getNodeName().equals("unitsLeft"))
					unitsLeft = XMLnode.getIntNode(node);
			}
		}
	}
	
	// Appends one line per value to xml, indented by tabs. Nested objects, dates and groups are
	// written only when present. Each tag must match a name read by the XML constructor.
	public void toXML(Vector<String> xml,int tabs, XMLconfig conf){
		xml.add(XMLnode.tab(tabs)+"<"+XMLTAG+">\n");
		// The id is always written as 0, so an imported test starts without a database key.
		xml.add(XMLnode.XMLInt(tabs+1,"id",0));
		xml.add(XMLnode.XMLBoolean(tabs+1,"abzugBeiMehrfachantwort",abzugBeiMehrfachantwort));
		xml.add(XMLnode.XMLBoolean(tabs+1,"antwortMischen",antwortMischen));
		xml.add(XMLnode.XMLBoolean(tabs+1,"begrenzung",begrenzung));
		xml.add(XMLnode.XMLCData(tabs+1,"beschreibung",beschreibung));
		if(beurteilungsart!=null)beurteilungsart.toXML(xml,tabs+1,conf);
		xml.add(XMLnode.XMLInt(tabs+1,"dauer",dauer));
		xml.add(XMLnode.XMLBoolean(tabs+1,"fixReihenfolge",fixReihenfolge));
		xml.add(XMLnode.XMLBoolean(tabs+1,"fragenMischen",fragenMischen));
		xml.add(XMLnode.XMLDouble(tabs+1,"gewichtung",gewichtung));
		xml.add(XMLnode.XMLBoolean(tabs+1,"globalUnits",globalUnits));
		if(mode!=null)mode.toXML(xml,tabs+1,conf);
		xml.add(XMLnode.XMLInt(tabs+1,"punkte",punkte));
		xml.add(XMLnode.XMLInt(tabs+1,"showUnits",showUnits));
		xml.add(XMLnode.XMLBoolean(tabs+1,"start",start));
		xml.add(XMLnode.XMLBoolean(tabs+1,"stop",stop));
		if(testDatum!=null)xml.add(XMLnode.XMLDate(tabs+1,"testDatum",testDatum));
		for(TestGruppe tg:testGruppe)tg.toXML(xml,tabs+1,conf);
		xml.add(XMLnode.XMLInt(tabs+1,"testNr",testNr));
		if(testStart!=null)xml.add(XMLnode.XMLDate(tabs+1,"testStart",testStart));
		if(testStop!=null)xml.add(XMLnode.XMLDate(tabs+1,"testStop",testStop));
		xml.add(XMLnode.XMLInt(tabs+1,"unitGradingType",unitGradingType));
		xml.add(XMLnode.XMLDouble(tabs+1,"unitPenalty",unitPenalty));
		xml.add(XMLnode.XMLInt(tabs+1,"unitsLeft",unitsLeft));
		xml.add(XMLnode.tab(tabs)+"</"+XMLTAG+">\n");
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isDontLeave() {
		return dontLeave;
	}

	public void setDontLeave(boolean dontLeave) {
		this.dontLeave = dontLeave;
	}

	public FeedbackMode getFeedback() {
		return feedback;
	}

	public void setFeedback(FeedbackMode feedback) {
		this.feedback = feedback;
	}
}
