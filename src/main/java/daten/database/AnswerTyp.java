package daten.database;

/**
 * Kind of expected answer.
 */
public enum AnswerTyp {NUM,  // numerische Antwort
                        CALC, // algebraische Antwort
                        TEXT, // allgemeiner Text
                        AUTO} // Wenn Antwort nur einfach "enclosed.."\? sein soll
