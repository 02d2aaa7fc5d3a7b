/*
 * Session-scoped JSF bean that runs online tests from start to finish. It starts and reopens
 * attempts for a test group, steps through the questions, stores and scores answers, and rescores
 * single attempts, single questions or whole tests, writing each attempt's percentage into the
 * linked grade records. It also exports results as CSV, collects uploaded files into ZIP archives
 * and builds statistics charts. Most actions read and replace the shared fields `a` (activity),
 * `testVersuch` (attempt), `detail` (question inside the attempt) and `q` (the loaded question),
 * so an activity and attempt must be set before questions are selected. Only after a question is
 * selected can answers be stored or rescored. Writes go through the UserTransaction as begin,
 * merge or persist, commit, with rollback in the catch. Most of them are skipped when `localMode`
 * is `fragesammlung`, so previews stay in memory.
 */
package letto;

import at.letto.globalinterfaces.LettoQuestion;
import at.letto.lettolicense.dto.BpSammlungLizenzInfo;
import at.letto.lettolicense.dto.licensecheck.PayTransferDTO;
import at.letto.lettoserver.licenseservice.impl.TestRegistrateUser;
import at.letto.math.VarHash;
import at.letto.math.html.HTMLParser;
import at.letto.math.html.HTMLmain;
import at.letto.tools.Cmd;
import at.letto.tools.ZipFileWriter;
import at.letto.tools.html.HTMLMODE;
import at.letto.tools.tex.Tex;
import at.letto.tools.tex.TexPrintMode;
import at.letto.tools.threads.CallAdapter;
import at.letto.tools.threads.TimerCall;

import daten.database.Activity;
import daten.database.Answer;
import daten.database.Beurteilung;
import daten.database.BeurteilungsConfig;
import daten.database.Beurteilungsart;
import daten.database.BeurteilungsartGlobal;
import daten.database.Dokument;
import daten.database.FileOnFileSystem;
import daten.database.KlassenBeurteilung;
import daten.database.LehrerKlasse;
import daten.database.MoodleFile;
import daten.database.Question;
import daten.database.QuestionType;
import daten.database.SchuelerKlasse;
import daten.database.Score;
import daten.database.SubQuestion;
import daten.database.Test;
import daten.database.TestAnswerSubQuestion;
import daten.database.TestAntwort;
import daten.database.TestDetail;
import daten.database.TestFrage;
import daten.database.TestGruppe;
import daten.database.TestVersuch;
import daten.database.User;
import daten.moodle.ClozePart;
import daten.tools.VectorTools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.enterprise.context.spi.CreationalContext;
import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.inject.spi.CDI;
import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.validator.ValidatorException;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceException;
import javax.persistence.Query;
import javax.servlet.http.HttpServletRequest;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import letto.beurteilung.BeurteilungsHandler;
import letto.beurteilung.SubBeurteilung;
import letto.components.Msg;
import letto.components.TreeLink;
import letto.config.application.ConfigApplication;
import letto.login.Login;
import letto.login.UserAgentProcessor;

import melnoRa.LettoWeb;
import melnoRa.dialoge.ConfigBean;
import melnoRa.dialoge.CopyTest;
import melnoRa.neu.TestTree;
import melnoRa.neu.TreeBean;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.primefaces.PrimeFaces;
import org.primefaces.component.api.DynamicColumn;
import org.primefaces.event.CellEditEvent;
import org.primefaces.event.DragDropEvent;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.TreeNode;
import org.primefaces.model.chart.BarChartModel;
import org.primefaces.model.chart.ChartSeries;
import org.primefaces.model.file.UploadedFile;

import plugins.PluginEvent;
import plugins.PluginHandlerInput;
import plugins.QuestionPlugin;
import plugins.QuestionPluginJSF;
import plugins.QuestionPluginLE;

/**
 * Registered under the EL name "test" and held per HTTP session, so every field below carries one
 * user's current test state from one request to the next.
 */
@Named("test")
@SessionScoped
public class TestHandler implements Serializable {

		
	private static final long serialVersionUID = -8053658989542925263L;

	/**
	 * Container-managed persistence context paired with a bean-managed transaction: each write in
	 * this class is wrapped in utx.begin()/commit() itself, and the catch blocks roll back by
	 * hand.
	 */
	@PersistenceContext private EntityManager em;
	@Resource private UserTransaction utx;
	
	@Inject private moodle main;
	
	@Inject private Login l;
	
	@Inject private ConfigApplication confAplication;
	
	@Inject UserAgentProcessor uaProc;
	
	@Inject private ConfigBean config;
	

	
	/**
	 * Currently selected activity; many methods dereference it without a null check, so loadTest,
	 * showErgebnisse, startTestByGroupID or a similar entry point must set it first.
	 */
	private Activity a;
	/**
	 * With `fragesammlung` most database writes and reloads are skipped and the in-memory objects
	 * are used as they are; `lokal` makes isCheckPossible answer true.
	 */
	private LocalMode localMode=LocalMode.normal;
	
	/**
	 * Attempts of the logged-in user for the current test, filled by loadTest and read by
	 * isNewTestAvailable; startTestGruppe appends each newly persisted attempt so the limit check
	 * sees it without a reload.
	 */
	private List<TestVersuch> versuche=null;
	/**
	 * Index of the question to show next; openTestVersuch sets it to the first unanswered question
	 * when the order is fixed.
	 */
	private int id;
	
	/**
	 * Attempt the user is working on; when it has an anonymous sub-attempt, this field holds the
	 * anonymous one after the start.
	 */
	private TestVersuch testVersuch;    
	
	private TestFrage testFrage;
	private List<BpSammlungLizenzInfo> lizenzInfo=null;
	private String payServer="";

	/**
	 * Values for showMode: TEST while answering, PREVIEW for question previews, RESULTS for result
	 * views; isFeedbackPossible branches on them.
	 */
	public static final int PREVIEW=1;
	public static final int RESULTS=2;
	public static final int TEST=0;
	private int showMode=TEST;
	private int testZeit=0;
	
	/**
	 * One attempt per student, built by initResultsInput for the manual result entry table;
	 * onErgEdit replaces edited rows with their saved copies at the same position.
	 */
	private List<TestVersuch> resultsEdit;
	/**
	 * Passed on by stopTest to rescoreAll, which then creates attempts for students who never
	 * started the test.
	 */
	private boolean scoreNotStartedTests=false;
	/**
	 * Password typed by the student; startTestGruppe compares it with the test password when one
	 * is set.
	 */
	private String passwortTest="";
	/**
	 * Selection for exportResults: "best", "first", "last" or "all"; any other value writes only
	 * the header lines and the names of students without attempts.
	 */
	private String exportMode="best";
	
	private DefaultTreeNode testRoot=null;
	private TreeNode selectedTestNode;
	private boolean copyDialog=false;
	
	/**
	 * True while rescoreTestVersuch runs, so views can show that scoring is in progress.
	 */
	private boolean scoreActive=false;
	private String textFeedback="";
	
	/**
	 * Remaining test time in seconds, computed by onPollRemainingTime and formatted by
	 * getRemainingTimeSec.
	 */
	private int rest=0;
	
	private BarChartModel prozentAuswertung;
	private BarChartModel notenAuswertung;
	
	/**
	 * Number of test groups as text from the form; onChangeTestGruppe parses it and adds or
	 * removes groups to match.
	 */
	private String gruppenzahl;
	private boolean showSchuelerBeispielNr;
	private boolean showFotoAnswer=false;
	private boolean showClipAnswer=false;
	/**
	 * Left term and right answer picked in a matching question by clickMatching; once both are set
	 * they are paired and both are cleared again.
	 */
	private Answer selBegriff=null;
	private Answer selAntwort=null;
	
	/**
	 * Current TestDetail (one question inside an attempt); selQuestion loads `q` to match it.
	 */
	private TestDetail detail;
	
	private Question q;
	private SubQuestion sq;
	
	private @Inject LoadDetail loadDetail;
	
	/**
	 * When false, selQuestionBereich and edit do nothing; closeResultsDialog clears it and
	 * editClozeDial sets it again.
	 */
	private boolean validation=true;
	
	private List<FileOnFileSystem> filesOnFilesystem=new ArrayList<FileOnFileSystem>();
	
	/**
	 * Last input that was turned into a TeX preview, so unchanged input isn't parsed again.
	 */
	private String oldInputText="";
	private String ergTexPrev="";

	/**
	 * Index of a question file chosen on the client through setFileNr; -1 means none, and
	 * downloadFile does nothing then.
	 */
	private int fileNr=-1;
	
    // Dialoge	
	int width = 1000;
    int height = 600;
	

	private boolean showQuestionResult=false;
	private String updateResultTable="";	
	
	/**
	 * Static, so the counter handed out by getCount is shared by all sessions and keeps growing
	 * for the life of the class.
	 */
	private static int count=0;

	/**
	 * Re-reads the activity by id; if the query fails the exception is swallowed and `a` keeps its
	 * previous value.
	 */
	public void reloadActivity(Activity a) {
		try {
			this.a = em.createNamedQuery("Activity.find",Activity.class).setParameter("id", a.getId()).getSingleResult();
		} catch (Exception e) {	}		
	}
	
	/**
	 * Switches to result display and drops the cached attempts so later views don't show a stale
	 * list.
	 */
	public void showErgebnisse(Activity a) {
		reloadActivity(a);
		showMode=RESULTS;
		localMode=LocalMode.normal;
		testVersuch=null;
		versuche=null;
		showQuestionResult=false;
	}
	
	/**
	 * Question-collection preview: no activity or attempt is held, and fragesammlung mode keeps
	 * later answers out of the database.
	 */
	public void initBeispielsammlung() {
		showMode=PREVIEW;
		localMode=LocalMode.fragesammlung;
		testVersuch=null;
		a=null;
		versuche=null;
	}

	/**
	 * Inf.Pername;verschlüsselter Verwendungscode
	 * @param licenceKey
	 */
	public void loadLizenzInfo(String licenceKey) {
		if ((licenceKey==null) || (licenceKey.isEmpty())) return;
		try {
			// Inf.Pername
			String name = licenceKey.split(";")[0];
			TestRegistrateUser ru = new TestRegistrateUser();
			this.lizenzInfo = ru.getInfoEncryptedBpSammlung(name);
		} catch (Exception e) { }
	}
	
	/**
	 * Requests a payment for the chosen collection, giving the login page under the current
	 * context path as return target; payServer then holds the link to the payment page and stays
	 * unchanged on failure.
	 */
	public void buyLicence(BpSammlungLizenzInfo bpSammlung) {
		try {
			ExternalContext ec = FacesContext.getCurrentInstance().getExternalContext();
			String base = ec.getRequestContextPath();
			String redirect=base+"/letto/login.jsf";
			TestRegistrateUser ru = new TestRegistrateUser();
			PayTransferDTO x = ru.buyEncryptedBpSammlung(l.getUser(), bpSammlung.getName(), bpSammlung.getTage(), redirect);
			payServer = x.getLinkPayServer();
		} catch (Exception e) { }
	}
	
	/**
	 * Builds the entry table first because initResultsInput needs `a`. Classes of a school year
	 * marked as always valid use fragesammlung mode, so onErgEdit then keeps edits in memory only.
	 */
	public void showResultsInput() {
		initResultsInput();
		if (a.getLehrerKlasse().getKlasse().getSchuljahr().isImmerGueltig())
			setLocalMode(LocalMode.fragesammlung); 
		else 
			setLocalMode(LocalMode.normal);
		loadTest(a.getId());
		main.setViewName("tests/testresultsInput", "test", "showResultsInput", null);
	}
	
	public void showResults() {
		main.showTestResults(a);
	}
	
	/**
	 * Writes one block per test group: a header such as
	 * "Name;Versuch;Punkte;Prozent;Note;Q1(2.0);Q2(3.0);", a name-only line for each student
	 * without attempts, then the chosen attempts.
	 */
	public void exportResults(Activity a) {
		if (!a.isActivityTest()) {
			Msg.err("Diese Aktivität ist kein Test!", "Daten konnten nicht exportiert werden");
			return;
		}
		
		String csv="";
		String header="Name;Versuch;Punkte;Prozent;Note;";
		for (TestGruppe g: a.getTest().getTestGruppe()) {
			String head=header;
			int i=1;
			for (TestFrage tf: g.getTestFragen()) {		
				// "Q"+i+++"(" reads as "Q"+(i++)+"(", so the first column is Q1 and i then moves
				// on.
				head+="Q"+i+++"("+tf.getPoints()+");";
			}
			csv+=head+"\n";
			// Keyed by user id per group, so at most one attempt per student is kept in the best,
			// first and last modes.
			LinkedHashMap<Integer, TestVersuch> versuche = new LinkedHashMap<Integer, TestVersuch>();
			for (SchuelerKlasse sk : a.getLehrerKlasse().getKlasse().getSchuelerKlasses()) {
				List<TestVersuch> schuelerVersuche = getTestVersuche(sk.getUser().getId());
				if (schuelerVersuche.size()==0) {
					csv+=sk.getUser().getFullName2()+"\n";
					continue;
				}

				for (TestVersuch v : schuelerVersuche) {
					int uId = v.getUser().getId();
					switch (exportMode) {
					case "best" :
						v.calcPoints();
						// With <= an attempt with equal points replaces the one already kept, so
						// on a tie the later attempt in the list wins.
						if (!versuche.containsKey(uId) || versuche.get(uId).getPunkteIst()<=v.getPunkteIst())
							versuche.put(uId, v);
						break;
					case "first":
						// Keeps the earliest start date; an attempt with the same date replaces
						// the kept one.
						if (!versuche.containsKey(uId) || !versuche.get(uId).getStartdatum().before(v.getStartdatum()))
							versuche.put(uId, v);
						break;
					case "last":
						if (!versuche.containsKey(uId) || !versuche.get(uId).getStartdatum().after(v.getStartdatum()))
							versuche.put(uId, v);
						break;
					case "all":
						csv+=getVersuchInLine(v,g);
						break;
					default:
						break;
					}					
				}				
			}
			// Kept attempts are appended after all students of the group; in "all" mode the map
			// stays empty because lines were written directly.
			for (TestVersuch v: versuche.values())
				csv+=getVersuchInLine(v,g);
			PrimeFaces.current().executeScript("PF('exportResultsToCsv').hide();");
		}		

		// The whole CSV is sent as one download encoded in ISO-8859-1.
		Tools.downloadString(csv, "export.csv", Tools.ExportTyp.txt, StandardCharsets.ISO_8859_1);
	}
	
	/**
	 * Attempts from another group give an empty line. Otherwise the line is name, start date,
	 * points as "7.5/10.0", percent as "75.0%", grade, then the last answer's points per question,
	 * or "---" when there is no answer or no points.
	 */
	private String getVersuchInLine(TestVersuch v, TestGruppe g) {
		String line="";
		if (v.getGruppe().equals(g)) {
			line = String.format("%s;%s;%.1f/%.1f;%.1f%%;%s;", v.getUser().getFullName(),v.getFormatedStartDatum(),v.getPunkteIst(),
				v.getPunkteSoll(), v.getProzTestVersuch(), v.getNoteTestVersuch());				
			for (TestDetail td: v.getTestDetails()) {
				if (td.getLastAnswer() != null && td.getLastAnswer().getPoints() != null) {
					line+=String.format("%.1f;", td.getLastAnswer().getPoints());					
				} else {
					line+="---;";
				}
			}
		}
		return line+"\n";
	}
	
	/**
	 * The edited attempt is taken from the table variable `v` and the edited question from the
	 * column index. The entered points are spread evenly over the sub-answers: 6 points over 3
	 * sub-answers give 2 each.
	 */
	public void onErgEdit(CellEditEvent event) {
		FacesContext context = FacesContext.getCurrentInstance();
		TestVersuch v = context.getApplication().evaluateExpressionGet(context, "#{v}", TestVersuch.class);
		
		DynamicColumn col = (DynamicColumn) event.getColumn();		
		TestDetail td = v.getTestDetails().get(col.getIndex());
		TestAntwort a = td.getLastAnswer();
		
		double mean=a.getPoints()/a.getAntwortenSubquestions().size();
		for (TestAnswerSubQuestion tas: a.getAntwortenSubquestions()) {
			tas.setIst(mean);
		}
		
		int pos = resultsEdit.indexOf(v);
		// Rows that aren't in the entry table are neither saved nor replaced.
		if (pos<0) return;

		try {
			// NICHT bei Fragensammlung speichern
			if (localMode != LocalMode.fragesammlung) {
				utx.begin();
					// Attempts made up by initResultsInput have id 0 and are persisted; stored
					// ones are merged.
					if (v.getId()==0) {
						em.persist(v);
					} else {
						v = em.merge(v);
					}
				utx.commit();
				// Marking runs in its own transaction after the merge is committed, on the managed
				// copy returned by merge.
				utx.begin();				
					v.markTestVersuch(em);
				utx.commit();

			}
			// The row is replaced by the saved copy so later edits work on the managed entity.
			resultsEdit.remove(pos);
			resultsEdit.add(pos,v);
		} catch (NotSupportedException | SystemException | SecurityException | IllegalStateException
				| RollbackException | HeuristicMixedException | HeuristicRollbackException e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err(e.getMessage(),e.getStackTrace().toString());
			e.printStackTrace();
		}
		
		// Re-marks all attempts of the test after each edit; it runs even when saving the row
		// failed.
		try {
			utx.begin();
			v.getTest().markTestVersuche(em, false);
			utx.commit();
		}  catch (Exception e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err(e.getMessage(),e.getStackTrace().toString());
			e.printStackTrace();
		}

	}

	/**
	 * Uses only the first test group. Each student with a user account gets their first existing
	 * attempt, or a new unsaved attempt dated now and already finished. Then adaptTo aligns its
	 * questions with the group.
	 */
	public void initResultsInput() {
		Test t = a.getTest();		
		TestGruppe g = t.getTestGruppe().get(0);
		List<SchuelerKlasse> sk = a.getLehrerKlasse().getKlasse().getSchuelerKlasses();
		resultsEdit=new ArrayList<TestVersuch>();
		for (SchuelerKlasse s: sk) {
			if (s.getUser()!=null) {
				List<TestVersuch> vers = getTestVersuche(s.getUser().getId());
				TestVersuch v;
				if (vers.size()==0) {
					v = new TestVersuch();
					v.setUser(s.getUser());
					v.setTest(a.getTest());
					v.setGruppe(g);
					v.setStartdatum(new Date());
					v.setFinished(true);					
				} else {					
					v = vers.get(0);
				}
				v.adaptTo(g);	
				for (TestDetail td: v.getTestDetails()) {
					// A TestAntwort is created for each question that has none yet, so the table
					// has a cell to edit.
					if (td.getLastAnswer()==null) 
						new TestAntwort(td);
				}
				resultsEdit.add(v);
			}
		}
	}	
	
	/**
	 * JSF validator: a date outside the class's school year is rejected with a ValidatorException
	 * that carries the message shown next to the field.
	 */
	public void validateTestDate(FacesContext context, UIComponent component, Object value) {		
		if (!a.getLehrerKlasse().getKlasse().isDateOK((Date) value)) {
			FacesMessage msg = new FacesMessage("Datum passt nicht zum Schuljahr");
			throw new ValidatorException(msg);			
		}
	}	
	
    @PostConstruct
    public void init() {
    }
     
    /**
     * Only admins and teachers get the test menu; for anyone else testRoot stays null.
     */
    public void initTestTree(User u, Test t) {
    	testRoot=null;
    	if (u.getIsAdmin() || u.getIsTeacher()) {
    		TreeLink testTree= new TreeLink("",null,null);
    		testTree.addChild(new TreeLink("Zum Test",t));
    		testTree.addChild(new TreeLink("Testeinstellungen",t));
    		testTree.addChild(new TreeLink("Fragen bearbeiten",t));    	
    		testTree.addChild(new TreeLink("Ergebnisse",t));
    		testTree.addChild(new TreeLink("Test Beenden",t));    		
    		testRoot = TreeLink.setRoot(testTree, true);
    	}	
    } 

    /**
     * A copy gets " Kopie" appended to its name. Either way the copy dialog is opened and the
     * CopyTest bean is reset and told whether it copies or moves.
     */
    public void copyActivity(Activity a, boolean copy) {
		if (copy) {
			Activity cp=a.clone();
			cp.setName(a.getName()+" Kopie");
			setA(cp);		
		} else {
			setA(a);
		}
		setCopyDialog(true);
		CopyTest ct = (CopyTest) moodle.findBean("copytest");
		ct.init();
		ct.setCopy(copy);
    }
     
	public void continueTest() {
		main.setViewNameNoStackBack("tests/testfrage");
	}
	
    /**
     * Loads the activity by id and the logged-in user's attempts for its test, then rebuilds the
     * teacher menu tree.
     */
    public Activity loadTest(long id) {
		a = Activity.find(id,em);
		versuche = em.createNamedQuery("TestVersuch.find",TestVersuch.class).
				setParameter("idUser",l.getUser().getId()).
				setParameter("idTest",a.getTest().getId()).
				getResultList();
    	initTestTree(l.getUser(),a.getTest());
    	return a;
    }
    
    public void clearTest() {
    	a=null;
    	clearTestVersuch();
    }
    
    public void clearTestVersuch() {
    	setTestVersuch(null);
    	setDetail(null);    	
    }
    

    
    /**
     * False when there is no test or mode, when the limit is reached (erlaubte 2 and 2 attempts),
     * or when an attempt is still unfinished. A limit of 0 means unlimited. Otherwise the test's
     * availability at the current time decides.
     */
    public boolean isNewTestAvailable() {
    	if (a==null) return false;
    	if (a.getTest()==null) return false;
    	boolean openTest=false;
    	if (a.getTest().getMode()==null) return false;
    	if (versuche != null) {
    		int vAnz = versuche.size();
    		int erl=a.getTest().getMode().getErlaubteVersuche();
    		if ( vAnz>0 && vAnz>=erl && erl>0 ) return false;
    		for (TestVersuch v: versuche) {
    			if (!v.isFinished()) openTest=true;
    		}
    	}
		if (openTest) return false;
    	return a.getTest().isAvailable(new Date());
    }    
    
	/**
	 * Clears the held attempt first, because startTestGruppe returns at once while one is held.
	 */
	public void startTest()  {
		setTestVersuch(null);
		TestGruppe g = a.getTest().getTestGruppe().get(0);
		startTestGruppe(g);
	}
	
	/**
	 * Loads the group by id and takes the activity from its test, so it can start a test without
	 * an earlier loadTest.
	 */
	public void startTestByGroupID(long id) {
		TestGruppe g = TestGruppe.find(id, em);
		a=g.getTest().getActivity();
		startTestGruppe(g);
	}
	
	/**
	 * Creates an attempt for the given user in the first group, without the password check or
	 * navigation of startTestGruppe. The target points start at 0 and the open time is minutes
	 * times 60, so 45 minutes give 2700 seconds.
	 */
	public void startTestUser(User u) {
		setTestVersuch(null);
		TestGruppe g = a.getTest().getTestGruppe().get(0);
		// Reloads the group from the database unless in fragesammlung mode, where only the
		// in-memory group exists.
		if (localMode != LocalMode.fragesammlung) g = TestGruppe.find(g.getId(), em);
		// Testzeit checken
		Date d = new Date();
		if (!g.getTest().isAvailable(d)) {
			main.setViewName("tests/testTimeErr", "test", "startTestByGroupID", g.getId());
			return;
		}
		try {
			setTestVersuch(new TestVersuch());
			testVersuch.setUser(u);
			testVersuch.setTest(a.getTest());
			testVersuch.setGruppe(g);
			testVersuch.setStartdatum(new Date());
			testVersuch.setOpenTestTime(a.getTest().getDauer()*60);
			testVersuch.adaptTo(g);
			testVersuch.setPunkteSoll(0d);
			testVersuch.defineReihenfolge(g.getTest().isFragenMischen());
			if (localMode != LocalMode.fragesammlung) {
				utx.begin();
				em.persist(testVersuch);
				utx.commit();
				// Reloads `a` after the commit.
				a = Activity.find(a.getId(),em);
			}			
		} catch (Exception e) {
			try { utx.rollback(); 
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err(e.getMessage(),e.getStackTrace().toString());
			e.printStackTrace();
		}
	}	
	
	/**
	 * Does nothing while an attempt is held. A non-empty test password has to match passwortTest.
	 * A test that isn't available now leads to the time error page with this group id.
	 */
	public void startTestGruppe(TestGruppe g)  {
		if (testVersuch != null) return;
		String pwd = g.getTest().getPassword();
		if (pwd != null && !pwd.isEmpty() && !pwd.equals(passwortTest)) {
			Msg.err("Passwort nicht korrekt eingegeben", "Wiederholen Sie bitte den Vorgang!");
			return;
		}
		if (localMode != LocalMode.fragesammlung) g = TestGruppe.find(g.getId(), em);
		// Testzeit checken
		Date d = new Date();
		Test t = g.getTest();
		if (!t.isAvailable(d)) {
			main.setViewName("tests/testTimeErr", "test", "startTestByGroupID", g.getId());
			return;
		}
		try { 
			setTestVersuch(new TestVersuch());
			testVersuch.setUser(l.getUser());
			testVersuch.setTest(a.getTest());
			testVersuch.setGruppe(g);
			testVersuch.setStartdatum(new Date());
			testVersuch.setOpenTestTime(a.getTest().getDauer()*60);
			// TestVersuch-Mode festlegen und Subversuche erzeugen
			if (t.getMode() != null && t.getMode().isAnonym()) {
				TestVersuch anonym = new TestVersuch();
				anonym.setUser(null);
				anonym.setTest(a.getTest());
				anonym.setGruppe(g);
				anonym.setStartdatum(new Date());
				anonym.setOpenTestTime(a.getTest().getDauer()*60);
				anonym.adaptTo(g);
				anonym.defineReihenfolge(g.getTest().isFragenMischen());
				testVersuch.setAnonym(anonym);
			} else {
				testVersuch.adaptTo(g);
				testVersuch.defineReihenfolge(g.getTest().isFragenMischen());
			}
			if (localMode != LocalMode.fragesammlung) { 
				utx.begin();
				em.persist(testVersuch);
				utx.commit();
				if (versuche!=null) versuche.add(testVersuch);
			}
			
			// From here on the anonymous attempt is worked on, so answers are stored on the
			// attempt without a user.
			if (testVersuch.getAnonym()!=null) testVersuch=testVersuch.getAnonym();
			
			// Opens the first question of the first block; selQuestionBereich also stores any
			// answer still pending on the previous detail.
			if (testVersuch.getTestDetails().size()>0) selQuestionBereich(0,0);
		} catch (NotSupportedException | SystemException | SecurityException | IllegalStateException | RollbackException | HeuristicMixedException | HeuristicRollbackException | PersistenceException  e) {
			try { utx.rollback(); 
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err(e.getMessage(),e.getStackTrace().toString());
			e.printStackTrace();
		}
		// Navigation to the question page happens even when saving failed and the catch block ran.
		main.setViewName("tests/testfrage", "form_questList", "test", "startTest", g);
	}
	
	/**
	 * Only marks the test stopped at the current time and saves it; attempts stay as they are,
	 * unlike stopTest.
	 */
	public void closeTest() {
		Date d = new Date();
		reloadActivity(a);
		Test t = a.getTest();		
		t.setStop(true);
		t.setTestStop(d);
		try {
			if (localMode != LocalMode.fragesammlung) {
				utx.begin();
				a = em.merge(a);
				utx.commit();
			}			
		} catch (SecurityException | IllegalStateException | RollbackException | HeuristicMixedException
				| HeuristicRollbackException | SystemException | NotSupportedException e) {
		  	try { 
		  		utx.rollback(); 
		  	} catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err(e.getMessage(),e.getStackTrace().toString());
			e.printStackTrace();
			return;
		}
		FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_INFO,  "Test wurde erfolgreich geschlossen!", "");
		FacesContext.getCurrentInstance().addMessage(null, message);
	}
	
	/**
	 * Stops the test, sets every attempt of the test to finished with a native update, and
	 * rescores all attempts, optionally creating ones for students who never started.
	 */
	public void stopTest() {
		Date d = new Date();
		Test t = a.getTest();		
		t.setStop(true);
		t.setTestStop(d);
		try {
			if (localMode != LocalMode.fragesammlung) {
				utx.begin();
				a = em.merge(a);
				String sql = "update testVersuch set finished=1 where idTest = "+t.getId();
				// The native update bypasses the loaded entities; rescoreAll then reloads the test
				// from the database and works on fresh attempts.
				em.createNativeQuery(sql).executeUpdate();
				utx.commit();
				rescoreAll(true,scoreNotStartedTests);			
			}			
		} catch (Exception e) {
		  	try { 
		  		utx.rollback(); 
		  	} catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err(e.getMessage(),e.getStackTrace().toString());
			e.printStackTrace();
		}
	}
	
	public void openTestVersuchByID(int id) throws Exception {
		this.testVersuch = TestVersuch.find(id,em);
		this.a=this.testVersuch.getTest().getActivity();
		openTestVersuch(this.testVersuch);
	}
	
	/**
	 * Reloads the attempt unless in fragesammlung mode. Unfinished attempts are checked against
	 * the test time, swapped for their anonymous attempt if there is one, and re-adapted and
	 * reordered. When the order is fixed, the attempt resumes after the last answered question.
	 */
	public void openTestVersuch(TestVersuch v) {
		if (localMode != LocalMode.fragesammlung) {
			v = TestVersuch.find(v.getId(), em);
		}
		showMode=TEST;
		if (v.isFinished()==false) {//offener Versuch
			Test t = v.getTest();
			if (localMode != LocalMode.fragesammlung) {
				t = Test.find(v.getTest().getId(), em);
			}
			
			// Testzeit checken
			Date datum = new Date();
			if (!t.isAvailable(datum)) {
				main.setViewName("tests/testTimeErr", "test", "openTestVersuchByID",v.getId() );
				return;
			}	
			if (v.getAnonym()!=null) v=v.getAnonym();
			
			v.adaptTo(v.getGruppe());
			v.defineReihenfolge(v.getTest().isFragenMischen());
			
			if (localMode != LocalMode.fragesammlung) {
				try {					
					// NICHT bei Fragensammlung speichern
					if (t.isDontLeave() && !v.isFocusLostCleared()) {
						v.setFinished(true);
						v.setFocusLost(true);
					} 					
					utx.begin();
					v = em.merge(v);
					utx.commit();
				} catch (Exception e) {
					try {
						utx.rollback();
					} catch (IllegalStateException | SecurityException | SystemException e1) {
					}
					Msg.err(e.getMessage(), e.getStackTrace().toString());
					e.printStackTrace();
				}
			}
		}
		// An attempt closed by focus loss returns to the test overview; finished anonymous
		// attempts show the anonymous result page.
		if (v.isFinished() && v.isFocusLost()) {
			loadTest(v.getTest().getActivity().getId());
			return;			
		}
		if (v.isFinished() && v.getTest().getMode().isAnonym()) {
			main.setViewName("tests/testresultAnonym", "test", "openTestVersuch", v);
			return;			
		}
		v.setStart(new Date());
		setTestVersuch(v);
		if (v.getTestDetails().size()>0) {
			id=0;
			selQuestionBereich(0, 0);
		}
		// Vorhandene Fragen dieses TestVersuchs anzeigen bzw. zu beantworten
		if (v.getTest().isFixReihenfolge()) {
			// Counts the answered questions at the start of the sorted list. With 5 questions and
			// the first 3 answered, i is 3: question index 2 is opened and id points to index 3.
			int i=0;
			// jede Frage durch gehen und solang "beantworten", bis eine keine Antwort enthält
			for (TestDetail td: v.getTestDetailsSorted()) {
				if (td.getLastAnswer() == null ) break;
				i++;
			}
			
			// All questions answered leads straight to the finish page.
			if ( i >= v.getTestDetails().size()) {
				main.setViewName("tests/testFinish", "test", "closeTestMsg", null);
				return;
			}
			
			// die nächste noch nicht gelöste Frage anzeigen	
			int i1;
			if (i > 0) {
				i1 = i;  // nächste noch nicht gelöste Frage
				i--; // letzte gelöste Frage
			} else {
				i1 = 0;
			}
			id = i1;
			selQuestionBereich(i, 0);
		}
		testVersuch.setStart(new Date());        
		main.setViewName("tests/testfrage", "form_questList", "test", "openTestVersuch",v);
	}	
	
	/**
	 * Saves the attempt in its current state before leaving the test view.
	 */
	public void cancelTest() {
		try {
			if (localMode != LocalMode.fragesammlung) {
				utx.begin();
				testVersuch = em.merge(testVersuch);
				utx.commit();
			}
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err(e.getMessage(),e.getStackTrace().toString());
		}
		main.navigateForce();
	}
	
	/**
	 * Stores the answer unscored, then finds the next question: the next one in the same block,
	 * else the first of the following block. With blocks [A,B] and [C], B leads to C, while C or
	 * an empty following block leads to the finish page.
	 */
	public void storeAnswerWeb() {
		if (!checkTestOpen()) return;
		storeAnswerDetail(TestDetail.AnswerMode.nichtBeurteilen);
		TestDetail nextQ=null;
		Iterator<List<TestDetail>> iter = testVersuch.getTestDetailsSortedBereiche().values().iterator();
		while (iter.hasNext()) {
			List<TestDetail> b=iter.next();
			if (b.contains(detail)) {
				int j=b.indexOf(detail)+1;
				if (j<b.size()) {
					nextQ=b.get(j);
				} else {
					if (iter.hasNext()) {
						b=iter.next();
						if (!b.isEmpty()) {
							nextQ=b.get(0);
						}						
					}		
				}
				break;
			}
		}
		
		if (nextQ==null) {
			main.setViewName("tests/testFinish", "test", "closeTestMsg", null);
			return;
		}
		
		selQuestion(nextQ,true);
	}
		
	/**
	 * Compares the cached finished flag with the database; if the attempt was closed meanwhile,
	 * for example by the timer or by leaving the window, the result page is shown and the caller
	 * must not store the answer.
	 */
	private boolean checkTestOpen() {
		if (testVersuch==null) return false;
		boolean isfinished=testVersuch.isFinished();
		if (localMode != LocalMode.fragesammlung) {
			TestVersuch v = TestVersuch.find(testVersuch.getId(), em);
			// versuch bereits geschlossen -> letzte antwort wurde nicht gespeichert
			if (v.isFinished() && !isfinished) {
				main.setViewName("tests/testresult", "test", "checkTestOpen", null);	
				return false;
			}
		}
		return true;
	}
	
	public void changeMatchingView() {
		uaProc.setMobile(!uaProc.isMatchMobile());
	}
	
	/**
	 * Picks another dataset selector from 0 to 39: an increment of 0 picks at random, others move
	 * with wrap-around, so 2 with -5 gives -3, then 37. The question is reloaded for that dataset
	 * and earlier answers are reset.
	 */
	public void mischenWerte(int inc) {
		int sel = detail.getSelektor();
		if (inc==0) sel=VectorTools.random(0, 40);
		else {
			sel+=inc;
			if (sel < 0) sel+=40;
		}
		sel = sel%40;
		detail.setSelektor(sel);
		Question q = detail.getFrage().getQuestion();
		q.loadDataset(sel,"");		
		String dataset = q.getTestDataset();
		detail.setDataset(dataset,true);
		selQuestion(detail, true);
		detail.resetAnswers();	
	}
	
	/**
	 * Renders the main area and question list again. The attempt is reloaded, but its in-memory
	 * start time is carried over. A finished attempt of an available test in test mode shows the
	 * forbidden page. The current answer is stored before switching.
	 */
	public void selQuestionBereich(Integer id, Integer berNr) {
		if (q!=null && getDetail()!=null && !isValidation()) return;
		
		Collection<String> x = FacesContext.getCurrentInstance().getPartialViewContext().getRenderIds();
		x.add("main");
		x.add("form_questList");
		Date start = testVersuch.getStart();
		
		TestVersuch v = (localMode != LocalMode.fragesammlung) 
				? TestVersuch.find(testVersuch.getId(), em)
				: testVersuch; 
		v.setStart(start); 

		a = v.getTest().getActivity();
		testVersuch = v;
		testVersuch.clearTestDetailsSorted();
		
		Test t = v.getTest();
		if (v.isFinished() && t.isAvailable(new Date()) && t.isTestMode()) {
			main.setViewName("tests/resultsForbidden", "form_questList", "test", "selQuestion",id,berNr);
			return;
		}		
		showMode=TEST;		
		// alte Frage speichern
		if (getDetail()!=null) {
			storeAnswer();			
		}

		TestDetail td = null;
		// A negative block number indexes the flat sorted list; otherwise id is the position
		// inside block berNr, counted in map order.
		if (berNr<0) 
			td = testVersuch.getTestDetailsSorted().get(id);
		else  {
			List<List<TestDetail>> tdList = new ArrayList<>(testVersuch.getTestDetailsSortedBereiche().values());
			td = tdList.get(berNr).get(id);
		}
		selQuestion(td,true);
		main.setViewName("tests/testfrage", "form_questList", "test", "selQuestion",id);
	}
	
	/**
	 * With a question open, the answer is stored first; the finish page is shown while the attempt
	 * is open, the closed page otherwise.
	 */
	public void closeTestMsg() {
		if (getDetail()!=null) {
			if (!isValidation()) return;
			storeAnswer();
		}		
		
		Collection<String> x = FacesContext.getCurrentInstance().getPartialViewContext().getRenderIds();
		x.add("main");
		x.add("form_questList");
		
		if (localMode != LocalMode.fragesammlung) {
		} 

		if (testVersuch.isFinished()) {
			main.setViewName("tests/testClosed", "test", "closeTestMsg", null);
		} else {			
			main.setViewName("tests/testFinish", "test", "closeTestMsg", null);	
		}	
	}

	/**
	 * Rescores and closes the attempt. For an anonymous attempt the user's parent attempt is
	 * detached from it, marked finished with 100 of 100 points, kept out of the catalog and saved,
	 * and the anonymous result page is shown.
	 */
	public void closeTestVersuch() {
		TestVersuch parentAnonym = testVersuch.getParentAnonym();
		testVersuch.setParentAnonym(null);
		testVersuch = rescoreTestVersuch(testVersuch,true,true);
		clearQuestion();
		if (parentAnonym != null) {
			TestVersuch v = parentAnonym;
			v.setAnonym(null);
			v.setPunkteIst(100d);
			v.setPunkteSoll(100d);
			v.setFinished(true);
			v.setUsedForKatalog(false);
			try {
				utx.begin();
					v = em.merge(v);
				utx.commit();				 
			} catch (Exception e1) {
				try { utx.rollback(); } catch (Exception e2) {}
			}			
			testVersuch = v;
			main.setViewName("tests/testresultAnonym", "test", "closeTestVersuch", null);
			return;
		}
		main.setViewName("tests/testresult", "test", "closeTestVersuch", null);		
	}
	
	/**
	 * Sets focusLostCleared so that openTestVersuch does not close the attempt again for the
	 * earlier focus loss.
	 */
	public void reOpenTestVersuch(TestVersuch v) {		
		try {
			if (localMode != LocalMode.fragesammlung) {
				v = TestVersuch.find(v.getId(), em);
				v.setFinished(false);
				v.setFocusLostCleared(true);
				v.setFocusLost(false);
				utx.begin();
					v = em.merge(v);
				utx.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
			try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err(e.getMessage(),e.getStackTrace().toString());
			e.printStackTrace();			
		}		
		a = v.getTest().getActivity();
		PrimeFaces.current().ajax().update("ergTable");
	}
	
	public void showTestResult() {
		clearQuestion();
		main.setViewName("tests/testresult", "test", "showTestResult", null);
	}
		
	/**
	 * Percentage of points turned into a grade text: 15 of 20 points gives 75.0 for the test's
	 * grading. Missing points give an empty string, and a grading failure gives a notice.
	 */
	public String getResult() {
		if (testVersuch==null) return "";
		if (a==null) return "";
		if (a.getTest()==null) return "";
    	String erg="";
    	if (testVersuch.getPunkteIst()!=null && testVersuch.getPunkteSoll() !=null) {
    		double proz = testVersuch.getPunkteIst()/testVersuch.getPunkteSoll()*100.0;
    		try {
    			erg = a.getTest().getNote(proz);
    		} catch (Exception e1) {
    			erg = "Keine Beurteilungen für diesen Test definiert!";
    		}
    		return erg;
    		
    	}
    	return "";			
	}
	
	
	public boolean isAnswerPossible() {  // Fragen anzeigen oder das Ergebnis	
    	if (testVersuch == null) return false;  // kein TestVersuch eingestellt
    	if (testVersuch.isFinished()) return false;   // versuch ist abgeschlossen
    	if (getDetail() == null) return false;
   		// A limit of 0 allows unlimited answers; with a limit of 2, one scored answer still allows
   		// another and two do not.
   		int erlaubteVersuche = testVersuch.getTest().getErlaubteVersuche();		
   		if (erlaubteVersuche == 0) return true;
    	int anz = getDetail().getTestAntworten().size();
    	if (anz == 0) return true; // noch keine Antwort eingegeben also anzeigen
    	// Frage wurde schon beantwortet    	 
   		TestAntwort a = getLastAnswer();   // letzte Antwort besorgen
   		if (a.getBewertung() == null) return true;   // bisher nicht korrigiert , also anzeigen (Lehrerkorrektur)
   		if (a.getBewertung() == Score.NotScored) return true;  // noch nicht beurteilt
   		if (anz < erlaubteVersuche) return true;	// ersetzbare Antwort -> anzeigen
   		return false;    // keine Versuche mehr übrig -> dann ist das Ergebnis anzuzeigen
	}

	
	/**
	 * Builds "<activity>-<first question>.zip" in the configured submission folder. Each attempt
	 * contributes the files of its first question that is in the given list. Files that can't be
	 * added are skipped silently.
	 */
	public void loadAsZip(List<TestFrage> gruppe) {
		if (gruppe==null || gruppe.size()==0) {
			Msg.err("Keine Testfragen übergeben!", "Dateien konnten nicht exportiert werden!");
			return;
		}
		
        String zipziel=Conf.Get("pathProjektAbgaben")+"";
        zipziel+=a.getName()+"-"+gruppe.get(0).getQuestion().getName()+".zip";	
        try {
        	ZipFileWriter zf = new ZipFileWriter(zipziel);
			for (TestVersuch v: a.getTest().getTestVersuche()) {
				for (TestDetail td: v.getTestDetails()) {
					if (gruppe.contains(td.getFrage())) {
						List<FileOnFileSystem> files = td.getFilesForQuestion(); 
						for (FileOnFileSystem f: files) {
							try {
								Path p = Paths.get(f.getPath());
								zf.addFile(p.toFile());
							} catch (Exception e) { }						
						}	
						break;	
					}
				}
			}
			zf.close();
			Tools.downloadZIP(zipziel);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}	

	
	/**
	 * Same archive as loadAsZip, but the questions come from the grouping of the given test
	 * question.
	 */
	public void loadFilesAsZip(TestFrage tf) {
        String zipziel=Conf.Get("pathProjektAbgaben")+"";
        zipziel+=tf.getTestGruppe().getTest().getActivity().getName()+"-"+tf.getQuestion().getName()+".zip";	
        try {
        	ZipFileWriter zf = new ZipFileWriter(zipziel);
			List<TestFrage> testfragen = tf.getGruppierung();
			for (TestVersuch v: tf.getTestGruppe().getTest().getTestVersuche()) {
				for (TestDetail td: v.getTestDetails()) {
					if (testfragen.contains(td.getFrage())) {
						List<FileOnFileSystem> files = td.getFilesForQuestion(); 
						for (FileOnFileSystem f: files) {
							try {								
								Path p = Paths.get(f.getPath());
								zf.addFile(p.toFile());
							} catch (Exception e) { }						
						}	
						break;	
					}
				}
			}
			zf.close();
			Tools.downloadZIP(zipziel);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Saves the teacher's feedback on the current question and reloads the results page.
	 */
	public void sendFeedback() {
		try {
			if (localMode != LocalMode.fragesammlung) {
				utx.begin();
					em.merge(getDetail());
				utx.commit();
			}
			
			main.showTestResults(a);
			Login.reloadPage();			
		} catch (NotSupportedException | SystemException | SecurityException | IllegalStateException
				| RollbackException | HeuristicMixedException | HeuristicRollbackException | PersistenceException e) {
			try { utx.rollback(); 
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err(e.getMessage(),e.getStackTrace().toString());
			e.printStackTrace();
		}		
	}
	
	/**
	 * Saves a pending manual score, then moves i places through the attempts of the same group,
	 * class and test sorted by surname, skipping attempts without questions. Leaving the list
	 * stays on the current attempt; the question with the same index is opened.
	 */
	public void rescoreNextUser(int i) {
		TestDetail td = getDetail();
		if (td == null) return;
		TestVersuch v = td.getTestVersuch();
		int qNr=v.getTestDetails().indexOf(td);
		if (td.isChanged()) rescoreBpManuell();
		String sql="select v from TestVersuch v join v.gruppe g join v.user u join u.schuelerKlasses sk join sk.klasse k"
				+ " where g = :gruppe and k = :klasse and v.test = :test order by u.nachname, u.vorname ";
		List<TestVersuch> versuche = em.createQuery(sql, TestVersuch.class).
				setParameter("gruppe", v.getGruppe()).
				setParameter("klasse", v.getTest().getActivity().getLehrerKlasse().getKlasse()).
				setParameter("test", v.getTest()).
				getResultList();
		int pos=0;
		for (TestVersuch tv: versuche) {
			if (v.equals(tv)) break;
			pos++;
		}
		TestVersuch tvNew = null;
		do {
			pos+=i;
			if (pos < 0 || pos >= versuche.size()) {
				tvNew = v;
				break;
			}						
			tvNew = versuche.get(pos);
		} while (tvNew.getTestDetails().size()==0);
		
		if (tvNew != null && tvNew.getTestDetails().size() > qNr) setDetailFeedback(tvNew.getTestDetails().get(qNr));
	}
	
	
	
	/**
	 * Moves to another question of the same attempt: stepping before the first goes to the last,
	 * stepping past the last goes to the first.
	 */
	public void rescoreNextBp(int i) {
		TestDetail td = getDetail();
		if (td == null) return;
		TestVersuch v = td.getTestVersuch();
		int pos=v.getTestDetails().indexOf(td);
		if (td.isChanged()) rescoreBpManuell();
		pos+=i;
		if (pos < 0) pos=v.getTestDetails().size()-1;
		if (pos >= v.getTestDetails().size()) pos=0;
		if (v.getTestDetails().size()>0) setDetailFeedback(v.getTestDetails().get(pos));						
	}
	
	public void rescoreManuell() {
		try {
			rescoreBpManuell();
		} catch (Exception e) {
			main.setViewName("error", "", "", null);
		}
		
	}
	
	

	/**
	 * Reloads the question with the detail's dataset selector and dataset, attaches the stored
	 * answers, and lets the detail save and score a new answer.
	 */
	public TestAntwort saveAnswer(TestDetail td, TestDetail.AnswerMode mode, boolean clearLehrerBeurteilung) {
		Question q = td.getFrage().getQuestion();
		q.loadQuestion(td.getSelektor(), td.getDataset(), l.getLicence(),l.getUser());		
		td.getFrageMitAntworten(q);
		return td.saveAnswer(mode, q, clearLehrerBeurteilung);
	}
	
	
	/**
	 * Re-scores the last answer automatically, dropping teacher scores, then recomputes the
	 * attempt totals.
	 */
	public void rescoreAutomatic() {
		TestAntwort a = detail.getLastAnswer();
		if (a == null ) return;
		a = saveAnswer(detail, TestDetail.AnswerMode.reScore, true);
		try {
			if (localMode != LocalMode.fragesammlung) {
				utx.begin();
					a = em.merge(a);
				utx.commit();
				rescoreTestVersuch(a.getTestDetail().getTestVersuch(), false, false);				
			} 
			detail=a.getTestDetail();
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err("Fehler beim Speichern der Antwort: "+a.toString(),e.getMessage());			
		}		
	}
	
	/**
	 * Runs only when the detail was changed. The teacher's points set the rating: with 10 maximum,
	 * 9.95 points are within 1% and count as OK, 5 points as partly OK, 0 as wrong. A unit error
	 * that is partly OK keeps the unit-error rating.
	 */
	private void rescoreBpManuell() {
		TestDetail td = getDetail();
		if (td == null) return;
		if (!td.isChanged()) return;
		TestAntwort a = td.getLastAnswer();		
		if (a==null) a = storeAnswerDetail(TestDetail.AnswerMode.beurteilen); 
		td = a.getTestDetail();
		a.setManellScored(true);			
		double punkteSoll = getDetail().getFrage().getPoints();
		double punkteIst=a.getPoints();
		Score bewertung = Score.FALSCH_Lehrer;
		if (punkteSoll - punkteIst < 0.01*punkteSoll) bewertung=Score.OK_Lehrer;
		else {				
			if (punkteIst > 0) bewertung = Score.TEILWEISE_OK_Lehrer; 
		}
		if ( a.getBewertung()==Score.EINHEITENFEHLER && bewertung==Score.TEILWEISE_OK_Lehrer) bewertung=Score.EINHEITENFEHLER_Lehrer;
		a.setBewertung(bewertung);
		a.setUserReScore(l.getUser().getId());
		try {				
			if (localMode != LocalMode.fragesammlung) {
				utx.begin();
					a = em.merge(a);
					td = em.merge(td);
				utx.commit();
			}				
			setDetail(td);
			// rescoreTestVersuch ends in resetActivity, which clears `q`, so the question is saved
			// and put back.
			Question qx = q;
			rescoreTestVersuch(a.getTestDetail().getTestVersuch(), false, false);
			q=qx;
		} catch (Exception e1) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e) {}
			Msg.err(e1.getMessage(),e1.getStackTrace().toString());
			e1.printStackTrace();
		}						

	}

	
	
	public void rescoreAll() {
		rescoreAll(false,false,false);
	}

	public void rescoreAll(boolean closeVersuch) {		
		rescoreAll(closeVersuch, false);		
	}
	
	public void rescoreAll(boolean closeVersuch, boolean scoreNotStartedTests) {		
		rescoreAll(closeVersuch, scoreNotStartedTests, true);		
	}
	
	/**
	 * Optionally gives each student without an attempt a new one in the first group. The test is
	 * then reloaded and each attempt rescored, and the page is redirected to its own URI so it
	 * shows the new totals.
	 */
	public void rescoreAll(boolean closeVersuch, boolean scoreNotStartedTests, boolean rescoreNotScored) {	
		Test test = a.getTest(); 
		if (scoreNotStartedTests) {
			for (SchuelerKlasse sk: a.getLehrerKlasse().getKlasse().getSchuelerKlasses()) {
				boolean found=false;
				for (TestVersuch v: test.getTestVersuche()) {
					if (v.getUser().equals(sk.getUser())) { found=true; break;}
				}
				if (!found) 
					newTestVersuch(sk,test.getTestGruppe().get(0));				
			}
		}
		if (localMode != LocalMode.fragesammlung) {
			test = Test.find(a.getTest().getId(), em);
		} 
		for (TestVersuch v: test.getTestVersuche()) {
			rescoreTestVersuch(v, closeVersuch, true, rescoreNotScored);
		}
		
		// seite anzeigen
		try {
			main.showTestResults(a);
			ExternalContext ec = FacesContext.getCurrentInstance().getExternalContext();
			ec.redirect(((HttpServletRequest) ec.getRequest()).getRequestURI());
		} catch (Exception e ) {
		  	try { utx.rollback(); } 
		  	catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err(e.getMessage(),e.getStackTrace().toString());
			e.printStackTrace();
		}
		
	}	
	
	public void rescoreQuestion(TestFrage tf) {
		rescoreQuestion(tf,false);
	}
	
	public void rescoreQuestion(TestFrage tf, boolean clearLehrerBeurteilung) {
		rescoreQuestion(tf,clearLehrerBeurteilung,false);
	}

	/**
	 * For each attempt, only the first detail of the question's group is rescored, and only when
	 * it has an answer with points. When points changed and teacher scores are kept, all values
	 * are scaled: sub-answer maximum 4 and new points 6 give factor 1.5, so 2 points become 3.
	 */
	public void rescoreQuestion(TestFrage tf, boolean clearLehrerBeurteilung, boolean pointsChanged) {
		if (tf.getQuestion().getSubQuestions().size()==0) {
			Msg.warn("Diese Frage hat keine Teilfragen definiert.", "Korrigieren Sie bitte die Frage!");
			return;
		}
		List<TestFrage> testfragen = tf.getGruppierung();
		for (TestVersuch v: tf.getTestGruppe().getTest().getTestVersuche()) {
			TestVersuch vNeu = null;
			for (TestDetail td: v.getTestDetails()) {
				if (!testfragen.contains(td.getFrage())) continue;
				TestAntwort a = td.getLastAnswer();
				if (a==null) break;
				if (a.getPoints()==null) break;
				a = saveAnswer(td, TestDetail.AnswerMode.reScore, clearLehrerBeurteilung);
				
				if (pointsChanged && ! clearLehrerBeurteilung) {
					double sum=0d;
					for (TestAnswerSubQuestion ans: a.getAntwortenSubquestions()) sum+= ans.getSoll();
					double korr = td.getFrage().getPoints()/sum;
					for (TestAnswerSubQuestion ans: a.getAntwortenSubquestions()) {
						ans.setIst(ans.getIst()*korr);
						ans.setSoll(ans.getSoll()*korr);
					}
					a.setPoints(a.getPoints()*korr);
				}

				if (a!= null) {
					try {
						// An answer that couldn't be scored before is scored again with teacher
						// scores cleared.
						if (a.getBewertung()==Score.NotScored) {
							// Wenn die Antwort technisch nicht bewertbar war -> nochmal neu nach holen!
							a = saveAnswer(td, TestDetail.AnswerMode.reScore, true);
						}
						if (localMode != LocalMode.fragesammlung) {
							utx.begin();
								a=em.merge(a);
							utx.commit();							
						}
						vNeu = a.getTestDetail().getTestVersuch();
					} catch (Exception e) {
						try { utx.rollback(); } 
						catch (IllegalStateException | SecurityException | SystemException e1) {}
						Msg.err(e.getMessage(),e.getStackTrace().toString());
						e.printStackTrace();
						Msg.err("Fehler beim Speichern der Antwort: "+a.toString(),e.getMessage());			
					}
				}
				break;
			}
			// Totals are recomputed only for finished attempts.
			if (vNeu!=null && vNeu.isFinished()) rescoreTestVersuch(vNeu,true,false,false); 
		}
		resetActivity(a);
		Msg.info("Neubewertung erfolgreich abgeschlossen: ", "");
	}
	
	/**
	 * Attempts locked by blockTestVersuch (finished, negative target points) are left alone.
	 * Points above a question's maximum are capped: maximum 5 and 7 scored count as 5 and the
	 * answer is set to 5. A failing question gives the error text but the loop goes on.
	 */
	public String rescore(TestVersuch v, boolean closeVersuch, boolean rescoreTestFragen, boolean rescoreNotScored) {
		if (v.isFinished() && v.getPunkteSoll()!=null && v.getPunkteSoll() < 0) return "";  // Sperrversuch
		double punkteIst=0d;
		double punkteMax=0d;
		String fehler="";
		for (TestDetail td: v.getTestDetails()) {
			if (rescoreNotScored==false && (td.getLastAnswer()==null || td.getLastAnswer().getBewertung().equals(Score.NotScored))) {
				continue;
			}
			try {
				TestAntwort a = rescoreTestFragen ? saveAnswer(td, TestDetail.AnswerMode.reScore, false) : td.getLastAnswer();
				double soll = td.getPoints();
				double ist = (a != null) ? a.getPoints() : 0d;
				// wenn ist>soll --> nimm soll!
				punkteMax+= soll;
				if (ist > soll) a.setPoints(soll);
				punkteIst+= (ist <= soll) ? ist : soll;
			} catch (Exception e) { 
				fehler="Fehler beim Beurteilen von Frage(n)";
			}
		}
		v.setPunkteIst(punkteIst);
		// With no question counted the maximum falls back to the group's total points.
		if (punkteMax > 0d) 
			v.setPunkteSoll(punkteMax);
		else
			v.setPunkteSoll(v.getGruppe().calcTestSum());
		if (closeVersuch) v.setFinished(true);
		return fehler;
	}
	
	/**
	 * Reloads the activity and drops the attempt, question and matching selections.
	 */
	private void resetActivity(Activity a) {
		if (localMode != LocalMode.fragesammlung)
			this.a = Activity.find(a.getId(),em);
		testVersuch=null;
		q=null;
		selAntwort=null;
		selBegriff=null;
		testFrage=null;
		testVersuch=null;
	}
	
	/**
	 * Both ends are included: min 0 and max 2 give 0, 1 or 2.
	 */
	private int getRandom(int min, int max) {
		return min + (int)(Math.random() * ((max - min) + 1));
	}
	
	
	/**
	 * A finished attempt with -1 points locks the test for the user; rescore skips such attempts.
	 */
	public TestVersuch blockTestVersuch(User u, Test t) {
		TestVersuch v = anlegenTestVersuch(u,t);
		v.setPunkteSoll(-1.0);
		v.setPunkteIst(-1.0);
		v.setFinished(true);
		try {
			if (localMode != LocalMode.fragesammlung) {
				utx.begin();
					v = em.merge(v);
				utx.commit();
				a = v.getTest().getActivity();
			} 

			return v;
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err(e.getMessage(),e.getStackTrace().toString());
			e.printStackTrace();
		}
		return null;			
	}

	/**
	 * Picks a random group of the test, builds an attempt with its question order and persists it;
	 * null on failure.
	 */
	public TestVersuch anlegenTestVersuch(User u, Test t) {
		int gruppenNr = getRandom(0,t.getTestGruppe().size()-1); 
		TestGruppe g = t.getTestGruppe().get(gruppenNr);
		if (localMode != LocalMode.fragesammlung) {
			g = TestGruppe.find(g.getId(), em);
		}	
		TestVersuch v = new TestVersuch();
		v.setUser(u);
		v.setTest(t);
		v.setGruppe(g);
		v.setStartdatum(new Date());
		v.setOpenTestTime(a.getTest().getDauer()*60);
		try {
			v.adaptTo(g);
			v.defineReihenfolge(g.getTest().isFragenMischen());
			if (localMode != LocalMode.fragesammlung) {
				utx.begin();
					em.persist(v);
				utx.commit();
			}
			return v;
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err(e.getMessage(),e.getStackTrace().toString());
			e.printStackTrace();
		}
		return null;
	}
	
	public void rescoreTestVersuch(TestVersuch v) {
		rescoreTestVersuch(v,v.isFinished(),true);
	}
	
	/**
	 * Creates and saves an attempt in the given group for the student of the class entry; the
	 * activity is taken from the attempt's test afterwards.
	 */
	public TestVersuch newTestVersuch(SchuelerKlasse sk, TestGruppe g) {
		TestVersuch v = new TestVersuch();
		v.setStartdatum(new Date());
		v.clearTestDetailsSorted();
		v.getTestDetailsSorted();
		v.setUser(sk.getUser());
		v.setTest(g.getTest());
		v.setGruppe(g);
		v.adaptTo(g);
		v.setOpenTestTime(g.getTest().getDauer()*60);
		v.defineReihenfolge(v.getTest().isFragenMischen());
		try {
			if (localMode != LocalMode.fragesammlung) {
				utx.begin();
					em.persist(v);
				utx.commit();
			}
		}  catch (Exception e) {
		  	try { utx.rollback(); } 
		  	catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err(e.getMessage(),e.getStackTrace().toString());
			e.printStackTrace();
		}
		a = v.getTest().getActivity();
		return v;
	}
	
	public TestVersuch rescoreTestVersuch(TestVersuch v, boolean closeVersuch, boolean rescoreTestQuestions) {
		return rescoreTestVersuch(v, closeVersuch, rescoreTestQuestions, true);		
	}
		
	/**
	 * Reloads and rescores the attempt, then writes its percentage into the grading. With a class
	 * assessment, the student's record under the parent assessment is looked up or created. When
	 * that record belongs to the parent, the sub-record whose question text contains the
	 * assessment's name is used. Otherwise the activity's own grade is updated.
	 */
	public TestVersuch rescoreTestVersuch(TestVersuch v, boolean closeVersuch, boolean rescoreTestQuestions, boolean msg) {
		scoreActive=true;
		KlassenBeurteilung kb;
		try {
			if (localMode != LocalMode.fragesammlung) {
				v = TestVersuch.find(v.getId(), em);					
			} 
			rescore(v,closeVersuch,rescoreTestQuestions,true);	
			
			if (localMode != LocalMode.fragesammlung) {
				// Beurteilung fortschreiben					
				Beurteilung b=null;
				if ((kb=v.getTest().getActivity().getKlassenBeurteilung())!=null) {
					// Wurde diese Klassenbeurteilung in einen Buchblock eingetragen?
					KlassenBeurteilung parent=kb.getParent()!=null?kb.getParent():kb;
					LehrerKlasse lk=parent.getLehrerKlasse();
					User u=v.getUser();
					Beurteilungsart ba=v.getTest().getBeurteilungsart();
					if (ba==null) {
						BeurteilungsConfig conf = lk.getBeurteilungsKonfiguration(em);
						// TODO Beurteilungsart muss durch den Zuweisungsdialog übermittelt werden
						ba = conf.getBeurteilungsart(parent);							
					}
					//Beurteilung von der Klassenbeurteilung holen
					List<Beurteilung> beurt=em.createQuery("select b from Beurteilung b where b.klassenBeurteilung =:kb and b.user =:user",Beurteilung.class)
							.setParameter("kb", parent)
							.setParameter("user",u)
							.getResultList();
					if (beurt.size()>0) b = beurt.get(0);				
					b = BeurteilungsHandler.createKlassenbeurteilung(parent, u, b, ba);					
					if (!b.getKlassenBeurteilung().equals(kb)) {
						// FIXME sollte gelöst werden ohne Name aus dem Fragetext heraus zu suchen
						for(Beurteilung sub: b.getSubBeurteilungen()) {	
							SubBeurteilung s1 =  new SubBeurteilung(sub.getFragetext());
							SubBeurteilung s11 = new SubBeurteilung(kb.getName());
							if (s1.getName().contains(s11.getName())) {
								b=sub;
								break;
							}				
						}
					}
					
					b.setInput("---");
					// The input is reset before the new value is written as the percentage
					// followed by "%".
					b = BeurteilungsHandler.changeBeurt(b, v.getProzent()+"%",ba);
				} else {
					if (v.getTest().getActivity().getBeurteilung() != null) {
						b = v.getTest().getActivity().getBeurteilung();
						LehrerKlasse lk = b.getLehrerKlasse();
						Beurteilungsart ba = v.getTest().getBeurteilungsart();
						if (ba==null) {
							BeurteilungsConfig conf = lk.getBeurteilungsKonfiguration(em);
							ba = conf.getBeurteilungsart((b.getParent()!=null)?b.getParent():b);
						}
						b = BeurteilungsHandler.changeBeurt(b, v.getProzent()+"%",ba);		
					}  
				}
				
				// Attempt and grade are saved together; marking runs in a separate transaction,
				// and a fresh copy is read afterwards.
				utx.begin();
				v = em.merge(v);
				if (b!=null) {
					em.merge(b);
				}
				utx.commit();
				
				utx.begin();
					v.markTestVersuch(em);
				utx.commit();
				
				v = TestVersuch.find(v.getId(), em);
				v.clearTestDetailsSorted();
				
			}
			if (closeVersuch & !v.isFinished()) { 
				Msg.err("Testversuch konnte nicht korrekt abgeschlossen werden", "v.id = "+v.getId());
				Log.Msg1("Testversuch konnte nicht korrekt abgeschlossen werden -- v.id = "+v.getId());
			}
			// After closing, each answer must have as many sub-answers as the question has
			// sub-questions; a mismatch is reported and logged.
			if (closeVersuch) {
				for (TestDetail td: v.getTestDetails()) {
					if ((td.getLastAnswer()!=null) && (td.getLastAnswer().getAntwortenSubquestions().size()!=td.getFrage().getQuestion().getSubQuestions().size())) {
						Msg.err("Teilantorten sind nicht korrekt eingetragen", "TestDetail td.id = "+td.getId());
						Log.Msg1("Teilantorten sind nicht korrekt eingetragen --- TestDetail td.id = "+td.getId());
					}
				}
			}
			a = v.getTest().getActivity();
			// resetActivity clears the attempt, so it is set again afterwards.
			resetActivity(a);
			setTestVersuch(v);
			main.showTestResults(a);
			if (msg) Msg.info("Ergebnisse wurden neu beurteilt!","");
		} 
		catch (NotSupportedException | SystemException | SecurityException | IllegalStateException
				| RollbackException | HeuristicMixedException | HeuristicRollbackException | PersistenceException e) {
		  	e.printStackTrace();
			try { utx.rollback(); } 
		  	catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err(e.getMessage(),e.getStackTrace().toString());
			e.printStackTrace();
		}
		scoreActive=false;
		return v;
	}
	
	public List<TestDetail> getTestDetailsSorted() {
		if (testVersuch==null) return null;
		return testVersuch.getTestDetailsSorted();		
	}
	
	/**
	 * Without an activity or test, and in `lokal` mode, checking is allowed. Essay questions can
	 * never be checked; otherwise the test setting and isAnswerPossible decide.
	 */
	public boolean isCheckPossible() {
		if (a==null) return true;
		if (a.getTest()==null) return true;
		if (localMode.equals(LocalMode.lokal)) return true;		
		if (a.getTest().isCheckPossible()) {
			if (getQuestion()==null) return true;
			QuestionType typ = getQuestion().getQuestionType();
			if (typ==QuestionType.MoodleEssay ) return false;
			return isAnswerPossible();
		}
		return false;
	}
		
	public boolean isFeedbackPossible() {
		return isFeedbackPossible(false);
	}
	
	/**
	 * Feedback after the test only shows once the attempt is finished; question feedback always
	 * shows.
	 */
	public boolean isGeneralFeedback() {
		if (testVersuch==null) return false;
		if (testVersuch.getTest() == null) return false;
		switch (testVersuch.getTest().getFeedback()) {
		case FeedbackAfterTest: return testVersuch.isFinished();
		case FeedbackQuestion: return true;
		case NoFeedback: return false;
		default: return false;
		}			
	}
	
	public void showGeneralFeedback(SubQuestion sq) {
		textFeedback=(sq!=null)?sq.getTextFeedback():q.getTextFeedback();
	}
	
	/**
	 * Without an activity the web bean decides. Previews give none, results views always, teachers
	 * always. Students see feedback only when no attempt is held or the attempt is finished.
	 */
	public boolean isFeedbackPossible(boolean lehrer) {
		if (a==null) {
			LettoWeb lettoWeb = (LettoWeb) moodle.findBean("moodleweb");
			return lettoWeb.isFeedback();
		}
		if (showMode==PREVIEW) return false;
		if (showMode==RESULTS) return true;
		if (a.getTest()==null) return false;
		if (a.getTest()==null) {
			if (getLastAnswer() == null) return false;
			return true;
		}
		// Lehrer-feedback
		if ( lehrer ) return true;
		// --> Feedback für den Schüler 
		boolean erg=false;
		if (testVersuch == null) return true;	
		if (testVersuch.isFinished()) return true;
		if (getLastAnswer() == null) return false; // keine antwort ==> kein Feedback 
		// Antwort ist zu beurteilen --> noch kein Feedback
		if (getLastAnswer().getBewertung()==null) return false;
		return erg;
	}
	
	public void delTestVersuch(TestVersuch v) {
		try {
			if (localMode != LocalMode.fragesammlung) {
				utx.begin();
					v = em.merge(v);
					em.remove(v);
				utx.commit();
				a = Activity.find(a.getId(), em);				
			}			
		} catch (NotSupportedException | SystemException | SecurityException | IllegalStateException
				| RollbackException | HeuristicMixedException | HeuristicRollbackException | PersistenceException e) {
		  	try { utx.rollback(); } 
		  	catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err(e.getMessage(),e.getStackTrace().toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Minutes and zero-padded seconds: 125 gives "2:05".
	 */
	public String getRemainingTimeSec() {
		return rest/60 + ":"+String.format("%02d", rest%60);
	}
	
	/**
	 * Remaining seconds are the open time minus the seconds since start: 2700 open and started 600
	 * s ago give 2100. A missing open time or start is filled in first. At 0 or below, the attempt
	 * is closed and the user sent to the main page.
	 */
	public void onPollRemainingTime() {
		if (testVersuch==null) return;
		if (testVersuch.getTest().isBegrenzung()==false) return;
		Date d = new Date();
		if (testVersuch.getOpenTestTime()<=0) {
			testVersuch.setOpenTestTime(testVersuch.getTest().getDauer()*60);
		}
		if (testVersuch.getStart()==null) {
			testVersuch.setStart(d);
		}
		rest = testVersuch.getOpenTestTime()-(int)((d.getTime()-testVersuch.getStart().getTime())/1000);		
		
		try {
			if (localMode != LocalMode.fragesammlung) {
				// The in-memory start time is kept across the merge and put back on the returned
				// copy.
				Date start = testVersuch.getStart();
				utx.begin();
					testVersuch = em.merge(testVersuch);
				utx.commit();
				testVersuch.setStart(start);
			}			
		} catch (Exception e) {
			try { utx.rollback(); } 
			catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err(e.getMessage(),e.getStackTrace().toString());
		}
		
		if (rest <= 0) {
			closeTestVersuch();
			Login.redirect("main.jsf");
			return;
		}		
	}
	
	/**
	 * Sorts finished attempts into 20 bins of 5%: 73% gives 14.6, so bin 14 (70–75%), and 100%
	 * gives 20, clamped to the last bin. Chart labels are the upper bound of each bin.
	 */
	private void setProzentStatistik() {
		ArrayList<String> erg=new ArrayList<String>();
		int Anz=20;
		double delta = 100/Anz;
		int nichtBeurteilt=0;
		int verteilung[] = new int[Anz];
		for (TestVersuch v: a.getTest().getTestVersuche()) {
			if (v.isFinished()) try {
				int i =(int)((v.getPunkteIst()/v.getPunkteSoll()*100)/delta);
				if (i >= Anz) i=Anz-1;
				verteilung[i]++;
			} catch (Exception e) { }
			else nichtBeurteilt++;
		}
		int Proz_old=0;
		for (int i=0; i<verteilung.length; i++) {
			int Proz=(i+1)*100/Anz;
			String mld=Proz_old+"% - "+Proz+"%: "+verteilung[i];
			Proz_old=Proz;
			erg.add(mld);
		}
		erg.add("Nicht beurteilt: "+nichtBeurteilt);
		
		prozentAuswertung = new BarChartModel();
		ChartSeries chart = new ChartSeries();
		int i=1;
		for (int proz: verteilung) chart.set((i++)*5+"", proz);
		chart.setLabel("Notenverteilung");
		prozentAuswertung.addSeries(chart);		
	}	

	/**
	 * Counts finished attempts of students per grade name; grade texts outside the five names are
	 * not counted.
	 */
	private void setNotenStatistik() {
		HashMap<String,Integer> noten = new LinkedHashMap<String,Integer>();
		noten.put("Sehr Gut", 0);
		noten.put("Gut", 0);
		noten.put("Befriedigend",0);
		noten.put("Genügend", 0);
		noten.put("Nicht Genügend", 0);
		for (TestVersuch v: a.getTest().getTestVersuche()) {
			if (v.isFinished()==false || !v.getUser().getIsStudent()) continue;
			double proz = (double)v.getPunkteIst()/(double)v.getPunkteSoll()*100.0;
			String note = v.getTest().getNote(proz);
			try {
				if (noten.containsKey(note)) noten.put(note,noten.get(note)+1);
			} catch (Exception e) { } 
		}
				
		notenAuswertung = new BarChartModel();
		ChartSeries notenChart = new ChartSeries();
		for (String key: noten.keySet()) notenChart.set(key, noten.get(key));
		notenChart.setLabel("Notenverteilung");
		notenAuswertung.addSeries(notenChart);
	}
	
	public void showStatistik( ) {
		setProzentStatistik();
		setNotenStatistik();
    	main.setViewName("tests/statistik", "test", "showStatistik", null);	
	}
	
	/**
	 * Attempts of the given user for the current test; null without a test or when the query
	 * fails.
	 */
	public List<TestVersuch> getTestVersuche(long idUser) {
		if (a==null) return null;
		if (a.getTest() == null) return null;
		try {
			Query q = em.createNamedQuery("TestVersuch.find")
					.setParameter("idUser",idUser)
					.setParameter("idTest",a.getTest().getId());
			return q.getResultList();
		} catch (Exception e) {
			return null;
		}
	}

    /**
     * Only activities of type "Test" can be edited; the group count field is then filled from the
     * test.
     */
    public boolean changeTest(Activity a) {
    	if (localMode != LocalMode.fragesammlung)
    				this.a = Activity.find(a.getId(), em);
    	if (this.a == null) return false;
    	if (!a.getActivityType().getDescription().equals("Test")) return false;
    	gruppenzahl = a.getTest().getTestGruppe().size()+"";
    	return true;
    }
	
    /**
     * Prints the test as PDF with dataset 1 and sends it as download.
     */
    public void printTest() {
    	Vector<Integer> datasets = new Vector<Integer>();
    	datasets.add(1);
    	try {
			String filename = Tex.generatePDF(a, l.getUser().getName(), new TexPrintMode(Tex.PRINTMODE.PRINTFRAGE, datasets), l.getLicence(),l.getUser());
	    	Tools.downloadPDF(filename);
		} catch (Exception e) {
			e.printStackTrace();
		}    			
    }    
	
    /**
     * Adds or removes groups to match the entered count: with 3 groups, "1" removes the last two,
     * "4" adds "Gruppe 4". Nothing is saved here.
     */
    public void onChangeTestGruppe() {
    	if (a==null) return;
    	Test t = a.getTest();
    	if (t==null) return;
    	
    	// new Groups
    	int anz = Integer.parseInt(gruppenzahl);
    	
    	if (t.getTestGruppe().size() > anz) {
    		for (int i=t.getTestGruppe().size()-1; i >= anz; i--) {
    			t.getTestGruppe().remove(i);
    		}
    	} else {
    		for (int k=t.getTestGruppe().size(); k<anz; k++) {
    			TestGruppe g = new TestGruppe();
    			g.setGruppenName("Gruppe "+(k+1));
    			g.setTest(t);
    			t.getTestGruppe().add(g);
    		}
    	}
    	
    	
    }

    /**
     * If the name is empty or contains an online test type name, it becomes "<n>. <mode>", with n
     * one more than the class's number of tests in this mode. At least one group is ensured.
     */
    public void onChangeTestmode() {
    	Test t = a.getTest();
    	int anz = Activity.getTestAnz(a.getLehrerKlasse(), t.getMode());
    	boolean found=false;
    	for (BeurteilungsartGlobal ba: confAplication.getOnlineTests()) {
    		if ((a.getName()==null) || a.getName().contains(ba.getName())) {
    			found=true;
    			break;
    		}
    	}
    	if (found) {
    		a.setName((++anz)+". " + t.getModeName());
    	}
    	a.setVisible(t.isVisible());
    	gruppenzahl = a.getTest().getTestGruppe().size()+"";
    	t.setTestDatum(new Date());
    	if (t.getTestGruppe().size() == 0) {
    		TestGruppe g = new TestGruppe();
    		g.setGruppenName("Gruppe 1");
    		g.setTest(t);
    		t.getTestGruppe().add(g);
    	}
    }
    
	public String cancelCreateTest() {
		a=null;
		main.navToOldTreeLink();
		return "";
	}
	/**
	 * Saves the test, clears the question selection and points the test tree at this test before
	 * redirecting to the question editor.
	 */
	public String showMakeLetto() {
		saveTest();
    	TreeBean tree = (TreeBean) moodle.findBean("tree");  
    	tree.setSelectedQuestions(null);
		TestTree testTree = (TestTree) moodle.findBean("testtree");
		testTree.setInsertIntoTest(a.getTest());
		Login.redirect("makeLetto/edit.jsf");
		return "";
	}
	
	/**
	 * In fragesammlung mode nothing is saved and no message appears.
	 */
	private void saveTest() {
		try {
			if (localMode != LocalMode.fragesammlung) {
				utx.begin();
					a = em.merge(a);
				utx.commit();
				Msg.info("Testeinstellungen wurden erfolgreich gespeichert!","");
			} 
		} catch (NotSupportedException | SystemException | SecurityException | IllegalStateException
				| RollbackException | HeuristicMixedException | HeuristicRollbackException e) {
		  	try { utx.rollback(); } 
		  	catch (IllegalStateException | SecurityException | SystemException e1) {e1.printStackTrace();}
			Msg.err("Fehler beim Speichern der Testeinstellungen!",e.getStackTrace().toString());
			e.printStackTrace();
		}
		
	}	

	public String saveNewTest(){
		saveTest();
		return "";
	}
	
	public void insTestQuestion(TestGruppe g) {
		Question qu = getQuestion();
		if (g==null) return;
		g.getTestFragen().add(new TestFrage(qu,g));   
		FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_WARN, "Frage hinzugefügt:",qu.getName());  
		FacesContext.getCurrentInstance().addMessage(null, message);	
	}
    
	public void delTestQuestion(TestFrage q,TestGruppe g) {
		if (a==null) return;
		Test t = a.getTest();
		if (t==null) return;
		if (g.getTestFragen().contains(q)) {
			g.getTestFragen().remove(q);
			q.setTestGruppe(null);
		}
	}	

	/**
	 * Detaches the answer from its detail, saves the detail and deletes the answer in one
	 * transaction, without the fragesammlung check.
	 */
	public void delAnswer( TestAntwort a) {
		try {
			utx.begin();
				TestDetail td = a.getTestDetail();
				td.getTestAntworten().remove(a);
				a.setTestDetail(null);
				td = em.merge(td);
				a = em.merge(a);
				em.remove(a);
			utx.commit();
			detail=td;
		} catch (Exception e ) {
		  	try { utx.rollback(); } 
		  	catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err(e.getMessage(),e.getStackTrace().toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Wraps the test question in an unsaved detail with no answers, for a preview by the logged-in
	 * user.
	 */
	public void selTestQuestion(TestFrage qu) {
		TestDetail d = new TestDetail();
		d.setFrage(qu);
		d.setUser(l.getUser());
		d.setTestAntworten(new ArrayList<TestAntwort>());
		selQuestion(d,true);
	}	
	
	/**
	 * Gives all grouped questions the new points, then rescores them while keeping teacher scores,
	 * which scales existing points to the new maximum.
	 */
	public void changePunkteTestFrage() {
		if (testFrage==null) return;
		Double points=testFrage.getPoints();
		List<TestFrage> fragen = testFrage.getGruppierung();
		for (TestFrage tf: fragen) {
			try {
				tf.setPoints( points);
				if (localMode != LocalMode.fragesammlung) {
					utx.begin();
						tf= em.merge(tf);
					utx.commit();
				} 
			} catch (NotSupportedException | SystemException | SecurityException | IllegalStateException
					| RollbackException | HeuristicMixedException | HeuristicRollbackException e) {
				try { utx.rollback(); } 
				catch (IllegalStateException | SecurityException | SystemException e1) { }
				Msg.err(e.getMessage(),e.getStackTrace().toString());
				e.printStackTrace();
			}			
		}
		
		if ( testFrage.getQuestion().getSubQuestions().size()>0) {
			rescoreQuestion(testFrage,false,true); 
		}
 	}
	
	/**
	 * 1-based position of the question in the student's sorted order; a question not found gives
	 * one more than the number of questions.
	 */
	public String getSchuelerBpNr(TestDetail d) {
		if (d==null) return "";
		int i=1;
		for (TestDetail td: d.getTestVersuch().getTestDetailsSorted()) {
			if (td.getFrage().getId()==d.getFrage().getId()) break;
			i++;
		}
		return i+"";
	}
	
	/**
	 * Like getSchuelerBpNr, but counts in stored order.
	 */
	public String getBpNr(TestDetail d) {
		if (d==null) return "";
		int i=1;
		for (TestDetail td: d.getTestVersuch().getTestDetails()) {
			if (td.getFrage().getId()==d.getFrage().getId()) break;
			i++;
		}
		return i+"";
	}
	
	public String getMatchingColorAnswer(Answer a) {
		if (selAntwort==null || a==null) return "";
		return (selAntwort.getId()==a.getId()) ? "#E5FFD3" : "";
	}	
	
	public String getMatchingColorBegriff(Answer a) {
		if (selBegriff==null || a==null) return "";
		return (selBegriff.getId()==a.getId()) ? "#E5FFD3" : "";
	}	
	
	/**
	 * Parses client ids such as "questionForm:mcq:0:zuo:2:answer", which pick right-hand item 2 of
	 * sub-question 0. Cloze questions use the sub-question of the cloze part. Invalid ids are
	 * ignored.
	 */
	public void clickMatching() {
		Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		String text = params.get("id");
		Pattern p = Pattern.compile("questionForm:mcq:(?<sqnr>\\d+):zuo?:(?<nr>\\d+):(?<art>\\w+)");
		try {
			Matcher m1 = p.matcher(text);
			if (!m1.matches()) return;
			int sqnr=Integer.parseInt(m1.group("sqnr"));
			int nr=Integer.parseInt(m1.group("nr"));
			String art=m1.group("art");
			SubQuestion sq= q.getQuestionType().equals(QuestionType.MoodleMatching) 
					? q.getSubQuestions().get(sqnr)
					: q.getClozeQuestions().get(sqnr).getSq();
			switch (art) {
				case "begriff": selBegriff = sq.getMatchingInfos().getOpenLeft().get(nr); break;
				case "answer":  selAntwort = sq.getMatchingInfos().getOpenRight().get(nr); break;
			}
			if (selBegriff != null && selAntwort != null) {
				selBegriff.setAnswerServer(selAntwort.getAnswer());
				selBegriff.setAnswerServerImg(selAntwort.getAnswerImg());
				selBegriff=null;
				selAntwort=null;
				FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_INFO, "Info:", "Antwort zugeordnet"));
				sq.clearMatchingInfos();
			}
		} catch (Exception e) {	}		
	}

	/**
	 * Attempts without a group are listed under every group.
	 */
	public List<TestVersuch> getResultsEdit(TestGruppe g) {
		List<TestVersuch> res=new ArrayList<TestVersuch>();
		for(TestVersuch v: resultsEdit) 
			if (v.getGruppe()==null || v.getGruppe().equals(g)) res.add(v);
		return res;
	}

	
	public Test getTest() { 
		if (a==null) return null;
		return a.getTest();
	}
	
	public void setTest(Test test) { 
		if (a!=null)
			a.setTest(test);
	}
	
	public List<TestVersuch> getVersuche() { return versuche; }
	
	public void setVersuche(List<TestVersuch> versuche) { this.versuche = versuche; }

	public int getId() { return id; }

	public void setId(int id) { this.id = id; }

	public TestVersuch getTestVersuch() { return testVersuch; }

	/**
	 * Clears the persistence context first, so entities loaded earlier are detached, then rebuilds
	 * the attempt's sorted question cache.
	 */
	public void setTestVersuch(TestVersuch testVersuch) {
		em.clear();
		this.testVersuch = testVersuch;
		if (testVersuch!=null) {
			testVersuch.clearTestDetailsSorted();
			testVersuch.getTestDetailsSorted();
		}		
	}

	public boolean isScoreActive() {
		return scoreActive;
	}

	public void setScoreActive(boolean scoreActive) {
		this.scoreActive = scoreActive;
	}

	public TestFrage getTestFrage() {
		return testFrage;
	}

	public void setTestFrage(TestFrage testFrage) {
		this.testFrage = testFrage;
	}

	public Answer getSelBegriff() {
		return selBegriff;
	}

	public void setSelBegriff(Answer selBegriff) {
		this.selBegriff = selBegriff;
	}
	
	public Activity getA() {
		return a;
	}

	public void setA(Activity a) {
		this.a = a;
	}

	public int getTestZeit() {
		return testZeit;
	}

	public void setTestZeit(int testZeit) {
		this.testZeit = testZeit;
	}
    
    public TreeNode getSelectedTestNode() {
        return selectedTestNode;
    }
    
    public void setSelectedTestNode(TreeNode selectedTestNode) {
        this.selectedTestNode = selectedTestNode;
    }
    
    /**
     * The owning teacher, when not logged in as student, or another teacher the class allows.
     */
    public boolean isTestMenue() {
		if (a==null) return false;
    	LehrerKlasse lk = a.getLehrerKlasse();
		if (lk==null) return false;
		if (!l.isSchueler() && lk.getUser().equals(l.getUser())) return true;
		return lk.isFremdLehrerOK(l.getUser());
    }

	public String getGruppenzahl() {
		return gruppenzahl;
	}

	public void setGruppenzahl(String gruppenzahl) {
		this.gruppenzahl = gruppenzahl;
	}

	public int getShowMode() {
		return showMode;
	}

	public void setShowMode(int showMode) {
		this.showMode = showMode;
	}

	public DefaultTreeNode getTestRoot() {
		return testRoot;
	}

	public void setTestRoot(DefaultTreeNode testRoot) {
		this.testRoot = testRoot;
	}

	public Answer getSelAntwort() {
		return selAntwort;
	}

	public void setSelAntwort(Answer selAntwort) {
		this.selAntwort = selAntwort;
	}

	public List<TestVersuch> getResultsEdit() {
		return resultsEdit;
	}

	public void setResultsEdit(List<TestVersuch> resultsEdit) {
		this.resultsEdit = resultsEdit;
	}


	public boolean isShowSchuelerBeispielNr() {
		return showSchuelerBeispielNr;
	}

	public void setShowSchuelerBeispielNr(boolean showSchuelerBeispielNr) {
		this.showSchuelerBeispielNr = showSchuelerBeispielNr;
	}

	public LocalMode getLocalMode() {
		return localMode;
	}

	public void setLocalMode(LocalMode localMode) {
		this.localMode = localMode;
	}

	public boolean isScoreNotStartedTests() {
		return scoreNotStartedTests;
	}

	public void setScoreNotStartedTests(boolean scoreNotStartedTests) {
		this.scoreNotStartedTests = scoreNotStartedTests;
	}	
	
    /**
     * Reloads the detail and copies the upload into the detail's folder under the submission path.
     * The name is the detail prefix plus the bare file name, with directories stripped, then
     * passed through Cmd.renameFile. The path is saved on the detail and the list refreshed; an
     * existing target file makes the copy fail with an error message.
     */
    public void handleFileUpload(FileUploadEvent event) {
    	detail = TestDetail.find(detail.getId(), em);
    	UploadedFile file = event.getFile();
    	try (InputStream input= file.getInputStream()) {
			String path = detail.getFilePath((String) config.get("pathProjektAbgaben"));
			if (!path.isEmpty()) Files.createDirectories(Paths.get(path));
			String fileName = file.getFileName();
			if (fileName !=null) 
				fileName = FilenameUtils.getName(fileName);   // nur den Dateinamen ohne Pfadangaben verwenden
			String name = detail.getFileNamePrefix() + fileName;
			name=Cmd.renameFile(name);
			Files.copy(input, new File(path+"/"+name).toPath());
			detail.getFiles().add(path+"/"+name);
			try {
				utx.begin();
					detail = em.merge(detail);
				utx.commit();
			} catch (Exception e) {
				try {
					utx.rollback();
				} catch (IllegalStateException | SecurityException | SystemException e1) {	}	
				Msg.err(e.getMessage(),e.getStackTrace().toString());
				e.printStackTrace();
			}
			loadFilesOnFileSystem(detail,(String) config.get("pathProjektAbgaben"));
			PrimeFaces.current().ajax().update("questionForm:filesToQuestion");
			
		} catch (IOException e) {
			Msg.err("Err. beim Speichern der Datei", "");			
		}
    	selQuestion(detail,false);
    }
    
    public void handleImageSq(FileUploadEvent event) {
    	sq.setAnswerTextSubQuest("");
    	UploadedFile file = event.getFile();
    	// Bilddaten der hochgeladenen Datei einlesen
    	try (InputStream input= file.getInputStream()) {
    		// The upload is read completely into a buffer of the file's size, then embedded as a
    		// base64 data URI.
    		byte[] imageBytes = new byte[(int)file.getSize()];
        	IOUtils.readFully(input, imageBytes);
            input.close();
            
			String typ=Cmd.getFileTyp(file.getFileName());            
			// The file type is taken from the file name and put into the data URI.
			String imageStr="data:image/"+typ+"+xml;charset=utf-8;base64,"
					+ Base64.getEncoder().encodeToString(imageBytes);
			sq.setAnswerTextSubQuest(imageStr);
			PrimeFaces.current().ajax().update("questionForm");			
			PrimeFaces.current().executeScript("PF('statusDialog').hide();");			
		} catch (IOException e) {
			Msg.err("Err. beim Speichern der Datei", "");			
		}
    }	
    
    /**
     * Only paths recorded on the detail are removed, first from the detail, then from disk.
     */
    public void delFileFromServer(String pfad) {
    	try {
	    	detail = TestDetail.find(detail.getId(), em);
	    	if (detail.getFiles().contains(pfad)) {
	    		detail.getFiles().remove(pfad);
	    		try {
	    			utx.begin();
	    				detail = em.merge(detail);
	    			utx.commit();
				} catch (Exception e) {
				  	try { utx.rollback(); } 
				  	catch (IllegalStateException | SecurityException | SystemException e1) {}
					Msg.err(e.getMessage(),e.getStackTrace().toString());
					e.printStackTrace();
				}      		
				Path p = Paths.get(pfad);
				Files.delete(p);
	    	}
	    	loadFilesOnFileSystem(detail,(String) config.get("pathProjektAbgaben"));
	    	PrimeFaces.current().ajax().update("questionForm:filesToQuestion");
    	} catch(Exception x) {
    		Msg.err("Fehler beim Löschen der Datei", x.getMessage());
    	}
    }
    
	/**
	 * Normalizes the path and refuses anything outside the configured submission folder:
	 * "base/../x" normalizes outside it. A missing base means the working directory. The extension
	 * passed on includes its dot.
	 */
	public void loadFileFromServer(String path) {
		try {
			Path p = Paths.get(path).toAbsolutePath().normalize();
			String base = (String) config.get("pathProjektAbgaben");
			Path root = Paths.get(base == null ? "" : base).toAbsolutePath().normalize();
			if (!p.startsWith(root)) {
				Msg.err("Fehler beim Öffnen der Datei", path);
				return;
			}
			byte[] fileBytes = Files.readAllBytes(p);
	
			String name = p.getFileName().toString();
			int lastIndexOf = name.lastIndexOf(".");	
			String ext = lastIndexOf == -1 ? "" : name.substring(lastIndexOf);
			Tools.download(fileBytes, ext, name);
		} catch (IOException e) {
			Msg.err("Fehler beim Öffnen der Datei", e.getMessage());
		}
	}
	
	
	public void editClozeDial() {
        PrimeFaces.current().dialog().closeDynamic(null);
        validation=true;
    }
	
	public void edit(TestDetail detail) {
		if (!validation || detail==null)return;
		LettoWeb lettoWeb = (LettoWeb) moodle.findBean("moodleweb");
    	lettoWeb.edit(detail.getFrage());
	}	
	
	public void refreshTestAnswers(TestAnswerSubQuestion tas) {
		q.setAnswers(tas.getParent());
	}
	
	
	public void selQuestionPreview(long qID, String dataset) {
		q = Question.findId(qID, em);
		q.loadQuestion(0, dataset, l.getLicence(), l.getUser());		
		selQuestionPreview(q, dataset);
	}
	
	/**
	 * Wraps the question in an unsaved test question, detail, attempt and test in non-test mode,
	 * and switches to fragesammlung so nothing from the preview is saved.
	 */
	public Question selQuestionPreview(Question q, String dataset) {
		this.q=q;
		showMode=PREVIEW;
		localMode=LocalMode.fragesammlung;
		TestFrage f = new TestFrage();
		f.setQuestion(q);
		f.setPoints(q.getPunkte());
		
		TestDetail d = new TestDetail();
		d.setFrage(f);
		d.setUser(l.getUser());
		d.setTestAntworten(new ArrayList<TestAntwort>());
		TestVersuch tv = new TestVersuch();
		Test t = new Test();
		t.setMode(confAplication.getNonTest());
		tv.setTest(t);
		t.getTestVersuche().add(tv);
		d.setTestVersuch(tv);
		d.setDataset(dataset,true);
		return selQuestion(d,true);
	}

	public void clearQuestion() {
		q=null;
		detail=null;
	}
	
	public void setDataset(int dsNr) {
		if (detail==null) return;
		detail.setSelektor(dsNr);
		selQuestion(detail, true);
	}
	
	/**
	 * Loads the detail by id and takes attempt and activity from it, so a question can be opened
	 * directly.
	 */
	public void selQuestionByDetailID(Integer id,Boolean recalc) {
		detail = TestDetail.find(id, em);
		testVersuch = detail.getTestVersuch();
		a=testVersuch.getTest().getActivity();
		selQuestion(detail,recalc);
	}
	
	public void loadFilesOnFileSystem(TestDetail td, String pathProjektAbgaben) {
		filesOnFilesystem=td.getFilesForQuestion();
	}

	/**
	 * Calls a public method by name on the handler under a time limit. Parameter types are the
	 * exact runtime classes of the arguments, so an Integer argument won't find a method taking
	 * int. When lookup fails, Question arguments are retried as LettoQuestion. A cause with
	 * message "Abbruch" is rethrown; other outcomes report an error and give null.
	 */
	public static Object execWithTimer(Object handler, int timeoutms, String methodName, Object... obj) {
        
		TimerCall.CallResult ret = TimerCall.callMethode(new CallAdapter() {
			public Object callMethode(Object... objects) {
				Object handler=objects[0];
				String methodName = (String) objects[1];
				Object[] params = (Object[]) objects[2];
				if (handler == null) return null;
		    	
		    	try {
		    		Method method=null;
		    		if (params!=null && params.length>0) {
		    			Class c[]=new Class[params.length];
		    			int i=0;			
		    			for (Object p: params) c[i++]=p.getClass();
		    			try {
		    				method = handler.getClass().getMethod(methodName, c);  
		    			} catch(Exception e) {
		    				for (int j=0; j<c.length; j++) 
		    					if (c[j]==Question.class) c[j]=LettoQuestion.class;
		    				method = handler.getClass().getMethod(methodName, c);
		    			}
		    		} else method=handler.getClass().getMethod(methodName);  
	    		
					if (method==null) return null;
				
					Class<?> retType = method.getReturnType();
					if ( retType == void.class) {
						method.invoke(handler, params);
						return null;
					}
					
					return method.invoke(handler, params);
				} catch (Exception e) {
					if (e.getCause()!=null && "Abbruch".equals(e.getCause().getMessage())) 
						throw new RuntimeException("Abbruch"); 
					Msg.err("Methode "+methodName+" konnte nicht aufgerufen werden",e.getMessage());
					return null;					
				}		    	
			}}, 
			timeoutms,
			new Object[] {handler,methodName,obj});
		if (ret.status == TimerCall.RESULT.OK) {
			return ret.getResult();
		} else if (ret.status == TimerCall.RESULT.TIMEOUT) {
			Msg.err("Timeout bei der Ergebnisberechnung!","");			
		} else if (ret.status == TimerCall.RESULT.TIMEOUTKILLED) {
			Msg.err("Timeout bei der Ergebnisberechnung bei dem der Task brutal gekilled wurde!","");			
		} else if (ret.status == TimerCall.RESULT.RUNTIMEEXCEPTION) {
			Msg.err("Runtime-Exception",ret.getRuntimeException().getStackTrace().toString());			
		} else if (ret.status == TimerCall.RESULT.EXCEPTION) {
			Msg.err("Exception",ret.getException().getStackTrace().toString());			
		} else if (ret.status == TimerCall.RESULT.ERROR) {
			Msg.err("undefinierter Error bei der Berechnung!",ret.getError().toString());			
		} else {
			Msg.err("undefinierter Error bei der Berechnung!","");						
		}
		return null;
   	}

	public Question getFrageMitLoesungen(TestDetail td) {
		Question q = td.getFrage().getQuestion();
		q.loadQuestion(td.getSelektor(), td.getDataset(), l.getLicence(),l.getUser());
		return q;
	}
	
	/**
	 * Sets the detail and its file list, then loads the question with its selector and dataset
	 * when recalc is true. Answers are shuffled if the test asks for it, and the stored answers
	 * are attached. A load error is put in front of the first cloze part's text.
	 */
	public Question selQuestion(TestDetail detail, boolean recalc) {
		// Files für FileUpload
		this.detail=detail;
		loadFilesOnFileSystem(detail,(String) config.get("pathProjektAbgaben"));
		// neue Frage laden
		String errMsg="";
		q=detail.getFrage().getQuestion();
		if (recalc) errMsg=q.loadQuestion(detail.getSelektor(), detail.getDataset(), l.getLicence(),l.getUser()); 
		
		// Eventuelle Reihenfolgeänderung der Angabe/Frage mitnehmen
		// FIXME mit Änderung der Reihenfolge gehen eventuell bereits erhaltene Antworten verloren!
		// bessere mehr Berücksichtigung der Antworten für die gefunden Fragen 
		// schon beantwortete Fragen können dann aber durcheinander gebracht werden!
		if (detail.getTestVersuch()!=null && detail.getTestVersuch().getTest().isAntwortMischen()) {
			q.reihenfolgeFestlegen();
		}

		// TestAntworten an die Frage anhängen
		detail.getFrageMitAntworten(q);
		if (!errMsg.isEmpty()) {
			if (q.getClozeQuestions().size()>0) {
				ClozePart cq = q.getClozeQuestions().get(0);
				cq.setAngabe(errMsg+cq.getAngabe());
			}
		}
		return q;
	}
	
	/**
	 * With one sub-question its cloze text is returned. With several, only calculated cloze
	 * questions give text: the cloze part whose sub-question name matches sub-question sqNr,
	 * rendered as GUI HTML.
	 */
	public String getClozeQuestionText(int sqNr) {
		if (q==null || q.getSubQuestions().size()==0) return "";
		if (q.getSubQuestions().size()==1) {
			try {
				return q.getClozeQuestions().get(0).getAngabe();
			} catch (Exception e) { }
			return "";
		}
		// Es gibt mehrere Cloze-Teilfragen 
		if (q.getQuestionType()!=QuestionType.MoodleClozeCalc) return "";
		if (q.getClozeQuestions().size()<=sqNr) return "";
		// diese sind für Berechnung 
			String sqName = q.getSubQuestions().get(sqNr).getName();
			for (ClozePart cq: q.getClozeQuestions()) {
				try {						
					if (!cq.getSq().getName().equals(sqName)) continue;
					String text = cq.getAngabe();							
					HTMLmain htmlnode = new HTMLmain(text,HTMLParser.HTMLPARSEMODE.GUI);
					text = htmlnode.toString(HTMLMODE.GUI, null, null, -1);
					return text;
				}
				catch (Exception e) { }
			}
		return "";
	}
	
	public Vector<QuestionPluginJSF> getJsfPlugins() {
		return QuestionPlugin.getJsfPlugins();
	}

	/**
	 * The test's unit setting wins when the test sets units globally; otherwise the question's
	 * applies.
	 */
	public int showUnits() {
		if (detail.getTestVersuch()==null) return q.getShowUnits();
		Test test = detail.getTestVersuch().getTest();
		if (test == null) return q.getShowUnits();
		return test.isGlobalUnits()?test.getShowUnits(): q.getShowUnits();
	}
	
	public void loadDocumentToTestDetail(FileUploadEvent event) {
		if (detail == null) {
			Msg.err("Kein Testdetail gesetzt.", "Dokument kann nicht geladen werden!");
			return;
		}
		Dokument d = new Dokument();
		d.setInhalt(event.getFile());
		detail.setFeedbackDocument(d);
		try {
			if (localMode != LocalMode.fragesammlung) {
				utx.begin();
					detail = em.merge(detail);
				utx.commit();
			}			
		} catch (SecurityException | IllegalStateException | RollbackException | HeuristicMixedException
				| HeuristicRollbackException | SystemException | NotSupportedException e) {
		  	try { utx.rollback(); } 
		  	catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err(e.getMessage(),e.getStackTrace().toString());
		    e.printStackTrace();
		}
	}
	public void removeDocumentfromTestDetail() {
		try {
			if (localMode != LocalMode.fragesammlung) {
				utx.begin();
					Dokument doc = detail.getFeedbackDocument();
					if (doc!=null) {
						doc = em.merge(doc);
						em.remove(doc);
					}
					detail.setFeedbackDocument(null);
					detail = em.merge(detail);
				utx.commit();
			}			
		} catch (SecurityException | IllegalStateException | RollbackException | HeuristicMixedException
				| HeuristicRollbackException | SystemException | NotSupportedException e) {
		  	try { utx.rollback(); } 
		  	catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err(e.getMessage(),e.getStackTrace().toString());
		    e.printStackTrace();
		}
	}	
	
	public boolean storeAnswer() {
		storeAnswerDetail(TestDetail.AnswerMode.nichtBeurteilen);
		return true;
	}
	
	/**
	 * A failed or refused store shows the question page again.
	 */
	public void checkAnswer() {		
		if (storeAnswerDetail(TestDetail.AnswerMode.beurteilen) == null)
			main.setViewName("tests/testfrage","test","selQuestion",null);		
	}
	
	public void resetAnswer() {
		//remove TestAntworten
    	this.detail.getTestAntworten().clear();
    	
    	//load question
    	q = Question.findId(q.getId(), em);
    	LettoWeb lettoWeb = (LettoWeb) moodle.findBean("moodleweb");    	
    	q.removeEmptyAnswers();
    	lettoWeb.showQuestion(q);
	
	}
    public TestAntwort getLastAnswer() {
    	if (detail==null) return null;
    	return detail.getLastAnswer();
    }

	public void resetQuestion() throws IOException {
		 switch (q.getQuestionType()) {
			case MoodleMatching:
				for (SubQuestion sq: q.getSubQuestions()) {
					for (Answer a: sq.getAnswers()) {
						a.setAnswerServer("");
						a.setAnswerServerImg("");
					}
				}
				break;
			case MoodleMultichoice:
			case MoodleTrueFalse:
				for (Answer a : q.getFirstAnswers()) { a.setServerCB(false); }
				break;
			default:
		 }		
	}
	
	/**
	 * Returns null without detail or question, or when the attempt is finished. The answer is
	 * saved, the attempt's points are recomputed, and the attempt is merged and marked. It is then
	 * reloaded with its start time kept.
	 */
	public TestAntwort storeAnswerDetail(TestDetail.AnswerMode mode) {
		if (detail==null) return null;
    	if (q==null) return null;
    	// Testversuch ist schon geschlossen!
    	TestAntwort a;
    	if (testVersuch!=null) {
			if (testVersuch.isFinished()) {
				return null;
			}
			
			testVersuch.clearTestDetailsSorted();
		}
		try {
			a = detail.saveAnswer(mode,q,false);
		} catch (Exception e) { 
			Msg.err(e.getMessage(),"");
			return null; }
		if (a==null || a.getTestDetail()==null) return null;
		TestVersuch v = a.getTestDetail().getTestVersuch();
		v.calcPoints();

		try {
			if (localMode != LocalMode.fragesammlung) {
				utx.begin();
					v = em.merge(v);
				utx.commit();

				if (localMode != LocalMode.fragesammlung) {
					utx.begin();
						v.markTestVersuch(em);
					utx.commit();
				}				
				
				Date start = testVersuch.getStart();
				v = TestVersuch.find(v.getId(), em);
				v.setStart(start);
				setTestVersuch(v);
			} 

			return a;
		} catch (NotSupportedException | SystemException | SecurityException | IllegalStateException
				| HeuristicMixedException | HeuristicRollbackException | RollbackException e) {
		  	try { utx.rollback(); } 
		  	catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err(e.getMessage(),e.getStackTrace().toString());
			e.printStackTrace();
		}
		return null;
	}
	
	public void recalcPointsSubquestions() {
		getLastAnswer().recalcPointsSubquestions();
	}
	
	/**
	 * Request parameters x, y and sq give click position and sub-question name. For editor plugins
	 * the click is sent as a left-mouse event, and the solution and rendered image are updated.
	 * Any failure is ignored.
	 */
	public void reloadPluginImage() {
		ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
		Map<String, String> params = context.getRequestParameterMap();
		try {
			double x = Double.parseDouble(params.get("x"));
			double y = Double.parseDouble(params.get("y"));
			String qName = params.get("sq");
			SubQuestion sq=null;
			for (SubQuestion subQ: q.getSubQuestions())
				if (subQ.getName().equals(qName)) {
					sq=subQ;
					break;
				}
			if (sq==null) return;
			QuestionPlugin pi = sq.getPlugin();
			
			// LetoEditor
			if (pi instanceof QuestionPluginLE) {
				QuestionPluginLE qp = (QuestionPluginLE) pi;				
				PluginEvent ev = new PluginEvent(PluginEvent.TYP.MOUSELEFT,x,y);
				qp.LEevent(ev);
				sq.getFirstAnswer().setServerTXT(qp.LEgetLoesung());
				VarHash var = sq.getParent().getVars();
				sq.setPluginInputImage(qp.getLEImage(sq,var).getImageWeb(null,true));				
			}			
		} catch (Exception e) {
			return;
		}		
	}

	/**
	 * The definition is "class;#;name;#;params", with params optional. The class needs a
	 * (String,String) constructor; the CDI bean named by the plugin's input handler then receives
	 * the full definition.
	 */
	public void setPluginDef(String piDef) {
		String parameters[] = piDef.split(";#;");
		try {
			String className=parameters[0];
			String name=parameters[1];
			String params="";
			try {
				params=parameters[2];
			} catch(Exception e) { }
			
			Class<?> c = Class.forName(className);
			Constructor<?> constructor;
			constructor = c.getConstructor(new Class[]{String.class,String.class});
			QuestionPluginJSF pi = (QuestionPluginJSF)constructor.newInstance(name,params);
			
			BeanManager bm = CDI.current().getBeanManager();			
			Bean<?> bean = bm.getBeans(pi.getHandlerNameInput()).iterator().next();
			CreationalContext<?> ctx = bm.createCreationalContext(bean);
			PluginHandlerInput piHandler = (PluginHandlerInput) bm.getReference(bean, PluginHandlerInput.class, ctx);
			if (bean!=null) piHandler.setPluginDef(piDef);
			
			
		} catch (Exception e) { }
		
	}
	
	/**
	 * Skips parsing when the input is unchanged, then updates the hint and asks MathJax to typeset
	 * again.
	 */
	public void setTexPrev(SubQuestion sq) {
		String text = sq.getAnswerTextSubQuest();
		if (oldInputText.equals(text)) return; 
		oldInputText=text;
		String tex = sq.parseEingabeTex(text);
		setErgTexPrev(tex);
		PrimeFaces.current().ajax().update("inpTip");		  							  
		PrimeFaces.current().executeScript("MathJax.Hub.Queue(['Typeset',MathJax.Hub]);");
	}
	
	public void setTexPrevFromAnswer(Answer a) {
		String text = a.getServerTXT();
		if (oldInputText.equals(text)) return; 
		oldInputText=text;
		String tex = a.getParent().parseEingabeTex(text);
		setErgTexPrev(tex);
		PrimeFaces.current().ajax().update("inpTip");		  							  
		PrimeFaces.current().executeScript("MathJax.Hub.Queue(['Typeset',MathJax.Hub]);");
	}

	/**
	 * Ids like "questionForm:drag:3:dragArea" carry numbers: the drag number picks an answer text,
	 * the drop number picks the sub-question whose first answer receives it.
	 */
	public void onClozeDrop(DragDropEvent event) {
		Pattern p = Pattern.compile("questionForm:((drag)|(drop)):(?<nr>\\d+):((drag)|(drop))Area");
		try {
			Matcher m1 = p.matcher(event.getDragId());
			if (!m1.matches()) return;
			int dragId=Integer.parseInt(m1.group("nr"));
			Matcher m2 = p.matcher(event.getDropId());
			if (!m2.matches()) return;
			int dropId=Integer.parseInt(m2.group("nr"));
			
			String from = q.getAnswerTexte().get(dragId);
			Answer to = q.getSubQuestions().get(dropId).getFirstAnswer();					
			to.setAnswerServer(from);
			to.setAnswerServerImg(from);
			to.setServerTXT(from);
			
			
		} catch (Exception e) {
			return;
		}		
	}

	/**
	 * Invalid or missing "imgNr" resets the index to -1.
	 */
	public void setFileNr() {		
		Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		String nr = params.get("imgNr");
		try {			
			this.fileNr=Integer.parseInt(nr);
		} catch (Exception e) {
			this.fileNr=-1;
		}
	}
	
	public void downloadFile() {		
		if (fileNr<0) return;
		try {
			if (q.getQuestionText().getFilesSize()< fileNr) return;
			MoodleFile f = q.getQuestionText().getfile(fileNr);
			loadMoodleFile(f);
		} catch (Exception e) { }
	}
	
	/**
	 * Stored content is MIME base64 and is decoded before download.
	 */
	public void loadMoodleFile(MoodleFile f) {
		byte[] img= null;
		byte[] b = f.getImage().getInhalt().getBytes();		
		img = Base64.getMimeDecoder().decode(b);
		Tools.download(img, f.getFileType(), f.getFilename());
	}
	
	/**
	 * For tests that must not be left, a window change ends the open attempt as focus lost,
	 * rebuilds the test page and drops the attempt; not in fragesammlung mode.
	 */
	public void windowChange() {		
		if (testVersuch==null || !testVersuch.getTest().isDontLeave() || testVersuch.isFinished() 
				|| localMode==LocalMode.fragesammlung) return;
		try {
			testVersuch.setFinished(true);
			testVersuch.setFocusLost(true);
			utx.begin();
				testVersuch = em.merge(testVersuch);
			utx.commit();
			main.createTest(testVersuch.getTest().getActivity(),false);
			testVersuch=null;			
			PrimeFaces.current().ajax().update("main","questList");
			PrimeFaces.current().executeScript("MathJax.Hub.Queue(['Typeset',MathJax.Hub]);");
		} catch (NotSupportedException | SystemException | SecurityException | IllegalStateException
				| RollbackException | HeuristicMixedException | HeuristicRollbackException e) {
		  	try { utx.rollback(); } 
		  	catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err(e.getMessage(),e.getStackTrace().toString());
		    e.printStackTrace();
		}
	}
	
	/**
	 * Without a detail, a preview is loaded from the id in loadDetail when it is positive.
	 */
	public Question getQuestion() {
		if (detail==null) {
			try {
				long qID = loadDetail.getId();
				if (qID > 0) selQuestionPreview(qID, "");
			} catch (Exception e) { }
			if (detail==null) return null;
		}
		if (detail.getFrage()==null ) return null; 
		q = detail.getFrage().getQuestion();
		return q;
	}
   
	public void setDetail(TestDetail detail) {
		this.detail = (detail == null) ? null : TestDetail.find(detail.getId(), em);
		if (detail != null && detail.getFrage() != null) 
			selQuestion(detail,true);
		else 
			q=null;
	}
	
    public void showFeedbackInDialog(TestDetail detail) {
    	setDetailFeedback(detail);
        Map<String,Object> options = new HashMap<String, Object>();
        options.put("modal", true);
        options.put("draggable", true);
        options.put("resizable", true);
        options.put("height", height);
        options.put("width", width);
        options.put("contentWidth", "100%");
        options.put("contentHeight", "100%");
        options.put("closable", false);
        options.put("includeViewParams", true);
        options.put("closeOnEscape", true);        
        PrimeFaces.current().dialog().openDynamic("/letto/views/tests/questionResult", options, null);
    }	
	
    public void closeResultsDialog() {
    	clear();
        PrimeFaces.current().dialog().closeDynamic(null);
        validation=false;
    }
    
   /**
    * Adds an empty answer when none exists so the result view has something to show, switches to
    * results mode, and clears the changed flag so only later manual edits are saved on navigation.
    */
   public void setDetailFeedback(TestDetail detail) {
   	setDialogSize();
   	   // Dummy-Antwort anlegen, damit die Auswertung auch ohne vorhandene Antwort angezeigt wird
	   if (detail.getTestAntworten().size()==0) detail.getTestAntworten().add(new TestAntwort(detail));	   
	   setShowMode(RESULTS);
	   this.detail = (detail == null) ? null : TestDetail.find(detail.getId(), em);
		if (detail != null && detail.getFrage() != null) {
			selQuestion(detail,true);
		}	
		else 
			q=null;
		this.detail.setChanged(false);
   }
   
   /**
    * The setting is "width;height", for example "1200;800"; values that don't parse leave the
    * defaults, or the width alone if only the height fails.
    */
   public void setDialogSize() {
   	width=1000;
   	height=600;
   	String size = (String) config.get("dialogSize");
   	String d[]=size.split(";");
   	try {
   		width=Integer.parseInt(d[0]);
   		height=Integer.parseInt(d[1]);
   	} 
   	catch (Exception e) { }
   }

	public void clear() {
		detail=null;
		q=null;
	}	
	
	public Object[] createArray(int size) {
		return new Object[size];
	}
	
	/**
	 * Returns the value, then increments the counter shared by all sessions.
	 */
	public int getCount() { 
		return count++;
	}
	
	public TestAntwort getAnswer() {
		return getLastAnswer();
	}

	public TestDetail getDetail() {
    	return detail;
    }

	public boolean isValidation() {
		return validation;
	}

	public void setValidation(boolean validation) {
		this.validation = validation;
	}

	public Question getQ() {
		return q;
	}

	public void setQ(Question q) {
		this.q = q;
	}

	public String getErgTexPrev() {
		return ergTexPrev;
	}

	public void setErgTexPrev(String ergTexPrev) {
		this.ergTexPrev = ergTexPrev;
	}

	public List<FileOnFileSystem> getFilesOnFilesystem() {
		return filesOnFilesystem;
	}

	public void setFilesOnFilesystem(List<FileOnFileSystem> filesOnFilesystem) {
		this.filesOnFilesystem = filesOnFilesystem;
	}

	public BarChartModel getProzentAuswertung() {
		return prozentAuswertung;
	}

	public void setProzentAuswertung(BarChartModel prozentAuswertung) {
		this.prozentAuswertung = prozentAuswertung;
	}

	public BarChartModel getNotenAuswertung() {
		return notenAuswertung;
	}

	public void setNotenAuswertung(BarChartModel notenAuswertung) {
		this.notenAuswertung = notenAuswertung;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public boolean isShowQuestionResult() {
		return showQuestionResult;
	}

	public void setShowQuestionResult(boolean showQuestionResult) {
		this.showQuestionResult = showQuestionResult;
	}

	public String getUpdateResultTable() {
		return updateResultTable;
	}

	public void setUpdateResultTable(String updateResultTable) {
		this.updateResultTable = updateResultTable;
	}

	public SubQuestion getSq() {
		return sq;
	}

	public void setSq(SubQuestion sq) {
		this.sq = sq;
	}

	public boolean isShowFotoAnswer() {
		return showFotoAnswer;
	}

	public void setShowFotoAnswer(boolean showFotoAnswer) {
		this.showFotoAnswer = showFotoAnswer;
	}

	public boolean isShowClipAnswer() {
		return showClipAnswer;
	}

	public void setShowClipAnswer(boolean showClipAnswer) {
		this.showClipAnswer = showClipAnswer;
	}

	public List<BpSammlungLizenzInfo> getLizenzInfo() {
		return lizenzInfo;
	}

	public void setLizenzInfo(List<BpSammlungLizenzInfo> lizenzInfo) {
		this.lizenzInfo = lizenzInfo;
	}

	public String getPayServer() {
		return payServer;
	}

	public void setPayServer(String payServer) {
		this.payServer = payServer;
	}

	public String getPasswortTest() {
		return passwortTest;
	}

	public void setPasswortTest(String passwortTest) {
		this.passwortTest = passwortTest;
	}

	public String getExportMode() {
		return exportMode;
	}

	public void setExportMode(String exportMode) {
		this.exportMode = exportMode;
	}

	public boolean isCopyDialog() {
		return copyDialog;
	}

	public void setCopyDialog(boolean copyDialog) {
		this.copyDialog = copyDialog;
	}

	/**
	 * Run mode of the handler: `fragesammlung` keeps most changes in memory; `lokal` always allows
	 * checking.
	 */
	public enum LocalMode {
		lokal,
		normal,
		fragesammlung
	}

	public String getTextFeedback() {
		return textFeedback;
	}

	public void setTextFeedback(String textFeedback) {
		this.textFeedback = textFeedback;
	}


	
}
