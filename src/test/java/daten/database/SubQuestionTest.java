package daten.database;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.StringJoiner;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.junit.jupiter.api.Test;

/** Grading of answers as a student's answer is scored: TestDetail.saveAnswer -> SubQuestion.score. */
class SubQuestionTest {

    /** Adds a subquestion worth 4 points; answers "text§answer§fraction[§einheit[§toleranz]]". */
    static SubQuestion teilfrage(Question q, String name, SQMODE mode, String... antworten) {
        SubQuestion sq = new SubQuestion(q);
        sq.setName(name);
        sq.setMode(mode);
        // Every subquestion is worth 4 points, so a full answer scores 4.0 and a half one 2.0.
        sq.setGrade(4);
        q.getSubQuestions().add(sq);
        for (String s : antworten) {
            // "U/R§§100§mA§2%" splits into U/R, "", 100, mA, 2%. The empty answer is kept because
            // later fields follow it; unit and tolerance are optional.
            String[] p = s.split("§");
            Answer a = new Answer(sq);
            a.setText(p[0]);
            a.setAnswer(p[1]);
            // The fraction is in percent: 100 is full, 50 half, and a negative share takes points
            // off.
            a.setFraction(Double.parseDouble(p[2]));
            if (p.length > 3) a.setEinheit(p[3]);
            if (p.length > 4) a.setToleranzString(p[4]);
            sq.getAnswers().add(a);
        }
        return sq;
    }

    /** A question of a test attempt, worth the points of its subquestions. */
    static TestDetail detail(Question q, boolean abzugBeiMehrfachantwort) {
        TestFrage f = new TestFrage();
        f.setQuestion(q);
        f.setPoints(q.getPunkte());
        TestVersuch v = new TestVersuch();
        // Qualified because JUnit's Test annotation holds the simple name.
        v.setTest(new daten.database.Test());
        v.getTest().setAbzugBeiMehrfachantwort(abzugBeiMehrfachantwort);
        TestDetail td = new TestDetail();
        td.setFrage(f);
        td.setTestVersuch(v);
        return td;
    }

    /** As TestHandler: load the question, show the last answer, take the inputs (one per subquestion), save and score. */
    static String antworte(TestDetail td, String... eingaben) {
        Question q = td.getFrage().getQuestion();
        q.loadQuestion(td.getSelektor(), td.getDataset(), null, null);
        // The last saved answer is restored before the inputs overwrite it; the i-th input goes to
        // the i-th subquestion.
        td.getFrageMitAntworten(q);
        for (int i = 0; i < eingaben.length; i++) q.getSubQuestions().get(i).setAnswerTextSubQuest(eingaben[i]);
        TestAntwort a = td.saveAnswer(TestDetail.AnswerMode.beurteilen, q, false);
        return a.getBewertung() + " " + a.getPoints();
    }

    /** Each input answered in a new attempt. */
    static String bewerte(Question q, String... eingaben) {
        StringJoiner s = new StringJoiner(", ");
        // A new TestDetail per input, so no input counts as a changed answer.
        for (String e : eingaben) s.add(antworte(detail(q, false), e));
        return s.toString();
    }

    static Question strom(String einheit) {
        Question q = new Question();
        q.getDatasetDefinitions().add(new MoodleDatasetDefinition(q, "U", "12", "V"));
        q.getDatasetDefinitions().add(new MoodleDatasetDefinition(q, "R", "4k", "Ohm"));
        // 12 V / 4 kΩ = 3 mA; 2 % allows 2.94 to 3.06 mA, and 0.00305 A is 3.05 mA.
        teilfrage(q, "I", SQMODE.CALCULATED, "U/R§§100§" + einheit + "§2%");
        return q;
    }

    @Test
    void berechnetMitEinheitUndToleranz() {
        // stored and read back as the test reads its questions
        EntityManagerFactory emf = Persistence.createEntityManagerFactory("test");
        EntityManager em = emf.createEntityManager();
        try {
            Question q = strom("mA");
            em.getTransaction().begin();
            em.persist(q);
            em.getTransaction().commit();
            // Cleared so that findId reads the question back from the database, not the cached
            // object.
            em.clear();
            q = Question.findId(q.getId(), em);
            // right, other prefix 1.7 % off (2 % tolerance), wrong unit (unit penalty 25 %), 3.3 % off, empty
            assertEquals("OK 4.0, OK 4.0, EINHEITENFEHLER 3.0, FALSCH 0.0, FALSCH 0.0", bewerte(q, "3mA", "0.00305 A", "3mV", "3.1mA", ""));
        } finally {
            em.close();
            emf.close();
        }
    }

    @Test
    void erzwungeneEinheit() {
        // a bare number counts in the forced unit with unit penalty, another prefix is wrong
        assertEquals("OK 4.0, EINHEITENFEHLER 3.0, FALSCH 0.0", bewerte(strom("mA;force=FORCE"), "3mA", "3", "0.003A"));
    }

    @Test
    void folgefehlerUndAbzugBeiMehrfachantwort() {
        Question q = strom("mA");
        teilfrage(q, "P", SQMODE.CALCULATED, "U*I§§100§mW");
        // One TestDetail for all three answers, with abzugBeiMehrfachantwort on, so each answer
        // changes the one before.
        TestDetail td = detail(q, true);
        // P is right with the student's wrong I
        assertEquals("TEILWEISE_OK 4.0", antworte(td, "4mA", "48mW"));
        // changed answers lose 10 % (Question.abzug) of what they gain
        assertEquals("TEILWEISE_OK 3.6", antworte(td, "3mA", "48mW"));
        // Both are right, since 12 V × 3 mA = 36 mW: 8 × 0.9 = 7.2.
        assertEquals("MEHRFACHANTWORT_OK 7.2", antworte(td, "3mA", "36mW"));
    }

    @Test
    void mehrfachUndEinfachAuswahl() {
        Question q = new Question();
        SubQuestion sq = teilfrage(q, "a", SQMODE.MULTICHOICE, "A§§50", "B§§0", "C§§50", "D§§-100");
        // One 1 or 0 per answer, in order. A and C give 100 %, A alone 50 %, and A, C and D give
        // 50 + 50 − 100 = 0 %.
        assertEquals("OK 4.0, TEILWEISE_OK 2.0, FALSCH 0.0", bewerte(q, "1<n>0<n>1<n>0", "1<n>0<n>0<n>0", "1<n>0<n>1<n>1"));
        // Streng: a ticked answer worth 0 % makes all wrong
        sq.setSchwierigkeit(Schwierigkeit.Streng);
        // A, B and C would reach 100 %, but B is worth 0 %.
        assertEquals("FALSCH 0.0", bewerte(q, "1<n>1<n>1<n>0"));
        q = new Question();
        teilfrage(q, "a", SQMODE.SINGLECHOICE, "Wien§§100", "Graz§§0", "Linz§§50");
        assertEquals("OK 4.0, TEILWEISE_OK 2.0, FALSCH 0.0", bewerte(q, "Wien", "Linz", "Graz"));
    }

    @Test
    void zuordnung() {
        Question q = new Question();
        SubQuestion sq = teilfrage(q, "a", SQMODE.ZUORDNUNG, "Wien§Österreich§100", "Bern§Schweiz§100", "Rom§Italien§100", "Paris§Frankreich§100");
        // Right sides only, in the order of the answers. The last two are swapped, so two pairs
        // are right and two wrong.
        String zweiFalsch = "Österreich<n>Schweiz<n>Frankreich<n>Italien";
        // Normal: each wrong pair takes off a right one
        assertEquals("OK 4.0, FALSCH 0.0", bewerte(q, "Wien<d>Österreich<n>Bern<d>Schweiz<n>Rom<d>Italien<n>Paris<d>Frankreich", zweiFalsch));
        sq.setSchwierigkeit(Schwierigkeit.Mild);
        assertEquals("TEILWEISE_OK 2.0", bewerte(q, zweiFalsch));
    }

    @Test
    void textUndRegulaererAusdruck() {
        Question q = new Question();
        SubQuestion sq = teilfrage(q, "a", SQMODE.TEXT, "Wien§§100", "Vienna§§50");
        // Surrounding spaces and case are ignored; Vienna is worth 50 %.
        assertEquals("OK 4.0, TEILWEISE_OK 2.0, FALSCH 0.0", bewerte(q, " wien ", "Vienna", "Graz"));
        // forced: case counts
        sq.getAnswers().get(0).setEinheit(";force=FORCE");
        assertEquals("FALSCH 0.0", bewerte(q, "wien"));
        q = new Question();
        teilfrage(q, "a", SQMODE.REGEXP, "K(ö|o)ln§§100", "\\d+ ?m§§50");
        // whole input, case and umlauts (oe) ignored
        assertEquals("OK 4.0, TEILWEISE_OK 2.0, FALSCH 0.0", bewerte(q, "koeln", "12 m", "12 m x"));
    }

    @Test
    void ipAdresse() {
        Question q = new Question();
        teilfrage(q, "a", SQMODE.CALCULATED, "\"192.168.1.10\"§§100§IP");
        // all four bytes count
        assertEquals("OK 4.0, FALSCH 0.0, FALSCH 0.0", bewerte(q, "192.168.1.10", "10.168.1.10", "192.168.1.11"));
    }
}
