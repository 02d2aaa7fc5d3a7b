package melnoRa;

import static org.junit.jupiter.api.Assertions.*;

import at.letto.tools.service.implementation.BaseImageService;
import at.letto.tools.threads.LettoTimer;

import daten.database.*;
import daten.moodle.ClozePart;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import letto.TestHandler;
import letto.TestTransaction;
import letto.config.application.ConfigApplication;
import letto.login.Login;

import melnoRa.dialoge.ConfigBean;
import melnoRa.questions.MultiChoiceBean;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import plugins.QuestionPlugin;
import plugins.schaltung.Zp;

/** Fragen-Editor mit Vorschau (moodleweb, multichoice), Plug-ins einer Frage (plugin), Hilfe (help) */
class EditorTest {

	static EntityManagerFactory emf;
	static EntityManager em;

	@BeforeAll static void start() { emf = Persistence.createEntityManagerFactory("test"); em = emf.createEntityManager(); }

	@AfterAll static void ende() { em.close(); emf.close(); }

	/** speichert wie LettoWeb.save (merge) und liest wie showQuestion neu */
	static Question speichern(Question q) throws Exception {
		TestTransaction utx = new TestTransaction(em);
		utx.begin();
		q = em.merge(q);
		utx.commit();
		// Reading back through findId shows what a later reload of the question would show.
		return Question.findId(q.getId(), em);
	}

	@Test
	void berechneteFrage() throws Exception {
		TestSeite seite = TestSeite.neu();
		LettoWeb lw = new LettoWeb();
		Question q = new Question();
		lw.setQ(q);
		lw.addSubQuestion();
		lw.addDataset();
		MoodleDatasetDefinition d = q.getDatasetDefinitions().get(0);
		d.setName("U");
		d.setEinheit("V");
		q.getFirstAnswers().get(0).setText("2*U");
		q.getFirstAnswers().get(0).setEinheit("mV");
		q.getQuestionText().setText("U = {U}, 2U = [Q1]");
		// geändert: Nachfrage vor dem Verlassen; ohne Namen nicht gespeichert und die vorgemerkte Aktion nicht ausgeführt
		assertFalse(lw.saveQuestion());
		// The save dialog is the only script queued on the page.
		assertEquals("[PF('saveQuestionDialog').show();]", seite.skripte.toString());
		MultiChoiceBean mc = new MultiChoiceBean();
		lw.callFunction(mc, "changeView");
		String m = TestSeite.meldungen(lw::saveAndContinue);
		assertTrue(m.contains("Die Frage wurde nicht gespeichert! Der Name der Frage fehlt!"), m);
		assertEquals(MultiChoiceBean.Anzeige.CheckboxFeedback, mc.getView());
		lw.discardAndContinue();   // "Verwerfen" führt sie aus
		assertEquals(MultiChoiceBean.Anzeige.Checkbox, mc.getView());
		// After the changes are discarded, saving no longer stops to ask.
		assertTrue(lw.saveQuestion());

		q.setName("Spannung");
		q = speichern(q);
		// Vorschau mit Datensatz 1, wie die Fragensammlung sie über den TestHandler zeigt: Angabe bis zur Lücke,
		// Lösung in der Einheit der Antwort; Prüfen beurteilt die Eingabe wie im Test
		BeurteilungsartGlobal ohneGrenze = new BeurteilungsartGlobal();
		ohneGrenze.setOnline(true);
		// A single online grading scheme for the test handler.
		ConfigApplication ca = TestTransaction.inject(new ConfigApplication(), "onlineTests", List.of(ohneGrenze));
		Login l = TestTransaction.inject(new Login(), "conf", ca);
		TestHandler th = TestTransaction.inject(new TestHandler(), "l", l, "confAplication", ca,
				"config", new ConfigBean() { @Override public Object get(String key) { return null; } });
		TestTransaction.inject(lw, "login", l, "test", th);
		lw.setQ(q);
		lw.setDatasetNr(1);
		lw.paintVorschau();
		assertEquals("", lw.getVorschau());
		ClozePart p = th.getQ().getClozeQuestions().get(0);
		// The answer 2*U is shown in mV while U is in V, so the value is 2000·U rounded; U = 1.5
		// gives "3000 mV".
		String u = d.getWert(1), wert = Long.toString(Math.round(2000 * Double.parseDouble(u)));
		assertEquals("U = " + u + " V, 2U = ", p.getAngabe());
		assertEquals(wert + " mV", p.getSq().getKorrekteLoesung());
		// The right value with the right unit scores OK, the wrong unit gives EINHEITENFEHLER, and
		// an empty input gives FALSCH.
		for (String[] e : new String[][] { { wert + " mV", "OK" }, { wert + " mA", "EINHEITENFEHLER" }, { "", "FALSCH" } }) {
			p.getSq().setAnswerTextSubQuest(e[0]);
			lw.pruefen();
			assertEquals(e[1], p.getSq().getScored().name(), e[0]);
		}
	}

	@Test
	void multipleChoice() throws Exception {
		Question q = new Question();
		q.setQuestionType(QuestionType.MoodleMultichoice);
		SubQuestion sq = q.getFirstSubquestion();
		sq.setMode(SQMODE.MULTICHOICE);
		sq.getAnswers().add(new Answer(sq, "=Ohm"));
		sq.getAnswers().add(new Answer(sq, "Volt"));
		q = speichern(q);
		// der Editor füllt auf 20 Zeilen auf, ohne dass die Frage als geändert gilt; eine Eingabe darin ändert sie
		new MultiChoiceBean().setQuestion(q);
		// The two stored answers are padded to 20 rows.
		assertEquals(20, q.getFirstAnswers().size());
		assertFalse(q.isChanged());
		q.getFirstAnswers().get(2).setText("Ampere");
		assertTrue(q.isChanged());
		new MultiChoiceBean().setQuestion(q);   // die Seite wird neu gezeigt: die Eingabe bleibt eine Änderung
		assertTrue(q.isChanged());
		// Empty rows are removed before saving, so only the three filled answers remain, in their
		// order.
		q.removeEmptyAnswers();   // wie LettoWeb.save
		assertEquals("Ohm Volt Ampere", String.join(" ", speichern(q).getFirstAnswers().stream().map(Answer::getText).toArray(String[]::new)));
	}

	@Test
	void plugins(@TempDir File dir) {
		// Plug-in images are written below the temporary folder.
		ConfigApplication.pluginImageService = new BaseImageService(dir.getPath(), "plugins", false);
		Question q = new Question();
		q.setPlugins("[PI gs Gsr \"U1,R1\"]");
		PluginHandler plugin = new PluginHandler();
		plugin.setPluginList(q.getPluginList());   // wie init
		// The unknown type adds no entry. The Zp plug-in is named Plugin2, next to the existing
		// gs.
		for (String typ : new String[] { "Zp", "Unbekannt" }) {
			plugin.setPluginTyp(typ);
			plugin.addPlugin();
		}
		assertEquals("[gs, Plugin2]", plugin.getPluginList().keySet().toString());
		// The trailing space is dropped when the plug-in string is built.
		plugin.getPluginList().get("Plugin2").setTempConfig("R1+C1 ");
		// wie ok: die Definitionen in die Frage, die Plug-ins legen ihre Datensätze an (über LettoQuestion gefunden)
		q.setPlugins(plugin.getPluginString().trim());
		assertEquals("[PI gs Gsr \"U1,R1\"],[PI Plugin2 Zp \"R1+C1\"]", q.getPlugins());
		for (QuestionPlugin p : q.getPluginList().values()) TestHandler.execWithTimer(p, LettoTimer.getSelQuestionTimer(), "generateDatasets", q);
		List<String> ds = new ArrayList<>();
		for (MoodleDatasetDefinition d : q.getDatasetDefinitions()) ds.add(d.getName());
		// Together the plug-ins add these five dataset definitions, in this order.
		assertEquals(List.of("UQ1", "R1", "C1", "US1", "f"), ds);
		// Bild des Plug-ins in der Vorschau
		assertEquals("", q.loadQuestion(0, "", null, null));
		String img = q.getHtmlText("[PIG Plugin2 \"S\"/]", true);
		assertTrue(img.startsWith("<img style=\"width:100%\" src='data:image/png;base64,"), img);
	}

	static String seite(String pfad) throws Exception {
		try (InputStream in = EditorTest.class.getResourceAsStream(pfad)) {
			// The page is read as UTF-8 and trimmed, because the help text is compared trimmed.
			return new String(in.readAllBytes(), "UTF-8").trim();
		}
	}

	@Test
	void hilfe() throws Exception {
		HelpBean help = new HelpBean();
		Question q = new Question();
		q.setQuestionType(QuestionType.MoodleMultichoice);
		help.loadHelpQuestion(q);
		assertEquals("MoodleMultichoice<br/>" + seite("/help/de/MoodleMultichoice.html"), help.getHelp().trim());
		// Präfix bis ":" fällt weg, weitere Pfadteile groß angehängt; unbekannte Stichworte nur maskiert
		help.loadHelp("tb:Test/question");
		assertEquals("TestQuestion<br/>" + seite("/help/de/TestQuestion.html"), help.getHelp().trim());
		// Markup in an unknown keyword comes back escaped.
		help.loadHelp("<b>");
		assertEquals("&lt;b&gt;", help.getHelp());
		help.loadParserHelp();
		assertFalse(help.getHelp().isEmpty());
		// Plug-in help starts with the first page of the plug-in and ends with its second.
		help.loadPluginHelp(new Zp("zp", ""));
		assertTrue(help.getHelp().startsWith(seite("/plugins/schaltung/Zp1.html")), help.getHelp());
		assertTrue(help.getHelp().trim().endsWith(seite("/plugins/schaltung/Zp2.html")), help.getHelp());
		// Hilfefenster im Browser; Eingabefelder (inpN) haben eine gemeinsame Seite
		TestSeite s = TestSeite.neu();
		help.loadHelpNew("editmode");
		// Every inpN field opens the same shared page.
		help.loadHelpNew("inp3");
		assertEquals("[openHelpInBrowser('editmode'), openHelpInBrowser('Eingabe von Resultaten in Letto')]", s.skripte.toString());
	}
}
