/*
 * Loads a question holding one clock plug-in sub-question whose answer is "09:05", then checks the
 * JSF input page and the scoring. The exact time earns the full grade of 2. Another time or an
 * empty entry is scored wrong with 0 points.
 */
package plugins.uhr;

import at.letto.math.VarHash;
import daten.database.Answer;
import daten.database.Question;
import daten.database.SQMODE;
import daten.database.Score;
import daten.database.SubQuestion;
import daten.moodle.ScoreInfo;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class UhrTest {

    /** Frage mit dem Uhr-Plugin "uhr" und einer Teilfrage, deren Lösung "09:05" ist. */
    @Test
    void uhrzeitWirdRichtigUndFalschBewertet() {
        Question q = new Question();
        q.setPlugins("[PI uhr Uhr \"\"]");
        SubQuestion sq = new SubQuestion(q);
        sq.setName("a");
        sq.setMode(SQMODE.PLUGIN);
        sq.setPluginInfo("uhr;");
        sq.setGrade(2);
        // The answer is a formula: = followed by the quoted expected time.
        sq.getAnswers().add(new Answer(sq, "=\"09:05\""));
        q.getSubQuestions().add(sq);
        // loadQuestion runs before the plug-in checks below, and the test expects an empty string
        // from it.
        assertEquals("", q.loadQuestion(0, "", null, null));
        assertTrue(sq.isPluginJSF());
        assertEquals("uhr/uhr.xhtml", ((Uhr) sq.getPlugin()).getJsfRessourceInput());

        ScoreInfo ok = sq.score("09:05", null, new VarHash());
        assertEquals(Score.OK, ok.status);
        assertEquals(2.0, ok.punkte, 1e-9);
        assertEquals("Wert:09:05", ok.getHtmlScoreInfo());
        ScoreInfo falsch = sq.score("09:50", null, new VarHash());
        assertEquals(Score.FALSCH, falsch.status);
        assertEquals(0.0, falsch.punkte, 1e-9);
        assertEquals(Score.FALSCH, sq.score("", null, new VarHash()).status);
        // the entered text is shown as text, not as markup
        assertEquals("Wert:09:05 &lt; 10:00", sq.score("09:05 < 10:00", null, new VarHash()).getHtmlScoreInfo());
    }
}
