package daten.database;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TestNoteTest {

    @Test
    void getNote() {
        // Qualified because JUnit's Test is imported under the simple name.
        daten.database.Test t = new daten.database.Test();
        // without a grading scale of its own the five Austrian grades, the limit belongs to the lower grade
        assertEquals("Sehr Gut", t.getNote(88.6));
        assertEquals("Gut", t.getNote(88.5));
        assertEquals("Genügend", t.getNote(50.01));
        assertEquals("Nicht Genügend", t.getNote(50));
        Beurteilungsart ba = new Beurteilungsart();
        new Bewertungen("+", "bestanden", 100, 60, ba);
        new Bewertungen("-", "nicht bestanden", 40, 10, ba);
        // With its own scale the default grades no longer apply.
        t.setBeurteilungsart(ba);
        assertEquals("bestanden", t.getNote(60));
        // below every limit: the lowest grade
        assertEquals("nicht bestanden", t.getNote(5));
    }
}
