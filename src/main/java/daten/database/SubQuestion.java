/*
 * Holds one gradable part of a question: its points, its answer mode, its answers and its
 * competence links, persisted through JPA. It also carries the state of one attempt in transient
 * fields, such as the raw input, the display order of matching elements and the last score.
 * Instances are built from cloze text, from two XML dialects or from the short bracket notation,
 * and are written back to the same formats and to LaTeX. Student input arrives as one string,
 * which setAnswerTextSubQuest splits onto the answers according to the mode, and
 * getAnswerTextSubQuest joins it again. score runs the per-mode grading, and for calculated
 * answers it uses parseAnswer and scoreAnswer. Setters that change persisted data call setChanged,
 * which only forwards to the parent question.
 */
package daten.database;

import at.letto.globalinterfaces.LettoPlugin;
import at.letto.globalinterfaces.LettoSubQuestion;
import at.letto.math.VarHash;
import at.letto.math.Werte;
import at.letto.math.calculate.CalcBewertung;
import at.letto.math.calculate.CalcBoolean;
import at.letto.math.calculate.CalcComplex;
import at.letto.math.calculate.CalcComplexEinheit;
import at.letto.math.calculate.CalcDouble;
import at.letto.math.calculate.CalcDoubleEinheit;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcErgebnisAlgebra;
import at.letto.math.calculate.CalcError;
import at.letto.math.calculate.CalcLong;
import at.letto.math.calculate.CalcMatrix;
import at.letto.math.calculate.CalcNumber;
import at.letto.math.calculate.CalcNumerical;
import at.letto.math.calculate.CalcPhysical;
import at.letto.math.calculate.CalcRational;
import at.letto.math.calculate.CalcString;
import at.letto.math.calculate.CalcSymbol;
import at.letto.math.calculate.CalcToleranz;
import at.letto.math.calculate.CalcVector;
import at.letto.math.calculate.Calculate;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.calculate.symbolic.SymbolInfix;
import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.PrintPrecision;
import at.letto.math.einheiten.RechenEinheit;
import at.letto.math.einheiten.RechenEinheitNumeric;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.html.HTMLParser;
import at.letto.tools.tex.Tex;

import daten.moodle.ScoreInfo;
import daten.tools.VectorTools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Transient;
import org.eclipse.persistence.annotations.CascadeOnDelete;

import letto.xml.XMLnode;

import org.primefaces.event.DragDropEvent;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import plugins.PluginHandlerInput;
import plugins.QuestionPlugin;
import plugins.QuestionPluginJSF;
import plugins.QuestionPluginLE;

/**
 * Persisted columns are the grade, mode, shuffle and difficulty settings, name, plugin info,
 * maxima text, answers and competence links; the transient fields below only live for one attempt
 * or rendering pass and are never written to the table.
 */
@Entity
@Table(name = "subquestion")
@NamedQueries(@NamedQuery(name = "SubQuestion.findAll", query = "SELECT q FROM SubQuestion q"))
public class SubQuestion implements LettoSubQuestion, Serializable, Changeable {

    /**
     * An id of 0 means the row has not been persisted yet; equals falls back to object identity in
     * that case, and setId(0) also zeroes the ids of all answers.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "ID", unique = true, nullable = false)
    private long id;

    /**
     * Points this subquestion is worth; answer grades are percentages of it, so grade 2 with an
     * answer grade of 50 gives 1 point in score.
     */
    private double grade;

    /**
     * Selects the branch taken in input splitting, rendering, validation and scoring; a new
     * instance starts as CALCULATED.
     */
    private SQMODE mode = SQMODE.CALCULATED;

    /**
     * Stored by ordinal, so the position of each enum constant is what lands in the column;
     * reordering the constants changes the meaning of stored rows.
     */
    @Enumerated(EnumType.ORDINAL)
    private AntwortenMischen shuffleAnswers = AntwortenMischen.Mischen;

    /**
     * Also stored by ordinal; Streng, Normal and Mild change how wrong picks count in matching and
     * multiple choice scoring and how autoFraction sets wrong answers.
     */
    @Enumerated(EnumType.ORDINAL)
    private Schwierigkeit schwierigkeit = Schwierigkeit.Normal;

    /**
     * Column is limited to 80 characters.
     */
    @Column(length = 80)
    private String name = "";

    /**
     * Encoded as name, optional ":" and button text, then ";" and parameters; the getPlugin* and
     * setPlugin* methods split and rebuild this single string.
     */
    @Lob
    private String pluginInfo = "";

    /**
     * OrderColumn keeps the list order in the database, and that order is what the index-based
     * input formats, the matching order arrays and getFirstAnswer rely on.
     */
    @OneToMany(mappedBy = "parent", orphanRemoval = true, fetch = FetchType.EAGER, cascade = CascadeType.ALL)
    @CascadeOnDelete
    @OrderColumn
    private List<Answer> answers = new Vector<>();


    /**
     * Per-attempt answer rows that point back here; orphan removal and the cascade delete them
     * together with the subquestion.
     */
    @OneToMany(mappedBy = "subQuestionOld", orphanRemoval = true, cascade = CascadeType.ALL)
    @CascadeOnDelete
    private List<TestAnswerSubQuestion> antwortenSubquestionsOld = new ArrayList<>();


    /**
     * Kept as plain text: it is copied, imported and exported but not evaluated anywhere in this
     * class.
     */
    @Lob
    private String maxima = "";

    /**
     * toXHTML, toTex, score, setFirstAnswerText and several other methods call the parent directly
     * without a null check, so those need a parent; setChanged simply does nothing without one.
     */
    @ManyToOne
    @CascadeOnDelete
    private Question parent;

    /**
     * Links to competences with a level; addKompetenz keeps at most one link per competence, and
     * getKompetenzenString sorts this list in place.
     */
    @OneToMany(mappedBy = "subQuestion", cascade = CascadeType.ALL, orphanRemoval = true)
    public List<KompetenzSubquestion> kompetenzenLink = new ArrayList<>();



    /**
     * Result set from outside through setErg; toTex in CALCULATED mode prints it instead of
     * recomputing the correct answers.
     */
    @Transient
    private CalcErgebnis erg;


    /**
     * Editable cells for a matrix answer, sized by setMatrixInput from the first answer's matrix
     * result and turned back into text by matrixInputToString.
     */
    @Transient
    public List<List<Value>> matrixInp = null;

    /**
     * Permutation of indices into the left elements (or into all answers for getAnswersSorted);
     * entry i names which element is shown at position i.
     */
    @Transient
    protected int[] reihenfolge;

    /**
     * Permutation used for the right-hand elements of a matching question, kept separately so
     * either side can be shuffled alone.
     */
    @Transient
    private int[] reihenfolgeZuordnung;

    @Transient
    private String textFeedback = "";

    @Transient
    public CalcErgebnis erg1[];

    /**
     * Status of the last score(TestAntwort, ...) call; toTex picks the answer color from it and
     * getBewertungsImg/getBewertungsColor use it for the display.
     */
    @Transient
    private Score scored = Score.NotScored;

    @Transient
    private String scoreText = "";

    /**
     * Receives the multiple-answer penalty text such as " (-20%)" from score.
     */
    @Transient
    private String scoreInfo = "";

    /**
     * Web image produced by an LE plugin from the current input; exported to Letto XML and
     * imported back from it.
     */
    @Transient
    private String pluginInputImage = "";


    // order of the left and right elements of a matching answer, appended as ":Rf:[..][..]"
    private static Pattern reihenfolgePattern = Pattern.compile(":Rf:\\[([^\\]]*)\\]\\[([^\\]]*)\\]");


    /**
     * Cache built lazily by getMatchingInfos; every change to a matching assignment sets it to
     * null so the next access rebuilds it from the current answers.
     */
    @Transient
    private MatchingInfo matchingInfos = null;

    // ids of the drag and drop areas of a matching question
    @Transient
    private static Pattern dragDropPattern = Pattern.compile("questionForm:mcq:\\d+:((drag)|(drop)):(?<nr>\\d+):((drag)|(drop))Area");

    /**
     * A change is only reported to the parent when the value actually differs; comparing with !=
     * is exact for enum constants.
     */
    public void setShuffleAnswers(AntwortenMischen shuffleAnswers) {
        if (shuffleAnswers != this.shuffleAnswers) setChanged();
        this.shuffleAnswers = shuffleAnswers;
    }

    public void setSchwierigkeit(Schwierigkeit schwierigkeit) {
        if (schwierigkeit != this.schwierigkeit) setChanged();
        this.schwierigkeit = schwierigkeit;
    }

    /**
     * The shuffle choices offered depend on the current mode.
     */
    public List<AntwortenMischen> getAntwortenMischen() {
        return AntwortenMischen.getAntwortenMischen(mode);
    }

    public List<Schwierigkeit> getSchwierigkeiten() {
        return Schwierigkeit.getSchwierigkeiten(mode);
    }

    /**
     * Removes every link to k, not just the first; iterator.remove is used so the list can shrink
     * while it is being walked. Each removed link is deleted in its own transaction when an
     * EntityManager is given; with null only the in-memory list changes.
     */
    public void removeKompetenz(Kompetenz k, EntityManager em) {
        Iterator<KompetenzSubquestion> iterator = kompetenzenLink.iterator();
        while (iterator.hasNext()) {
            KompetenzSubquestion kl = iterator.next();
            if (kl.getKompetenz().equals(k)) {
                iterator.remove();
                setChanged();
                if (em != null) {
                    em.getTransaction().begin();
                    em.remove(kl);
                    em.getTransaction().commit();
                }
            }
        }
    }

    /**
     * Only the first link to k gets the new level; if none exists nothing happens and no change is
     * reported.
     */
    public void changeKompetenz(Kompetenz k, Level level, EntityManager em) {
        for (KompetenzSubquestion kl : kompetenzenLink) {
            if (kl.getKompetenz().equals(k)) {
                kl.setLevel(level);
                if (em != null) {
                    em.getTransaction().begin();
                    em.merge(kl);
                    em.getTransaction().commit();
                }
                setChanged();
                return;
            }
        }
    }

    /**
     * Duplicates are refused: an existing link to k returns early without updating its level, so
     * use changeKompetenz for that. The new link is added before it is persisted, and persisting
     * runs only when an EntityManager is given.
     */
    public void addKompetenz(Kompetenz k, Level level, EntityManager em) {
        for (KompetenzSubquestion kl : kompetenzenLink) {
            if (kl.getKompetenz().equals(k)) return;
        }
        KompetenzSubquestion n = new KompetenzSubquestion(this, k, level);
        getKompetenzenLink().add(n);
        setChanged();
        if (em != null) {
            em.getTransaction().begin();
            em.persist(n);
            em.getTransaction().commit();
        }
    }


    public SubQuestion() {
        // Replaces the Vector from the field initializer with an ArrayList.
        answers = new ArrayList<>();
    }

    public SubQuestion(Question parent) {
        answers = new ArrayList<>();
        this.parent = parent;
    }

    /**
     * Unlike the other constructors this one keeps the Vector from the field initializer; each
     * given answer is re-parented to this instance.
     */
    public SubQuestion(Question parent, Answer... answers) {
        for (Answer a : answers) {
            this.answers.add(a);
            a.setParent(this);
        }
        this.parent = parent;
    }

    /**
     * Reads cloze notation of the form "{grade:mode:answer~answer}"; for "{1.5:X:a~b}" the grade
     * becomes 1.5, "X" goes to SQMODE.parse, and two answers "a" and "b" are created. Pieces that
     * contain only whitespace are skipped. Without a match the instance keeps grade 0, the default
     * mode and no answers.
     */
    public SubQuestion(String text, String name, Question parent) {
        this.parent = parent;
        this.name = name;
        String nr = "";
        String nu = "";
        String aw = "";
        try {
            Matcher m = Pattern.compile("\\{(\\d+\\.?\\d*)\\:([^\\:]+)\\:(.+)\\}").matcher(text);
            if (m.find()) {
                MatchResult r = m.toMatchResult();
                nr = r.group(1);
                nu = r.group(2);
                aw = r.group(3);
                grade = Double.parseDouble(nr);
                mode = SQMODE.parse(nu);
                String[] a = aw.split("\\~");
                for (String s : a) {
                    if (s.replaceAll("\\s", "").length() > 0) {
                        answers.add(new Answer(this, s));
                    }
                }
            }
        } catch (IllegalStateException e) {
        }
    }


    /**
     * Imports the exchange XML dialect: the name comes from an attribute, and every child node is
     * offered to each import helper with the current value as its fallback, so only the child with
     * the matching tag changes a field. Shuffle and difficulty go through their setters, which
     * report a change to the parent.
     */
    public SubQuestion(Question parent, Node n, XMLnode.XMLMODE XMLmode) {
        this.parent = parent;
        NamedNodeMap attr = n.getAttributes();
        for (int j = 0; j < attr.getLength(); j++) {
            name = XMLnode.NodeImportAttribut(name, attr.item(j), "name");
        }
        NodeList c = n.getChildNodes();
        for (int i = 0; i < c.getLength(); i++) {
            Node quest = c.item(i);
            grade = XMLnode.NodeImportDouble(grade, quest, "grade");
            mode = SQMODE.parse(XMLnode.NodeImportInt(mode.ordinal(), quest, "mode"));
            maxima = XMLnode.NodeImportCData(maxima, quest, "maxima");
            setShuffleAnswers(AntwortenMischen.getType(XMLnode.NodeImportInt(getShuffleAnswers().ordinal(), quest, "shuffleanswers")));
            setSchwierigkeit(Schwierigkeit.getType(XMLnode.NodeImportInt(getSchwierigkeit().ordinal(), quest, "schwierigkeit")));
            // Only element nodes named answer become answers; text and whitespace nodes between
            // them are ignored.
            if (quest.getNodeName().equals("answer") && quest.getNodeType() == Node.ELEMENT_NODE) {
                answers.add(new Answer(this, quest, XMLmode));
            }
        }
    }

    /**
     * Imports the Letto XML written by toLettoXML, including id, plugin info and the plugin image.
     * A subquestion-level einheit is handed to answers without their own unit, but since it is
     * read in the same loop it only reaches answers that come after that element.
     */
    public SubQuestion(Question parent, Node n) {
        this.parent = parent;
        String einheit = "";
        NodeList c = n.getChildNodes();
        for (int i = 0; i < c.getLength(); i++) {
            Node quest = c.item(i);
            id = XMLnode.NodeImportLong(id, quest, "id");
            grade = XMLnode.NodeImportDouble(grade, quest, "grade");
            mode = SQMODE.parse(XMLnode.NodeImportInt(mode.ordinal(), quest, "mode"));
            name = XMLnode.LettoImportCData(name, quest, "name");
            maxima = XMLnode.LettoImportCData(maxima, quest, "maxima");
            einheit = XMLnode.LettoImportCData(einheit, quest, "einheit");
            pluginInfo = XMLnode.LettoImportCData(pluginInfo, quest, "plugininfo");
            pluginInputImage = XMLnode.LettoImportCData(pluginInputImage, quest, "plugininputimage");
            setShuffleAnswers(AntwortenMischen.getType(XMLnode.NodeImportInt(getShuffleAnswers().ordinal(), quest, "shuffleanswers")));
            setSchwierigkeit(Schwierigkeit.getType(XMLnode.NodeImportInt(getSchwierigkeit().ordinal(), quest, "schwierigkeit")));
            if (quest.getNodeName().equals("answer") && n.getNodeType() == Node.ELEMENT_NODE) {
                Answer a = new Answer(this, quest);
                if (a.getEinheit().length() == 0) a.setEinheit(einheit);
                answers.add(a);
            }
        }
    }

    /**
     * Two unsaved instances (id 0) are equal only if they are the same object; saved instances are
     * equal when their ids match, whatever their content.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        SubQuestion q = (SubQuestion) obj;
        if (q.id == 0) return super.equals(obj);
        return (q.getId() == id);
    }

    /**
     * The hash follows the id, so it changes once an unsaved instance receives its generated id.
     */
    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    /**
     * Writes every persisted scalar field and then each answer one tab deeper; a null shuffle or
     * difficulty setting is left out rather than written.
     */
    public String toLettoXML(int tabs) {
        String ret = XMLnode.tab(tabs) + "<subquestion>\n";
        ret += XMLnode.XMLInt(tabs + 1, "id", id);
        ret += XMLnode.XMLDouble(tabs + 1, "grade", grade);
        ret += XMLnode.XMLInt(tabs + 1, "mode", mode.ordinal());
        ret += XMLnode.XMLCData(tabs + 1, "name", name);
        ret += XMLnode.XMLCData(tabs + 1, "maxima", maxima);
        ret += XMLnode.XMLCData(tabs + 1, "plugininfo", pluginInfo);
        ret += XMLnode.XMLCData(tabs + 1, "plugininputimage", pluginInputImage);
        if (shuffleAnswers != null) {
            ret += XMLnode.XMLInt(tabs + 1, "shuffleAnswers", shuffleAnswers.getId());
        }
        if (schwierigkeit != null) {
            ret += XMLnode.XMLInt(tabs + 1, "schwierigkeit", schwierigkeit.getId());
        }
        for (Answer a : answers) {
            ret += a.toLettoXML(tabs + 1);
        }
        ret += XMLnode.tab(tabs) + "</subquestion>\n";
        return ret;
    }

    /**
     * The name goes into an attribute while the answers are written by XMLnode.XMLAnswers; the
     * nesting uses tab offsets 1 to 3 relative to the caller.
     */
    public String toXML(XMLnode.XMLMODE expmode, int tabs) {
        String ret = "";
        ret += XMLnode.tab(tabs + 2) + "<subquestion name=\"" + getName() + "\">\n";
        ret += XMLnode.XMLDouble(tabs + 3, "grade", grade);
        ret += XMLnode.XMLInt(tabs + 3, "mode", mode.ordinal());
        ret += XMLnode.XMLCData(tabs + 3, "maxima", maxima);
        ret += XMLnode.XMLAnswers(getAnswers(), expmode, tabs + 1);
        ret += XMLnode.tab(tabs + 2) + "</subquestion>\n";
        return ret;
    }

    /**
     * Produces a copy under the given parent; the id is carried over only when cloneIDs is set,
     * and the same flag decides whether answers and competence links keep theirs.
     */
    public SubQuestion clone(Question parent, boolean cloneIDs) {
        SubQuestion ret = copy(this, new SubQuestion(parent), cloneIDs);
        if (cloneIDs) ret.id = id;
        return ret;
    }
    public SubQuestion clone(Question parent) { return clone(parent,false); }

    /**
     * Turns dest into a copy of source: its answers and competence links are removed first and
     * then replaced by clones that point to dest. Plugin image and all transient attempt state are
     * not copied, and the direct field writes bypass the setters, so no change is reported.
     */
    public static SubQuestion copy(SubQuestion source, SubQuestion dest, boolean cloneIDs) {
        dest.grade = source.grade;
        dest.mode = source.mode;
        dest.name = source.name;
        dest.maxima = source.maxima;
        dest.pluginInfo = source.pluginInfo;
        dest.shuffleAnswers = source.shuffleAnswers;
        dest.schwierigkeit = source.schwierigkeit;

        // Removing the list from itself empties it.
        dest.answers.removeAll(dest.answers);
        for (Answer a : source.answers) {
            dest.answers.add(a.clone(dest,cloneIDs));
        }

        Iterator<KompetenzSubquestion> iterator = dest.kompetenzenLink.iterator();
        while (iterator.hasNext()) {
            iterator.next();
            iterator.remove();
        }

        for (KompetenzSubquestion kl : source.kompetenzenLink) {
            dest.kompetenzenLink.add(kl.clone(dest, cloneIDs));
        }
        return dest;
    }


    /**
     * Change tracking lives in the question; a subquestion without parent records nothing.
     */
    @Override
    public void setChanged() {
        if (parent != null) parent.setChanged();
    }

    /**
     * Builds the cloze form read by the text constructor, e.g. grade 2.0 gives "{2.0:" followed by
     * the mode name and the answers joined by "~".
     */
    public String toClozeXML() {
        String ret = "{";
        ret += grade + ":";
        ret += mode.toString();
        ret += ":";
        String sep = "";
        for (Answer a : answers) {
            ret += sep + a.toXML();
            sep = "~";
        }
        ret += "}";
        return ret;
    }

    // grade in the short cloze notation, empty for the default grade 1
    private static String GradeClozeString(double grade) {
        // Adding 0.0001 before formatting pulls values such as 2.4999999 up to "2.5000999", so
        // cutting after two decimals gives "2.50" and then "2.5". Grade 1 becomes "1.0001", then
        // "1.00", then "1" and finally "" because 1 is the default; a grade of 0 gives "1.0E-4",
        // which contains "E" and so yields "0", as does any negative grade.
        String s = grade + 0.0001 + "";
        if (s.startsWith("-")) return "0";
        if (s.contains("E")) return "0";
        if (s.endsWith(".0")) return s.substring(0, s.indexOf("."));
        if (s.equals("0")) return s;
        s = s.substring(0, s.indexOf(".") + 3);
        while (s.endsWith("0")) s = s.substring(0, s.length() - 1);
        if (s.endsWith(".")) s = s.substring(0, s.indexOf("."));
        if (s.equals("1")) return "";
        return s;
    }

    /**
     * Writes the bracket notation read back by ClozeStringToSubQuestion, e.g. a multiple choice
     * with grade 2 and a correct answer "a" and a wrong answer "b" gives "[M2|x:a,b]". Text mode
     * writes no mode letter and adds the pipe only when the grade is not the default.
     */
    public String toClozeString() {
        String ret = "[";
        switch (mode) {
            case MULTICHOICE:
                ret += "M" + GradeClozeString(grade) + "|";
                break;
            case SINGLECHOICE:
                ret += "S" + GradeClozeString(grade) + "|";
                break;
            case TEXT:
            default:
                String g = GradeClozeString(grade);
                ret += g;
                if (g.length() > 0) ret += "|";
                break;
        }
        String tz = "";
        for (Answer a : answers) {
            String aText = a.getText();
            // Commas and square brackets inside an answer are backslash-escaped, because unescaped
            // commas separate answers and brackets delimit the whole construct.
            aText = aText.replaceAll(",", "\\\\,");
            aText = aText.replaceAll("\\[", "\\\\\\[").replaceAll("\\]", "\\\\\\]");
            ret += tz;
            tz = ",";
            switch (mode) {
                case MULTICHOICE:
                    // Any fraction of at least 0.01 counts as correct in multiple choice and gets
                    // the "x:" marker.
                    if (a.getFraction() >= 0.01) ret += "x:";
                    ret += aText;
                    break;
                case SINGLECHOICE:
                    // Single choice: a grade above 99 becomes "x:", a partial grade is written as
                    // "grade:", and an answer with grade 0 or below has no prefix and so reads
                    // back as wrong.
                    if (a.getGrade() > 99) ret += "x:";
                    else if (a.getGrade() > 0) {
                        ret += a.getGrade();
                        ret += ":";
                    }
                    ret += aText;
                    break;
                case TEXT:
                default:
                    // Text mode writes a fully correct answer without prefix, since the reader
                    // treats plain text answers as correct, while partial and zero grades get an
                    // explicit "grade:" prefix.
                    if (a.getGrade() > 99) {
                        if (aText.startsWith(",")) ret += "1:";
                        ret += aText;
                    } else if (a.getGrade() > 0) {
                        ret += a.getGrade();
                        ret += ":" + aText;
                    } else {
                        ret += "0:" + aText;
                    }
                    break;
            }
        }
        ret += "]";
        return ret;
    }

    /**
     * Parses the bracket notation: an optional M or S prefix with optional grade and a pipe, then
     * answers separated by commas. "M2|x:a,b" gives MULTICHOICE with grade 2, "a" at fraction 100
     * and "b" at -100. A string without pipe becomes a TEXT subquestion with grade 1.
     */
    public static SubQuestion ClozeStringToSubQuestion(Question q, String s) {
        SubQuestion ret = new SubQuestion(q);
        ret.setGrade(1);
        String as = "";
        Matcher m;

        if ((m = Pattern.compile("^M([\\d\\.]*)\\|(.*)$", Pattern.DOTALL | Pattern.MULTILINE).matcher(s)).find()) {
            ret.mode = SQMODE.MULTICHOICE;
            if (m.group(1) != null && m.group(1).length() > 0) ret.setGrade(Double.parseDouble(m.group(1)));
            as = m.group(2);
        } else if ((m = Pattern.compile("^S([\\d\\.]*)\\|(.*)$", Pattern.DOTALL | Pattern.MULTILINE).matcher(s)).find()) {
            ret.mode = SQMODE.SINGLECHOICE;
            if (m.group(1) != null && m.group(1).length() > 0) ret.setGrade(Double.parseDouble(m.group(1)));
            as = m.group(2);
        } else if ((m = Pattern.compile("^([\\d\\.]*)\\|(.*)$", Pattern.DOTALL | Pattern.MULTILINE).matcher(s)).find()) {
            ret.mode = SQMODE.TEXT;
            if (m.group(1) != null && m.group(1).length() > 0) ret.setGrade(Double.parseDouble(m.group(1)));
            as = m.group(2);
        } else {
            ret.mode = SQMODE.TEXT;
            as = s;
        }
        // escaped commas must not split the answers
        as = as.replaceAll("\\\\,", "&komma;").replaceAll(",,", "&komma;");
        // Splits on commas and swallows whitespace after them, so "a, b" gives the answers "a" and
        // "b".
        String[] answers = as.split(",\\s*");
        for (String a : answers) {
            a = a.replaceAll("&komma;", ",");
            // Brackets escaped by toClozeString are restored only after the split.
            a = a.replaceAll("\\\\\\[", "\\[").replaceAll("\\\\\\]", "\\]");
            Answer answer = new Answer(ret);
            // "x:" marks a fully correct answer.
            if (a.startsWith("x:")) {
                answer.setFraction(100);
                a = a.substring(2);
            } else if ((m = Pattern.compile("^([\\d\\.]+)\\:(.*)$", Pattern.DOTALL | Pattern.MULTILINE).matcher(a)).find()) {
                // The "0" in front lets ".5" parse as 0.5; values within -1 to 1 are read as
                // fractions and scaled, so "0.5:" and "50:" both give 50, while "1:" gives 100.
                double f = Double.parseDouble("0" + m.group(1));
                if (f <= 1.0 && f >= -1.0) f *= 100.0;
                answer.setFraction(f);
                a = m.group(2);
            } else if (ret.mode == SQMODE.TEXT) {
                answer.setFraction(100);
            } else {
                answer.setFraction(-100);
            }
            answer.setText(a);
            ret.answers.add(answer);
        }
        return ret;
    }

    /**
     * The first character of the tag is dropped to get the number, e.g. "Q3" gives nr "3". The
     * grade attribute truncates, so 33.3 becomes 33.
     */
    public String toXHTML(String tag) {
        String nr = tag.substring(1);
        String ret = "<Q nr=\"" + nr + "\" grade=\"" + grade + "\" mode=\"";
        ret += mode.toString();
        ret += "\">";
        for (Answer a : answers) {
            ret += "<answer grade=\"" + (int) a.getFraction() + "\"";
            // Calculated and slider answers are written as their computed solution from the
            // parent's variables and unit, other modes as their stored answer text.
            if (mode == SQMODE.CALCULATED | mode == SQMODE.SCHIEBER) {
                ret += ">" + parent.GetLoesung(parent.getVars(), a.getText(), new ZielEinheit(a.getEinheit(), getParent().getLettoDatasetDefinitions()), a.getToleranz()).toString();
            } else {
                ret += ">" + a.getAnswer();
            }
            ret += "</answer>";
        }
        ret += "</Q>";
        return ret;
    }

    /**
     * Collects the trimmed, non-empty left texts in stored order. Collections.shuffle draws a new
     * order on every call, independent of the reihenfolge arrays, and only for Mischen or
     * Nur_links_mischen when shuffle is requested.
     */
    public Vector<String> getLinkeElemente(boolean shuffle) {
        Vector<String> ret = new Vector<>();
        List<Answer> qa = new ArrayList<>();
        for (Answer a : getAnswers()) qa.add(a);

        for (int i = 0; i < qa.size(); i++) {
            Answer a = getAnswers().get(i);
            String s = a.getText().trim();
            if (s.length() > 0) {
                ret.add(s);
            }
        }

        if (shuffle) {
            switch (getShuffleAnswers()) {
                case Mischen:
                case Nur_links_mischen:
                    Collections.shuffle(ret);
                    break;
            }
        }
        return ret;
    }

    /**
     * Same as getLinkeElemente but for the right-hand texts, shuffled only for Mischen or
     * Nur_rechts_mischen.
     */
    public Vector<String> getRechteElemente(boolean shuffle) {
        Vector<String> ret = new Vector<>();
        List<Answer> qa = new ArrayList<>();
        for (Answer a : getAnswers()) qa.add(a);

        for (int i = 0; i < qa.size(); i++) {
            Answer a = getAnswers().get(i);
            String s = a.getAnswer().trim();
            if (s.length() > 0) {
                ret.add(s);
            }
        }
        if (shuffle) {
            switch (getShuffleAnswers()) {
                case Mischen:
                case Nur_rechts_mischen:
                    Collections.shuffle(ret);
                    break;
            }
        }
        return ret;
    }


    /**
     * Builds LaTeX for the print mode: PRINTFRAGE shows empty boxes, PRINTANTWORT shows the
     * student's input colored by the last score plus the correct answer when it was not OK,
     * PRINTERGEBNIS and PRINTFORMEL show the solution in blue, and PRINTINFO prints the cloze form
     * in green.
     */
    public String toTex(Tex.PRINTMODE printmode, VarHash vars) {
        String ret = "";
        String antwort = "";
        switch (mode) {
            case MULTICHOICE:
            case SINGLECHOICE:
                ret += "\n\n";
                ret += Tex.skip(10);
                String space = "2mm";
                ret += "\\begin{minipage}{0.9\\textwidth}";
                // The answer printout gets an extra column holding the student's checkbox state.
                if (printmode == Tex.PRINTMODE.PRINTANTWORT)
                    ret += "\\begin{tabular}[\\textwidth]{|l|l|l|}\\hline\n";
                else
                    ret += "\\begin{tabular}[\\textwidth]{|l|l|}\\hline\n";
                for (Answer a : answers) {
                    String s = "\\hspace{4mm}";
                    // Answers with a positive grade are marked with a blue X whenever results or
                    // answers are printed.
                    if ((printmode.ergebnis() || printmode == Tex.PRINTMODE.PRINTANTWORT) & a.getGrade() > 0) {
                        s = "{\\color{blue}X}";
                    }
                    ret += "\\begin{minipage}{0.05\\textwidth} \\centering \\vspace{" + space + "} " + s + " \\vspace{" + space + "} \\end{minipage} &";
                    if (printmode == Tex.PRINTMODE.PRINTANTWORT) {
                        // A ticked answer gets a green box if it is correct and a red one if not;
                        // an unticked correct answer gets an empty red box.
                        if (a.isServerCB()) {
                            if (a.getGrade() > 0) {
                                s = "\\colorbox{colorok}{X}";
                            } else {
                                s = "\\colorbox{colorfalsch}{X}";
                            }
                        } else {
                            if (a.getGrade() > 0)
                                s = "\\colorbox{colorfalsch}{$\\,\\,$}";
                        }
                        ret += "\\begin{minipage}{0.05\\textwidth} \\centering \\vspace{" + space + "} " + s + " \\vspace{" + space + "} \\end{minipage} &";
                    }
                    ret += "\\begin{minipage}{0.9\\textwidth} \\vspace{" + space + "} ";
                    ret += parent.answerToTEX(a.getText());
                    ret += " \\vspace{" + space + "} \\end{minipage} \\\\ \\hline\n";
                }
                ret += "\\end{tabular}";
                ret += "\\end{minipage}\n\n";
                break;
            case TEXT:
            case REGEXP:
                for (Answer a : answers) {
                    // The correct text is taken from the last answer with grade exactly 100; cloze
                    // questions keep it in the answer text, other question types in the answer
                    // field.
                    if (a.getGrade() == 100) {
                        if (parent.getQuestionType() == QuestionType.MoodleCloze) antwort = a.getText();
                        else antwort = a.getAnswer();
                    }
                }
                switch (printmode) {
                    case PRINTFRAGE:
                        // The blank is three units per character of the correct answer, clamped to
                        // 30..100, so 5 characters give 30 and 40 characters give 100.
                        int w = 3 * antwort.length();
                        if (w < 30) w = 30;
                        if (w > 100) w = 100;
                        ret += Tex.clozeBox(w);
                        break;
                    case PRINTANTWORT:
                        // The score color prefix is followed by the escaped input and a closing
                        // brace that ends the colored group.
                        ret += scored.getScoreTexColor() + Tex.stringToTex(answerText, false) + "}";
                        antwort = Tex.stringToTex(antwort, false);
                        if (scored != Score.OK)
                            ret += " {\\color{blue}" + antwort + "} ";
                        break;
                    case PRINTERGEBNIS:
                    case PRINTFORMEL:
                        antwort = Tex.stringToTex(antwort, false);
                        ret += "{\\color{blue}" + antwort + "} ";
                        break;
                    case PRINTINFO:
                        ret += "{\\small\\color{green}" + Tex.stringToTex(toClozeXML(), false) + "}";
                }
                break;
            case BOOLSCH:
                if (printmode == Tex.PRINTMODE.PRINTANTWORT) {
                }
                break;
            case CALCULATED:
                String antwortstring = "";
                // A result set through setErg wins; otherwise each answer with grade 100 is
                // calculated with the given variables, the last one overwriting earlier ones, and
                // a failure prints "Berechnungsfehler".
                CalcErgebnis erg = getErg();
                if (erg != null) {
                    antwortstring = erg.toString();
                    antwort = "$" + erg.toTex() + "$";
                } else {
                    for (Answer a : answers) {
                        if (a.getGrade() == 100) {
                            String aw = a.getText();
                            try {
                                erg = Calculate.calculate(aw, vars,
                                        new CalcParams(ZielEinheit.OPTMODE.FULL, CalcParams.CALCMODE.LOESUNG, a.getToleranz(), getParent()));
                                antwortstring = erg.toString();
                                antwort = "$" + erg.toTex(new PrintPrecision()) + "$";
                            } catch (Exception e) {
                                e.printStackTrace();
                                antwort = "Berechnungsfehler";
                            }
                        }
                    }
                }
                switch (printmode) {
                    case PRINTFRAGE:
                        int w = 3 * antwortstring.length();
                        if (w < 30) w = 30;
                        if (w > 100) w = 100;
                        ret += Tex.clozeBox(w);
                        break;
                    case PRINTANTWORT:
                        ret += scored.getScoreTexColor() + Tex.stringToTex(answerText, false) + "}";
                        if (scored != Score.OK)
                            ret += " {\\color{blue}" + antwort + "} ";
                        break;
                    case PRINTERGEBNIS:
                    case PRINTFORMEL:
                        ret += " {\\color{blue}" + antwort + "} ";
                        break;
                    case PRINTINFO:
                        ret += "{\\small\\color{green}" + Tex.stringToTex(toClozeXML(), false) + "}";
                }
                break;
            case ZUORDNUNG:
                ret += "\n\n";
                ret += Tex.skip(10);
                space = "2mm";
                // The graded table lists left elements in stored order with the student's pick
                // (green if it equals the correct right text), an OK or -- marker and the correct
                // right text in blue.
                if (printmode == Tex.PRINTMODE.PRINTANTWORT) {
                    Vector<String> links = getLinkeElemente(false);
                    Vector<String> rechts = getRechteElemente(false);

                    ret += "\\begin{tabular}[0.9\\textwidth]{|l|ll|l|}\\hline\n";
                    for (int i = 0; i < links.size(); i++) {
                        // Row i compares the correct right text at index i with the assignment of
                        // answer i; this lines up only while no answer has an empty left or right
                        // text, since empty ones are dropped from the element lists but not from
                        // answers.
                        boolean ok = rechts.get(i).trim().equals(answers.get(i).getAnswerServer().trim());
                        ret += "\\begin{minipage}{0.3\\textwidth} \\vspace{" + space + "} ";
                        ret += parent.answerToTEX(links.get(i));
                        ret += " \\vspace{" + space + "} \\end{minipage} & ";
                        ret += "\\begin{minipage}{0.3\\textwidth} \\vspace{" + space + "} ";
                        if (ok)
                            ret += "{\\color{coloroktext}";
                        else
                            ret += "{\\color{colorfalsch}";
                        ret += parent.answerToTEX(answers.get(i).getAnswerServer());
                        ret += "}\\vspace{" + space + "} \\end{minipage} & ";
                        if (ok) ret += "\\colorbox{colorok}{OK}&";
                        else ret += "\\colorbox{colorfalsch}{--}&";
                        ret += "\\begin{minipage}{0.3\\textwidth} \\vspace{" + space + "} ";
                        ret += "{\\color{blue}";
                        ret += parent.answerToTEX(rechts.get(i));
                        ret += "} \\vspace{" + space + "} \\end{minipage} ";
                        ret += "\\\\ \\hline\n";
                    }
                    ret += "\\end{tabular}\n\n";
                } else {
                    // Otherwise two tables side by side: left elements labelled A, B, C (65 is
                    // 'A'), right elements after them; only PRINTFRAGE shuffles.
                    Vector<String> links = getLinkeElemente(printmode == Tex.PRINTMODE.PRINTFRAGE);
                    Vector<String> rechts = getRechteElemente(printmode == Tex.PRINTMODE.PRINTFRAGE);

                    ret += "\\begin{minipage}[t]{\\textwidth}";
                    ret += "\\begin{minipage}[t]{0.43\\textwidth}\\vspace{0pt}";
                    ret += "\\begin{tabular}[\\textwidth]{|l|l|}\\hline\n";
                    for (int i = 0; i < links.size(); i++) {
                        char n = (char) (65 + i);
                        ret += "\\begin{minipage}{0.1\\textwidth} \\centering \\vspace{" + space + "} \\textbf{" + n + "}\\vspace{" + space + "} \\end{minipage} &";
                        ret += "\\begin{minipage}{0.8\\textwidth} \\vspace{" + space + "} ";
                        ret += parent.answerToTEX(links.get(i));
                        ret += " \\vspace{" + space + "} \\end{minipage} \\\\ \\hline\n";
                    }
                    ret += "\\end{tabular}";
                    ret += "\\end{minipage}\\hspace{8mm}\n";

                    ret += "\\begin{minipage}[t]{0.43\\textwidth}\\vspace{0pt}";
                    ret += "\\begin{tabular}[\\textwidth]{|l|l|}\\hline\n";
                    for (int i = 0; i < rechts.size(); i++) {
                        char n = (char) (65 + i);
                        String s = "\\hspace{8mm}";
                        // In solution prints the right list is unshuffled, so row i belongs to
                        // left label i; right rows beyond the number of left elements get no
                        // letter.
                        if (i < links.size()) {
                            if (printmode != Tex.PRINTMODE.PRINTFRAGE)
                                s = "{\\color{blue}" + n + "}";
                        }
                        ret += "\\begin{minipage}{0.1\\textwidth} \\centering \\vspace{" + space + "} " + s + " \\vspace{" + space + "} \\end{minipage} &";
                        ret += "\\begin{minipage}{0.8\\textwidth} \\vspace{" + space + "} ";
                        ret += parent.answerToTEX(rechts.get(i));
                        ret += " \\vspace{" + space + "} \\end{minipage} \\\\ \\hline\n";
                    }
                    ret += "\\end{tabular}";
                    ret += "\\end{minipage}\n";

                    ret += "\\end{minipage}\n\n";
                }

            break;
            // The expected text comes from the last answer with grade 100; each newline is doubled
            // so it becomes a paragraph break in LaTeX.
            case FREITEXT:
                for (Answer a : answers) {
                    if (a.getGrade() == 100) {
                        antwort = a.getText();
                    }
                }
                antwort = Tex.stringToTex(antwort.replaceAll("\n", "\n\n"), false);
                if (printmode.ergebnis()) {
                    ret += "{\\color{blue}" + antwort + "} ";
                } else if (printmode == Tex.PRINTMODE.PRINTANTWORT) {
                    // The raw input may be null here and is then printed as empty.
                    String santwort = answerText;
                    if (santwort == null) santwort = "";
                    santwort = Tex.stringToTex(santwort.replaceAll("\n", "\n\n"), false);
                    ret += scored.getScoreTexColor();
                    ret += santwort + "} ";
                    if (scored != Score.OK)
                        ret += " {\\color{blue}" + antwort + "} ";
                } else {
                    // Unanswered printouts get a four-line box of width 170.
                    ret += "\n\n" + Tex.clozeBox(170, 4);
                }
                break;
            // Same solution lookup as free text, but the answer printout only adds the correct
            // text when the score is not OK; the student's input is not printed.
            case IMAGE:
                for (Answer a : answers) {
                    if (a.getGrade() == 100) {
                        antwort = a.getText();
                    }
                }
                antwort = Tex.stringToTex(antwort.replaceAll("\n", "\n\n"), false);
                if (printmode.ergebnis()) {
                    ret += "{\\color{blue}" + antwort + "} ";
                } else if (printmode == Tex.PRINTMODE.PRINTANTWORT) {
                    String santwort = answerText;
                    if (scored != Score.OK)
                        ret += " {\\color{blue}" + antwort + "} ";
                } else {
                    ret += "\n\n" + Tex.clozeBox(170, 4);
                }
                break;

            // Plugin and boolean subquestions add nothing to the LaTeX.
            case PLUGIN:
                if (printmode == Tex.PRINTMODE.PRINTANTWORT) {
                }
                break;
        }
        return ret;
    }

    /**
     * Returns the answer field of the first answer whose grade is exactly 100, or "" if none has
     * it; a grade of 99.9 does not count.
     */
    public String TherightAnswer() {
        for (Answer a : answers) {
            if (a.getGrade() == 100) {
                return a.getAnswer();
            }
        }
        return "";
    }

    /**
     * Returns concatenated German messages, each prefixed with the name in angle brackets; an
     * empty string means no problem was found. Answers check themselves against the mode, and at
     * least one answer must be graded exactly 100.
     */
    public String CheckQuestion() {
        String ret = "";
        if (grade < 1.0) {
            ret += "<" + name + "> Punkte falsch!";
        }
        if (name.replace(" ", "").length() < 1) {
            ret += "<" + name + "> Name fehlt!";
        }
        if (name.replace(" ", "").length() < 1) {
            ret += "<" + name + "> Name fehlt!";
        }
        boolean correctAnswer = false;
        for (Answer a : answers) {
            ret += a.CheckQuestion(mode);
            if (a.getGrade() == 100) correctAnswer = true;
        }
        if (!correctAnswer) {
            ret += "<" + name + "> korrekte Antwort fehlt!";
        }
        return ret;
    }

    /**
     * Returns null, not "", when there are no answers; otherwise the trimmed input stored in the
     * first answer.
     */
    public String getFirstAnswerText() {
        if (answers.size() > 0) {
            return answers.get(0).getServerTXT().trim();
        }
        return null;
    }

    /**
     * Never returns null: on an empty subquestion it appends a new blank answer, which changes the
     * list without reporting a change to the parent.
     */
    public Answer getFirstAnswer() {
        if (answers.size() > 0) {
            return answers.get(0);
        } else {
            Answer a = new Answer(this);
            answers.add(a);
            return a;
        }
    }

    /**
     * Calculated and slider answers return the first answer's result as inline TeX in its unit
     * with the parent's datasets. Other modes return the answer with the highest fraction, ties
     * going to the later one, so fractions 50, 100, 100 pick the third. Any exception yields
     * whatever was found so far.
     */
    public String getErgText() {
        String ret = "";
        try {
            if (answers.size() == 0) return "";
            Answer a = answers.get(0);
            if (mode == SQMODE.CALCULATED | mode == SQMODE.SCHIEBER) {
                CalcErgebnis erg = a.getErg();
                if (erg == null) return "";
                ZielEinheit ze = new ZielEinheit();
                ze = new ZielEinheit(a.getEinheit());
                ze.addDatasets(parent.getLettoDatasetDefinitions());
                return "$" + erg.toTex(ze) + "$";
            } else {
                double proz = 0;
                for (Answer ans : answers) {
                    ret = ans.getFraction() >= proz ? ans.getAnswer() : ret;
                    proz = ans.getFraction() > proz ? ans.getFraction() : proz;
                }
            }
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Gives one text per distinct correct answer. In calculated modes it stops at the first answer
     * without a result and returns what it has so far; single choice adds the texts of answers
     * above 99.99 and "" for the others; other modes add the best answer once, since the inner
     * loop ignores the outer answer.
     */
    public List<String> getErgTexte() {
        List<String> ret = new ArrayList<>();
        for (Answer a : answers) {
            String txt = "";
            try {
                if (mode == SQMODE.CALCULATED | mode == SQMODE.SCHIEBER) {
                    CalcErgebnis erg = a.getErg();
                    if (erg == null) return ret;
                    ZielEinheit ze = new ZielEinheit();
                    ze = new ZielEinheit(a.getEinheit());
                    ze.addDatasets(parent.getLettoDatasetDefinitions());
                    txt = "$" + erg.toTex(ze) + "$";
                } else if (mode == SQMODE.SINGLECHOICE) {
                    if (a.getFraction() > 99.99) {
                        txt = a.getText();
                    }
                } else {
                    double proz = 0;
                    for (Answer ans : answers) {
                        txt = ans.getFraction() >= proz ? ans.getAnswer() : txt;
                        proz = ans.getFraction() > proz ? ans.getFraction() : proz;
                    }
                }
            } catch (Exception e) {
            }
            // Duplicates, including the "" from wrong single choice answers, are added only once.
            if (!ret.contains(txt)) ret.add(txt);
        }
        return ret;
    }

    /**
     * The raw value, null included, is kept in answerText for printing; the trimmed text and its
     * HTML rendering from the parent go into the first answer. Without answers only answerText
     * changes.
     */
    public void setFirstAnswerText(String answerText) {
        this.answerText = answerText;
        if (answerText == null) return;
        if (answers.size() > 0) {
            String txt = answerText.trim();
            answers.get(0).setServerTXT(txt);
            String textImg = parent.getHtmlText(txt, false);
            answers.get(0).setServerTxtHtml(textImg);
        }
    }

    public List<String> getAnswersText() {
        Vector<String> l = new Vector<>();
        for (Answer a : answers) {
            l.add(a.getAnswer());
        }
        return l;
    }

    /**
     * Loads a stored input string into the answers; the format depends on the mode and mirrors
     * getAnswerTextSubQuest. Matching uses one right text per left element joined by "<n>" plus an
     * ":Rf:" order suffix, or "left<d>right" pairs; multiple fields use "a<n>b"; multiple choice
     * uses "1<n>0". Other modes put the whole string into the first answer and the matrix cells.
     */
    public void setAnswerTextSubQuest(String answer) {
        if (getMode() == SQMODE.PLUGIN) {
            QuestionPlugin qp = getPlugin();
            if (qp instanceof QuestionPluginLE) {
                QuestionPluginLE plugin = (QuestionPluginLE) qp;
                // The LE plugin gets its solution from the input already stored in the first
                // answer, not from the argument, and then renders the input image with the
                // parent's variables.
                plugin.LEsetLoesung(getFirstAnswer().getServerTXT());
                VarHash var = getParent().getVars();
                String img = plugin.getLEImage(this, var).getImageWeb(null, true);
                setPluginInputImage(img);
            }
            if (qp instanceof QuestionPluginJSF) {
                QuestionPluginJSF pi = (QuestionPluginJSF) qp;
                PluginHandlerInput piHandler = pi.getPluginHandler();
                if (piHandler != null) {
                    try {
                        piHandler.setAnswer(answer);
                    } catch (Exception ex) {
                        // If the JSF handler rejects the input, the raw text is kept in
                        // answerText.
                        answerText = answer;
                    }
                }
            }
        } else if (getMode() == SQMODE.ZUORDNUNG) {
            // All assignments are cleared first, so entries missing from the input end up
            // unassigned.
            for (Answer sq : getAnswers()) {
                sq.setAnswerServer("");
            }
            if (answer == null) return;
            if (answer.length() == 0) return;
            String antwort = answer;
            int pos;
            // Everything from ":Rf" on is the order suffix and is not part of the assignments.
            if ((pos = answer.indexOf(":Rf")) >= 0) {
                antwort = answer.substring(0, pos);
            }
            String[] erg = antwort.split("<n>");
            List<Answer> left = new ArrayList<>();
            // Input positions refer to left elements in stored order, so the unsorted list is
            // used; left texts that are empty are skipped, as in loadMatchingInfos.
            for (Answer a : getMatchingInfos().leftUnsorted) {
                if (a.getText() != null && !a.getText().isEmpty()) {
                    left.add(a);
                }
            }
            // "left<d>right" entries: an entry without a right part clears that left element. The
            // order arrays are dropped and drawn again, since this form carries no order.
            if (answer.contains("<d>")) {
                for (int i = 0; i < erg.length; i++) {
                    String x[] = erg[i].split("<d>");
                    if (x.length == 1) {
                        left.get(i).setAnswerServer("");
                    } else {
                        Answer ans = left.get(i);
                        ans.setAnswerServer(x[1]);
                    }
                }

                reihenfolge = null;
                reihenfolgeZuordnung = null;
                reihenfolgeFestlegenMatching();
            } else {
                // Positional form: entry i is the right text for left element i. E.g.
                // "b<n>a:Rf:[1, 0][0, 1]" assigns b and a and restores reihenfolge {1,0} and
                // reihenfolgeZuordnung {0,1}.
                for (int i = 0; i < erg.length; i++) {
                    Answer ans = left.get(i);
                    ans.setAnswerServer(erg[i]);
                }
                Matcher m = reihenfolgePattern.matcher(answer);
                if (m.find()) {
                    reihenfolge = getArray(m.group(1));
                    reihenfolgeZuordnung = getArray(m.group(2));
                }
            }

            // Each assignment gets the image of the answer whose right text it equals, or "" if
            // none matches.
            for (Answer ans : answers) {
                ans.setAnswerServerImg(searchAnswerImg(ans.getAnswerServer()));
            }

            // Forces the next getMatchingInfos call to rebuild from the new assignments.
            matchingInfos = null;

        } else if (getMode() == SQMODE.MULTIPLECALC || getMode() == SQMODE.MULTIPLETEXT) {
            // Fields are cleared first and then filled in order; surplus entries are ignored, and
            // missing ones leave fields empty.
            for (Answer a : getAnswers()) {
                a.setServerTXT("");
            }
            if (answer == null) return;
            if (answer.trim().length() == 0) return;

            String[] inp = answer.split("<n>");
            int j = 0;
            for (Answer a : getAnswers()) {
                if (inp.length > j) {
                    a.setServerTXT(inp[j++]);
                }
            }
        } else if (getMode() == SQMODE.MULTICHOICE) {
            // Only an entry of exactly "1" ticks its box; other values and missing entries untick
            // it.
            for (Answer a : getAnswers()) {
                a.setServerCB(false);
            }
            if (answer == null) return;
            if (answer.trim().length() == 0) return;

            String[] mc = answer.split("<n>");
            int j = 0;
            for (Answer a : getAnswers()) {
                boolean cb = false;
                if (mc.length > j) {
                    String x = mc[j];
                    if (x != null && x.equals("1")) cb = true;
                }
                a.setServerCB(cb);
                j++;
            }
        } else {
            setFirstAnswerText(answer);
            setMatrixInput(answer);
        }
    }

    /**
     * Parses the content of one bracket pair written by Arrays.toString; entries that do not parse
     * stay 0, so "1, x" gives {1, 0} and "" gives the one-element array {0}.
     */
    private static int[] getArray(String content) {
        String werte[] = content.split(",");
        int erg[] = new int[werte.length];
        for (int i = 0; i < erg.length; i++)
            try {
                erg[i] = Integer.parseInt(werte[i].trim());
            } catch (Exception e) {
            }
        return erg;
    }

    /**
     * Image of the first answer whose trimmed right text equals the given text; "" if none
     * matches.
     */
    private String searchAnswerImg(String answerServ) {
        for (Answer a : getAnswers()) {
            if (a.getAnswer().trim().equals(answerServ.trim()))
                return a.getAnswerImg();
        }
        return "";
    }

    /**
     * Joins the current input into the string format read by setAnswerTextSubQuest. The
     * MoodleCalculated_Multi question type takes precedence over the mode; a JSF plugin without
     * handler falls through to the first answer's text at the end.
     */
    public String getAnswerTextSubQuest() {
        if (parent != null && parent.getQuestionType() == QuestionType.MoodleCalculated_Multi) {
            StringBuilder sb = new StringBuilder();
            for (Answer a : answers) {
                if (sb.length() > 0) sb.append("<n>");
                sb.append(a.getServerTXT());
            }
            return sb.toString();
        } else if (isPluginJSF()) {
            QuestionPluginJSF pi = (QuestionPluginJSF) getPlugin();
            PluginHandlerInput piHandler = pi.getPluginHandler();
            if (piHandler != null) {
                String res = piHandler.getAnswer();
                // The plugin's answer is copied into the first answer so later code sees the same
                // input.
                getFirstAnswer().setServerTXT(res);
                return res;
            }
        } else if (getMode() == SQMODE.ZUORDNUNG) {
            StringBuilder s = new StringBuilder();
            int i = 0;
            boolean answerd = false;
            // One entry per left element in stored order, followed by both order arrays, e.g.
            // "b<n>a:Rf:[1, 0][0, 1]"; an empty string is returned when no element has an
            // assignment.
            for (Answer sq : getMatchingInfos().leftUnsorted) {
                if (i > 0) s.append("<n>");
                String ans = sq.getAnswerServer();
                if (ans != null && !ans.isEmpty()) answerd = true;
                s.append(ans);
                i++;
            }
            if (!answerd) return "";
            return s.toString() + ":Rf:" + Arrays.toString(reihenfolge) + Arrays.toString(reihenfolgeZuordnung);

        } else if (getMode() == SQMODE.MULTIPLECALC || getMode() == SQMODE.MULTIPLETEXT) {
            StringBuilder s = new StringBuilder();
            // Returns "" when every field is empty; otherwise all fields are joined, including
            // blank ones.
            boolean empty = true;
            for (Answer a : getAnswers()) {
                if (a.getServerTXT() != null && !a.getServerTXT().isEmpty()) {
                    empty = false;
                    break;
                }
                if (!empty) break;
            }
            for (Answer a : getAnswers()) {
                if (s.length() > 0) s.append("<n>");
                s.append(a.getServerTXT());
            }
            if (empty) return "";
            return s.toString();
        } else if (getMode() == SQMODE.MULTICHOICE) {
            StringBuilder s = new StringBuilder();
            boolean empty = true;
            for (Answer a : getAnswers()) {
                if (a.isServerCB()) {
                    empty = false;
                    break;
                }
                if (!empty) break;
            }
            // One digit per answer in list order, 1 for ticked; "" when nothing is ticked.
            for (Answer a : getAnswers()) {
                if (a.isServerCB()) empty = false;
                if (s.length() > 0) s.append("<n>");
                s.append(a.isServerCB() ? 1 : 0);
            }
            if (empty) return "";
            return s.toString();
        } else {
            // A matrix being edited is serialized into the first answer before its text is read.
            if (matrixInp != null)
                setFirstAnswerText(matrixInputToString());
        }
        return getFirstAnswerText();
    }


    /**
     * Builds the German hint shown when an input does not parse. The target unit's mode decides it
     * first; in NORMAL, FLOAT and other modes the type of the expected value decides. Otherwise a
     * general message is returned.
     */
    private String validationMessage(CalcErgebnis wert, ZielEinheit ze) {
        switch (ze.getMode()) {
            case HEX:
            case LONG:
            case BIN:
                return "Dies ist keine gültige Ganzzahl: normal: 34, hex: 0x3F, 0x2d , Binär: 0b01000100, Farbcode: re-gr-bl";
            case COLOR:
                return "Dies ist kein gültiger Farbcode!";
            case EINHEIT:
                return "Dies ist keine gültige Zahl mit Einheit";
            case FREQUENZ:
                return "Dies ist keine gültige Funktion in der Variablen f!";
            case FUNCTION:
                return "Dies ist keine gültige Funktion in den geforderten Variablen!";
            case IP:
                return "Dies ist keine gültige IP-Adresse!";
            case LAPLACE:
                return "Dies ist keine gültige Funktion in der Variablen s!";
            case OMEGA:
                return "Dies ist keine gültige Funktion in der Variablen w!";
            case RATIONAL:
                return "Dies ist keine gültiger ganzzahliger Bruch";
            case SYMBOL:
                return "Der angegebene Ausdruck kann nicht korrekt interpretiert werden!";
            case FLOAT:
            case NORMAL:
            default:
                if (wert instanceof CalcLong) {
                    return "Dies ist keine gültige Ganzzahl: normal: 34, hex: 0x3F, 0x2d , Binär: 0b01000100, Farbcode: re-gr-bl";
                } else if (wert instanceof CalcRational) {
                    return "Dies ist kein gültiger natürlicher Bruch";
                } else if (wert instanceof CalcDouble) {
                    return "Dies ist keine gültige Zahl!";
                } else if (wert instanceof CalcDoubleEinheit) {
                    return "Dies ist keine gültige Zahl mit Einheit";
                } else if (wert instanceof CalcComplex) {
                    return "Dies ist keine gültige komplexe Zahl!";
                } else if (wert instanceof CalcComplexEinheit) {
                    return "Dies ist keine gültige komplex Zahl mit Einheit";
                } else if (wert instanceof CalcVector) {
                    return "Dies ist kein gültiger Vektor! Eingabeformat: [1,4,5]";
                } else if (wert instanceof CalcMatrix) {
                    return "Dies ist keine gültige Matrix! Eingabeformat: [[1,4],[2,3]] oder matrix([2,3],[3,5])";
                } else if (wert instanceof CalcBoolean) {
                    return "Dies ist keine gültiger boolscher Wert! gültige Werte: true,false,0,1,H,L,high,low";
                } else if (wert instanceof CalcSymbol) {
                    return "Der angegebene Ausdruck kann nicht korrekt interpretiert werden!";
                }
        }
        return "Eingabe konnte nicht korrekt interpretiert werden!";
    }

    /**
     * Returns null when the input is accepted and a message otherwise. Only CALCULATED and
     * MULTIPLECALC are checked, using the first answer's result as type template; all other modes
     * accept anything.
     */
    public String validate(String value) {
        switch (mode) {
            case CALCULATED:
            case MULTIPLECALC:
                if (getAnswers().size() > 0) {
                    Answer a = getAnswers().get(0);
                    CalcErgebnis wert = a.getErg();
                    boolean angabefehler = false;
                    // Without a usable expected value a long 0 is used as template, and the flag
                    // then skips the check, so the input is accepted.
                    if (wert == null || wert instanceof CalcError) {
                        wert = new CalcLong(0);
                        angabefehler = true;
                    }
                    try {
                        ZielEinheit ze = new ZielEinheit();
                        try {
                            ze = new ZielEinheit(a.getEinheit());
                        } catch (Exception e) {
                        }
                        CalcErgebnis e = parseAnswer(value, wert, ze);
                        // Only numeric or physical expected values are checked; a numeric or
                        // physical parse result passes, and a parser message that is not blank is
                        // preferred over the generic hint.
                        if (!angabefehler && (wert instanceof CalcNumber || wert instanceof CalcPhysical)) {
                            if ((e instanceof CalcNumber) || (e instanceof CalcPhysical)) return null;
                            if ((e instanceof CalcError) && ((CalcError) e).getMeldung().trim().length() > 0)
                                return ((CalcError) e).getMeldung();
                            return validationMessage(wert, ze);
                        }
                    } catch (Exception e) {
                        return "Eingabe konnte nicht korrekt interpretiert werden!";
                    }
                }
                break;
            case SCHIEBER:
                break;
            case BOOLSCH:
                break;

            case MULTICHOICE:
                break;
            case SINGLECHOICE:
                break;
            case REGEXP:
                break;
            case TEXT:
                break;
            case ZUORDNUNG:
            case FREITEXT:
                break;
            case IMAGE:
                break;
            case PLUGIN:
                break;
        }
        return null;
    }

    /**
     * Renders the parsed input as TeX for a preview; a single space is returned for anything that
     * does not parse and for modes other than CALCULATED and MULTIPLECALC.
     */
    public String parseEingabeTex(String value) {
        switch (mode) {
            case CALCULATED:
            case MULTIPLECALC:
                if (getAnswers().size() > 0) {
                    Answer a = getAnswers().get(0);
                    CalcErgebnis wert = a.getErg();
                    if (wert == null || wert instanceof CalcError) {
                        wert = new CalcLong(0);
                    }
                    try {
                        ZielEinheit ze = new ZielEinheit();
                        try {
                            ze = new ZielEinheit(a.getEinheit());
                            // A target in EINHEIT mode is replaced by a default one before
                            // parsing.
                            if (ze.getMode() == ZielEinheit.MODE.EINHEIT) ze = new ZielEinheit();
                        } catch (Exception e) {
                        }
                        CalcErgebnis e = parseAnswer(value, wert, ze);
                        if (e == null || e instanceof CalcError) {
                            return " ";
                        } else {
                            String tex;
                            // For unit and normal targets the TeX uses the unit the student typed,
                            // taken from getOriginalEinheit, instead of the target unit.
                            if (ze.getMode() == ZielEinheit.MODE.EINHEIT || ze.getMode() == ZielEinheit.MODE.NORMAL)
                                tex = e.toTex(new ZielEinheit(e.getOriginalEinheit().toString()));
                            else
                                tex = e.toTex(ze);
                            if (tex.length() == 0) tex = " ";
                            return tex;
                        }
                    } catch (Exception e) {
                        return " ";
                    }
                }
                break;
        }


        return " ";
    }

    // converts the input of the student into a value according to the mode of the target unit
    public CalcErgebnis parseAnswer(String serverEingabe, CalcErgebnis aufgabenErgebnis, ZielEinheit ze) {
        // Runs of whitespace collapse to one space, and the euro sign and the superscripts two and
        // three are rewritten in parser syntax.
        serverEingabe = serverEingabe.trim().replaceAll("\\s+", " ");
        serverEingabe = serverEingabe.replaceAll("€", "Euro").replaceAll("²", "^2").replaceAll("³", "^3");

        // For vector or matrix results curly braces are accepted as brackets, so "{1,2}" becomes
        // "[1,2]".
        if ((aufgabenErgebnis instanceof CalcVector) || (aufgabenErgebnis instanceof CalcMatrix)) {
            serverEingabe = serverEingabe.replaceAll("\\{", "\\[").replaceAll("\\}", "\\]");
        }

        // An empty input becomes an empty string value, which scoreAnswer treats as not answered.
        if (serverEingabe.length() == 0) {
            return new CalcString("");
        }
        try {
            CalcParams cp = new CalcParams(ze.getOptmode(), CalcParams.CALCMODE.EQUALS, new CalcToleranz(), getParent());
            // A target with a search pattern is parsed symbolically.
            if (ze.isSuchMuster()) ze.setMode(ZielEinheit.MODE.SYMBOL);

            String pref = "0x";
            // BIN sets its prefix and falls through to the HEX code, so "1010" in BIN is parsed as
            // "0b1010" and "3F" in HEX as "0x3F". A result that is not a long fails the cast and
            // becomes an error.
            switch (ze.getMode()) {
                case BIN:
                    pref = "0b";
                case HEX:
                    try {
                        serverEingabe = serverEingabe.replaceAll("\\s+", "");
                        if (serverEingabe.startsWith(pref)) {
                            return (CalcLong) CalcErgebnis.parse(serverEingabe, cp);
                        } else {
                            return (CalcLong) CalcErgebnis.parse(pref + serverEingabe, cp);
                        }
                    } catch (Exception e) {
                        return new CalcError("keine ganze Zahl!");
                    }
                case IP:
                    try {
                        serverEingabe = serverEingabe.replaceAll("\\s+", "");
                        // Whitespace is removed first, then the text must pass isIP before it is
                        // converted to a number.
                        CalcString ip = new CalcString(serverEingabe);
                        if (!ip.isIP()) return new CalcError("keine IP-Adresse!");
                        // The 32 bits of the address value are kept.
                        long ipEingabe = ip.toLong() & 0xFFFFFFFFL;
                        return new CalcLong(ipEingabe);
                    } catch (Exception e) {
                        return new CalcError("keine IP-Adresse!");
                    }
                case LONG:
                    try {
                        cp = cp.setOptmode(ZielEinheit.OPTMODE.NONE);
                        serverEingabe = serverEingabe.replaceAll("\\s+", "");
                        // With FORCE only a plain decimal literal is accepted, so "0x10" is
                        // rejected; without it the full parser runs with no optimization.
                        if (ze.getForce() == ZielEinheit.FORCEMODE.FORCE) {
                            try {
                                long e = Long.parseLong(serverEingabe.trim());
                                return new CalcLong(e);
                            } catch (Exception e) {
                                return new CalcError("keine ganze Zahl!");
                            }
                        } else {
                            return CalcErgebnis.parse(serverEingabe, cp);
                        }
                    } catch (Exception e) {
                        return new CalcError("keine ganze Zahl!");
                    }
                // With FORCE only "z" or "z/n" passes the pattern. Without FORCE the fraction is
                // reduced, so "2/4" becomes 1/2; with FORCE it stays 2/4, and scoreAnswer, which
                // compares numerator and denominator directly, will not match an expected 1/2. A
                // long becomes n/1.
                case RATIONAL:
                    try {
                        cp = cp.setOptmode(ZielEinheit.OPTMODE.ORDER);
                        serverEingabe = serverEingabe.replaceAll("\\s+", "");
                        if (ze.getForce() != ZielEinheit.FORCEMODE.FORCE || serverEingabe.trim().matches("^[+\\-]?\\s*\\d+\\s*(/\\s*\\d+)?$")) {
                            CalcErgebnis e = CalcErgebnis.parse(serverEingabe, cp);
                            if (e instanceof CalcRational) {
                                CalcRational r = (CalcRational) e;
                                if (!ze.isForcemodeForce()) {
                                    return r.kuerzen(cp.setOptmode(ZielEinheit.OPTMODE.NUMERIC));
                                } else {
                                    return r;
                                }
                            } else if (e instanceof CalcLong) {
                                return new CalcRational((e).toLong());
                            }
                        }
                    } catch (Exception e) {
                    }
                    return new CalcError("keine rationale Zahl als ganzzahliger Bruch!");
                case COLOR:
                    try {
                        // The color code becomes a double, which scoreAnswer compares within the
                        // tolerance.
                        double d = Werte.parseFarbCode(serverEingabe);
                        return new CalcDouble(d);
                    } catch (Exception e) {
                        return new CalcError("kein gültiger Farbcode!");
                    }
                case LAPLACE:
                case OMEGA:
                case FREQUENZ:
                case FUNCTION:
                case SYMBOL:
                    VarHash vars = new VarHash();
                    // For a numeric or physical expected value the physics constants are available
                    // and symbolic mode is off; otherwise the expression is left unoptimized.
                    if ((aufgabenErgebnis instanceof CalcNumber) || (aufgabenErgebnis instanceof CalcPhysical)) {
                        cp = cp.setOptmode(ze.getOptmode()).setSymbolicMode(false);
                        vars = Calculate.getConstants(Calculate.CONST.PHYSIC);
                    } else {
                        cp = cp.setOptmode(ZielEinheit.OPTMODE.NONE);
                    }
                    try {
                        return Calculate.calculate(serverEingabe, vars, cp);
                    } catch (Exception e) {
                        return new CalcError("Ausdruck kann nicht geparst werden!");
                    }
                case FLOAT:
                    // FLOAT switches optimization off and then falls through to the EINHEIT and
                    // NORMAL handling.
                    cp = cp.setOptmode(ZielEinheit.OPTMODE.NONE);
                case EINHEIT:
                case NORMAL:
                    // Numeric expected values are compared without optimizing the input.
                    if ((aufgabenErgebnis.isNumeric()) && !(aufgabenErgebnis instanceof CalcSymbol)) {
                        cp = cp.setOptmode(ZielEinheit.OPTMODE.NONE);
                    }
                    // In fraction print mode an integer, mixed number or fraction is returned as a
                    // vector [whole, numerator, denominator]; mixed numbers are tried before
                    // fractions.
                    if (ze.getPrintMode() == ZielEinheit.PRINTMODE.FRAC) {
                        serverEingabe = serverEingabe.trim();
                        Pattern pZahl = Pattern.compile("^(?<g>[\\+\\-]?\\d+)$");
                        Pattern pBruch = Pattern.compile("^(?<z>[\\+\\-]?\\d+)\\s*\\/\\s*(?<n>\\d+)$");
                        Pattern pGemischt = Pattern.compile("^(?<g>[\\+\\-]?\\d+)\\s+(?<z>[\\+\\-]?\\d+)\\s*\\/\\s*(?<n>\\d+)$");
                        Matcher m;
                        if ((m = pZahl.matcher(serverEingabe)).find()) {
                            try {
                                // "3" becomes [3, 0, 1]; a number too large for a long falls
                                // through to general parsing.
                                return new CalcVector(new CalcErgebnis[]{
                                        new CalcLong(Long.parseLong(m.group("g"))),
                                        new CalcLong(0),
                                        new CalcLong(1)
                                });
                            } catch (Exception e) {
                            }
                        } else if ((m = pGemischt.matcher(serverEingabe)).find()) {
                            try {
                                long g = Long.parseLong(m.group("g"));
                                long z = Long.parseLong(m.group("z"));
                                long n = Long.parseLong(m.group("n"));
                                // The numerator takes the sign of the whole part, so "-2 1/3"
                                // becomes [-2, -1, 3].
                                return new CalcVector(new CalcErgebnis[]{
                                        new CalcLong(g),
                                        new CalcLong(z * (g < 0 ? -1 : 1)),
                                        new CalcLong(n)
                                });
                            } catch (Exception e) {
                            }
                        } else if ((m = pBruch.matcher(serverEingabe)).find()) {
                            try {
                                long z = Long.parseLong(m.group("z"));
                                long n = Long.parseLong(m.group("n"));
                                // "3/4" becomes [0, 3, 4].
                                return new CalcVector(new CalcErgebnis[]{
                                        CalcLong.NULL,
                                        new CalcLong(z),
                                        new CalcLong(n)
                                });
                            } catch (Exception e) {
                            }
                        }
                    }
                    // All whitespace is removed, so "5 kg" reaches the parser as "5kg".
                    serverEingabe = serverEingabe.replaceAll("\\s+", "");
                    try {
                        if (aufgabenErgebnis instanceof CalcString) {
                            return new CalcString(serverEingabe);
                        } else if ((aufgabenErgebnis instanceof CalcVector) || (aufgabenErgebnis instanceof CalcMatrix) || (aufgabenErgebnis instanceof CalcSymbol)) {
                            // A product of exactly two factors, the first numeric and the second a
                            // value with unit, is folded numerically into one value.
                            CalcErgebnis eingabe = CalcErgebnis.parse(serverEingabe, cp);
                            if (eingabe instanceof SymbolInfix && ((SymbolInfix) eingabe).operator.equals("*") && ((SymbolInfix) eingabe).ParamSize() == 2) {
                                CalcErgebnis e1 = ((SymbolInfix) eingabe).getParam(0);
                                CalcErgebnis e2 = ((SymbolInfix) eingabe).getParam(1);
                                if (e1.isNumeric() && (e2 instanceof CalcDoubleEinheit)) {
                                    return ((SymbolInfix) eingabe).optimize(null, new CalcParams(ZielEinheit.OPTMODE.NUMERIC));
                                }
                            }
                            return eingabe;
                        } else {
                            // Plain numeric parsing; if it fails but succeeds after replacing
                            // commas with points, e.g. "3,5", the student is told to use a point.
                            // Any other failure returns null, which scoreAnswer treats as not
                            // answered.
                            CalcErgebnis eingabe = CalcNumerical.parse(serverEingabe);
                            if ((eingabe == null) && (CalcNumerical.parse(serverEingabe.replace(",", ".")) != null)) {
                                return new CalcError("Keine gültige Zahl! Verwenden Sie Punkt statt Beistrich!!");
                            }
                            return eingabe;
                        }
                    } catch (Exception e) {
                        return new CalcError("Ausdruck kann nicht geparst werden!");
                    }
            }
        } catch (Exception e) {
            // Any failure outside the mode branches gives the same empty value as an empty input.
            return new CalcString("");
        }
        return new CalcString("");
    }

    /**
     * Builds the target unit from its text, parses the input and scores it; if the unit text
     * cannot be turned into a target, the result is 0 points with EINHEITENFEHLER_Lehrer.
     */
    public ScoreInfo scoreAnswer(String serverEingabeString, CalcErgebnis aufgabenErgebnis, String einheit, TestDetail td, double points, CalcToleranz toleranz) {
        ZielEinheit ze = new ZielEinheit();
        ScoreInfo info;

        try {
            ze = new ZielEinheit(einheit);
            CalcErgebnis eingabeErgebnis = parseAnswer(serverEingabeString, aufgabenErgebnis, ze);
            info = scoreAnswer(serverEingabeString, eingabeErgebnis, aufgabenErgebnis, ze, td, points, toleranz);
        } catch (Exception e) {
            info = new ScoreInfo(new CalcString(serverEingabeString), new ZielEinheit(), 0, points, Score.EINHEITENFEHLER_Lehrer);
        }
        return info;
    }


    public ScoreInfo scoreAnswer(String serverEingabeString, CalcErgebnis serverEingabe, CalcErgebnis aufgabenErgebnis, ZielEinheit ze, TestDetail td, double points, CalcToleranz toleranz) {
        if (toleranz == null) toleranz = new CalcToleranz();

        // Fraction taken off for a wrong unit: with 2 points and a penalty of 0.25 a unit error
        // scores 1.5.
        double unitPenalty = getParent().getUnitPenalty();

        // A string expected value is settled first: an empty one is not scored, and an exact
        // unquoted match gets full points without any parsing.
        if (aufgabenErgebnis instanceof CalcString) {
            if (aufgabenErgebnis.toStringUnquoted().length() == 0) {
                ScoreInfo ret = new ScoreInfo(serverEingabe, ze, 0, points, Score.NotScored);
                ret.status = Score.NotScored;
                return ret;
            } else if (aufgabenErgebnis.toStringUnquoted().equals(serverEingabe.toStringUnquoted())) {
                return new ScoreInfo(serverEingabe, ze, points, points, Score.OK);
            }
        }

        // Null, an error value or an empty string is undecided with 0 points, which makes score
        // move on to the next answer.
        if ((serverEingabe == null) || ((serverEingabe instanceof CalcError) || (serverEingabe instanceof CalcString) && ((CalcString) serverEingabe).toStringUnquoted().length() == 0)) {
            return new ScoreInfo(Double.valueOf(0.0), points, Score.NichtEntschieden);
        }

        try {
            CalcParams cp = new CalcParams(ze.getOptmode(), CalcParams.CALCMODE.EQUALS, toleranz, getParent());
            // With a search pattern the comparison runs without symbolic mode.
            if (ze.isSuchMuster()) cp = cp.setSymbolicMode(false);

            // A missing or erroneous expected value is remembered so branches can report a task
            // error instead of comparing.
            boolean wertok = true;
            if (aufgabenErgebnis == null || (aufgabenErgebnis instanceof CalcError)) {
                wertok = false;
            }

            VarHash vars = ze.getConstants();

            // Symbolic input is simplified with the target's constants in symbolic modes; in
            // NORMAL only when the expected value is symbolic too, and then with ORDER.
            if (serverEingabe instanceof CalcSymbol) {
                switch (ze.getMode()) {
                    case FUNCTION:
                    case LAPLACE:
                    case FREQUENZ:
                    case OMEGA:
                    case SYMBOL:
                        serverEingabe = serverEingabe.optimize(vars, cp);
                    break;
                    case NORMAL:
                        if (aufgabenErgebnis instanceof CalcSymbol) {
                            cp = cp.setOptmode(ZielEinheit.OPTMODE.ORDER);
                            serverEingabe = serverEingabe.optimize(vars, cp);
                        }
                    break;
                }
            }

            // Undecided result reused as the default outcome of most branches.
            ScoreInfo nichtEntschieden = new ScoreInfo(serverEingabe, ze, 0, points, Score.NichtEntschieden);

            // The normalized raw text must match the search pattern before any value comparison.
            if (ze.isSuchMuster()) {
                if (!ze.testSchuelereingabeSuchmuster(serverEingabeString.trim().replaceAll("\\s+", " "))) return nichtEntschieden;
            }

            // NORMAL targets compare numerically, and a symbolic expected value switches the
            // target to SYMBOL so it is compared symbolically further down.
            if (ze.getMode() == ZielEinheit.MODE.NORMAL) {
                ze.setOptmode(ZielEinheit.OPTMODE.NUMERIC);
                cp.setOptmode(ze.getOptmode());
                if ((aufgabenErgebnis instanceof CalcSymbol) && ze.isSuchMuster()) {
                    aufgabenErgebnis = aufgabenErgebnis.optimize(new VarHash(), cp);
                }
                if (aufgabenErgebnis instanceof CalcSymbol) ze.setMode(ZielEinheit.MODE.SYMBOL);
            }
            // A numeric expected value with a symbolic target is compared against a target parsed
            // from an empty unit string.
            if (aufgabenErgebnis instanceof CalcNumerical) {
                switch (ze.getMode()) {
                    case LAPLACE:
                    case OMEGA:
                    case FUNCTION:
                    case FREQUENZ:
                    case SYMBOL:
                        ze = new ZielEinheit("");
                    break;
                }
            }

            ScoreInfo info;
            switch (ze.getMode()) {
                case LONG:
                    info = nichtEntschieden;
                    try {
                        // With FORCE the input must already be a long equal to the expected value.
                        // Without FORCE a long input against an expected value that is not a long
                        // is reported as a task error; any other input stays undecided.
                        if (ze.getForce() == ZielEinheit.FORCEMODE.FORCE) {
                            if (serverEingabe instanceof CalcLong) {
                                long e = ((CalcLong) serverEingabe).toLong();
                                if (wertok) {
                                    if (e == aufgabenErgebnis.toLong()) info = new ScoreInfo(new CalcLong(e), ze, points, points, Score.OK);
                                }
                            }
                        } else if (serverEingabe instanceof CalcLong) {
                            CalcLong r2 = (CalcLong) serverEingabe;
                            if (wertok) {
                                if (aufgabenErgebnis instanceof CalcLong) {
                                    CalcLong r1 = (CalcLong) aufgabenErgebnis;
                                    if (r1.toLong() == r2.toLong()) info = new ScoreInfo(r2, ze, points, points, Score.OK);
                                } else {
                                    info = new ScoreInfo(serverEingabe, ze, 0, points, Score.ANGABEFEHLER_EH);
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                    return info;
                case HEX:
                case BIN:
                    info = nichtEntschieden;
                    try {
                        // Hexadecimal and binary inputs are compared as long values.
                        if (wertok && (serverEingabe.toLong() == aufgabenErgebnis.toLong())) info = new ScoreInfo(serverEingabe, ze, points, points, Score.OK);
                    } catch (Exception e) {
                    }
                    return info;
                case IP:
                    info = nichtEntschieden;
                    try {
                        long ipEingabe = serverEingabe.toLong();
                        // The 32 bits of the expected value are compared, matching the mask
                        // parseAnswer applies to the input.
                        long ipErg = aufgabenErgebnis.toLong() & 0xFFFFFFFFL;
                        if (ipEingabe == ipErg) {
                            info = new ScoreInfo(new CalcLong(ipEingabe), ze, points, points, Score.OK);
                        }
                    } catch (Exception e) {
                    }
                    return info;
                case RATIONAL:
                    info = nichtEntschieden;
                    try {
                        CalcRational r2;
                        // The input must be a fraction or a long, which becomes n/1; anything else
                        // stays undecided.
                        if (serverEingabe instanceof CalcRational) r2 = (CalcRational) serverEingabe;
                        else if (serverEingabe instanceof CalcLong) r2 = new CalcRational(serverEingabe.toLong());
                        else return info;

                        if ((serverEingabe instanceof CalcRational) || ((serverEingabe instanceof CalcLong) && wertok)) {
                            CalcRational r1;
                            // The expected value must be a fraction or a long, otherwise it is a
                            // task error. The comparison is on numerator and denominator, so
                            // reduction must already have happened in parseAnswer.
                            if (aufgabenErgebnis instanceof CalcRational) r1 = (CalcRational) aufgabenErgebnis;
                            else if (aufgabenErgebnis instanceof CalcLong) r1 = new CalcRational(aufgabenErgebnis.toLong());
                            else return new ScoreInfo(serverEingabe, ze, 0, points, Score.ANGABEFEHLER_EH);
                            
                            if ((r1.getZ() == r2.getZ()) && (r1.getN() == r2.getN()) ) info = new ScoreInfo(r2, ze, points, points, Score.OK);
                        }
                    } catch (Exception e) {
                    }
                    return info;
                case COLOR:
                    info = nichtEntschieden;
                    try {
                        double d;
                        // A string expected value is read as a color code; either way both sides
                        // are compared as doubles within the tolerance.
                        if (wertok && (aufgabenErgebnis instanceof CalcString)) {
                            d = Werte.parseFarbCode(aufgabenErgebnis.toString());
                        } else {
                            d = aufgabenErgebnis.toDouble();
                        }
                        double e = serverEingabe.toDouble();
                        try {
                            if (toleranz.equals(e, d)) info = new ScoreInfo(new CalcDouble(e), ze, points, points, Score.OK);
                        } catch (Exception e1) {
                        }
                    } catch (Exception e) {
                    }
                    return info;
                case NORMAL:
                case EINHEIT:
                case FLOAT:
                    CalcErgebnis eingabe = serverEingabe;
                    Einheit EingabeEH = null;
                    EHforce force = EHforce.NORMAL;

                    try {
                        // A unit target whose unit has the expected value's dimension tightens the
                        // check: EINHEIT requires the same unit apart from prefix, FORCE requires
                        // the identical unit. A unit of another dimension falls back to the plain
                        // dimension check.
                        switch (ze.getForce()) {
                            case EINHEIT:
                                EingabeEH = ze.getEinheit();
                                if (EingabeEH.equalsDimension(aufgabenErgebnis.getRechenEinheit()))
                                    force = EHforce.FORCE;
                                else EingabeEH = null;
                            break;
                            case FORCE:
                                EingabeEH = ze.getEinheit();
                                if (EingabeEH.equalsDimension(aufgabenErgebnis.getRechenEinheit()))
                                    force = EHforce.FORCEPREFIX;
                                else EingabeEH = null;
                            break;
                        }
                    } catch (Exception ee) {
                    }

                    boolean einheitIdent = false;
                    boolean einheitGleich = false;
                    boolean wertGleich = false;
                    try {
                        if (EingabeEH != null) einheitIdent = eingabe.getOriginalEinheit().equals(EingabeEH);
                        if (EingabeEH != null) einheitGleich = eingabe.getOriginalEinheit().getEinheitWithoutPrefix().equals(EingabeEH.getEinheitWithoutPrefix());

                        boolean dimensionGleich;
                        // An expected long zero carries no unit, so the input's dimension is
                        // compared with the target unit, or with dimensionless when there is none.
                        if (aufgabenErgebnis instanceof CalcLong && aufgabenErgebnis.isNull()) {
                            Einheit e = ze.getEinheit();
                            if (e == null) e = Einheit.EINS;
                            RechenEinheit re = new RechenEinheitNumeric(e);
                            dimensionGleich = eingabe.getRechenEinheit().equals(re);
                        } else {
                            dimensionGleich = aufgabenErgebnis.getRechenEinheit().equals(eingabe.getRechenEinheit());
                        }

                        // Two values without any unit have equal dimension unless the expected
                        // value is zero.
                        if ((aufgabenErgebnis.getRechenEinheit().toString().isEmpty()) && (eingabe.getRechenEinheit().toString().isEmpty())
                                && !aufgabenErgebnis.isNull()) {
                            dimensionGleich = true;
                        }

                        try {
                            // A complex expected value, or a real one answered with a complex
                            // input, is compared as complex within the tolerance; for a complex
                            // expected value checkComplexMode must also accept the input's form.
                            if (((aufgabenErgebnis instanceof CalcDouble || aufgabenErgebnis instanceof CalcDoubleEinheit)
                              && (( (eingabe instanceof CalcComplex) || (eingabe instanceof CalcComplexEinheit)))) || (( (aufgabenErgebnis instanceof CalcComplex) || (aufgabenErgebnis instanceof CalcComplexEinheit)))) {
                                wertGleich = CalcErgebnis.equals(aufgabenErgebnis.toComplex(), eingabe.toComplex(), toleranz);
                                if (wertGleich && ((aufgabenErgebnis instanceof CalcComplex) || (aufgabenErgebnis instanceof CalcComplexEinheit))) {
                                    wertGleich = ze.checkComplexMode(eingabe);
                                }
                            } else if ((aufgabenErgebnis instanceof CalcLong) || (aufgabenErgebnis instanceof CalcRational) || (aufgabenErgebnis instanceof CalcDouble) || (aufgabenErgebnis instanceof CalcDoubleEinheit)) {
                                double dwert = aufgabenErgebnis.toDouble();
                                double deingabe = eingabe.toDouble();
                                // For degree targets both angles go through normiereWinkel before
                                // the tolerance comparison.
                                if (ze.getEinheitString().equals("°")) {
                                    dwert = Werte.normiereWinkel(dwert);
                                    deingabe = Werte.normiereWinkel(deingabe);
                                }
                                wertGleich = toleranz.equals(dwert, deingabe);
                                // A plain number under a forced unit is read in that unit and
                                // converted to SI before comparing, so with target mA the input 5
                                // is compared as 0.005.
                                if ((eingabe instanceof CalcNumber) && (force != EHforce.NORMAL) && (EingabeEH != null)) {
                                    wertGleich = toleranz.equals(aufgabenErgebnis.toDouble(), EingabeEH.wertToSIwert(eingabe.toDouble()));
                                }
                            } else if (aufgabenErgebnis instanceof CalcVector) {
                                // Vectors and matrices are compared element by element; a unit
                                // mismatch alone gives the reduced points.
                                if (!(eingabe instanceof CalcVector)) return nichtEntschieden;
                                switch (CalcErgebnisAlgebra.equals((CalcVector) aufgabenErgebnis, (CalcVector) eingabe, toleranz)) {
                                    case EinheitenErr:
                                        return new ScoreInfo(eingabe, ze, points * (1.0 - unitPenalty), points, Score.EINHEITENFEHLER);
                                    case Equal:
                                        return new ScoreInfo(eingabe, ze, points, points, Score.OK);
                                    case Error:
                                    case NotEqual:
                                        return nichtEntschieden;
                                }
                            } else if (aufgabenErgebnis instanceof CalcMatrix) {
                                if (!(eingabe instanceof CalcMatrix)) return nichtEntschieden;
                                switch (CalcErgebnisAlgebra.equals((CalcMatrix) aufgabenErgebnis, (CalcMatrix) eingabe, toleranz)) {
                                    case EinheitenErr:
                                        return new ScoreInfo(eingabe, ze, points * (1.0 - unitPenalty), points, Score.EINHEITENFEHLER);
                                    case Equal:
                                        return new ScoreInfo(eingabe, ze, points, points, Score.OK);
                                    case Error:
                                    case NotEqual:
                                        return nichtEntschieden;
                                }
                            } else if (aufgabenErgebnis instanceof CalcString) {
                                // String results must be equal as values.
                                if (serverEingabe.equals(aufgabenErgebnis)) return new ScoreInfo(eingabe, ze, points, points, Score.OK);
                                else return nichtEntschieden;
                            } else {
                                return nichtEntschieden;
                            }
                        } catch (Exception e) {
                        }

                        // A wrong value is undecided rather than wrong so the caller can try the
                        // next answer.
                        if (!wertGleich) return nichtEntschieden;

                        // Only the exact unit earns full points; a bare number with the right
                        // value loses the unit penalty, and any other input stays undecided.
                        if (force == EHforce.FORCEPREFIX) {
                            if (einheitIdent) return new ScoreInfo(eingabe, ze, points, points, Score.OK);
                            else if (eingabe instanceof CalcNumber) {
                                return new ScoreInfo(eingabe, ze, points * (1.0 - unitPenalty), points, Score.EINHEITENFEHLER);
                            } else return nichtEntschieden;
                        } else if (force == EHforce.FORCE) {
                            if (einheitGleich) return new ScoreInfo(eingabe, ze, points, points, Score.OK);
                            else return new ScoreInfo(eingabe, ze, points * (1.0 - unitPenalty), points, Score.EINHEITENFEHLER);
                        } else {
                            // Without a forced unit only the dimension has to match.
                            if (dimensionGleich) {
                                return new ScoreInfo(eingabe, ze, points, points, Score.OK);
                            } else return new ScoreInfo(eingabe, ze, points * (1.0 - unitPenalty), points, Score.EINHEITENFEHLER);
                        }
                    } catch (Exception e) {
                        return nichtEntschieden;
                    }
                case FREQUENZ:
                case FUNCTION:
                case SYMBOL:
                case LAPLACE:
                case OMEGA:
                    if (ze.isSuchMuster()) cp = cp.setOptmode(ZielEinheit.OPTMODE.FULL);
                    // Symbolic expected values decide through equalsCalcErgebnis; outcomes other
                    // than the four listed count as full points with a task error status, and an
                    // expected value that is not symbolic is a task error.
                    if (wertok && (aufgabenErgebnis instanceof CalcSymbol)) {
                        CalcSymbol ES = (CalcSymbol) aufgabenErgebnis;
                        CalcBewertung bw = ES.equalsCalcErgebnis(serverEingabe, ze, cp);
                        switch (bw.getEqual()) {
                            case EinheitenErr:
                                return new ScoreInfo(bw.getEingabe(), ze, points * (1.0 - unitPenalty), points, Score.EINHEITENFEHLER);
                            case Equal:
                                return new ScoreInfo(bw.getEingabe(), ze, points, points, Score.OK);
                            case Error:
                            case NotEqual:
                                return nichtEntschieden;
                            default:
                                return new ScoreInfo(bw.getEingabe(), ze, points, points, Score.ANGABEFEHLER_EH);
                        }
                    } else {
                        return new ScoreInfo(serverEingabe, ze, 0, points, Score.ANGABEFEHLER_EH);
                    }
                default:
                    return nichtEntschieden;
            }
        } catch (Exception e) {
            // Any unexpected failure is scored 0 with a system parser status.
            return new ScoreInfo(serverEingabe, ze, 0, points, Score.PARSERFEHLER_SYSTEM);
        }
    }

    /**
     * The attempt input holds one part per subquestion joined by "<c>", and the subquestion's
     * index in its parent picks the part: "a<c>b<c>c" gives "b" for the second one. Missing
     * attempt, missing input or a short list give "".
     */
    public static String getUserInput(TestAntwort a, SubQuestion sq) {
        if (a == null) return "";
        String answerText = a.getEingabe();
        if (answerText == null) return "";
        String[] erg = answerText.split("<c>");
        int pos = sq.getParent().getSubQuestions().indexOf(sq);
        if (pos < erg.length) return erg[pos];
        return "";
    }

    public ScoreInfo score(TestAntwort ta, VarHash schuelerErgebnisse, double korr) {
        ScoreInfo ret = null;
        TestDetail td = ta.getTestDetail();
        Test test = (td.getTestVersuch()).getTest();

        // Scores the input currently loaded into the answers, not the attempt's stored text.
        String inp = getAnswerTextSubQuest();

        ret = score(inp, td, schuelerErgebnisse);
        scored = ret.status;

        // Target and achieved points are scaled by korr; grade 2 with korr 0.5 gives a target of
        // 1.
        double soll = grade * korr;
        double ist = ret.punkte * korr;
        ret.punkte = ist;
        ret.sollpunkte = soll;

        // The result is written into the attempt's row for this subquestion and marked as not
        // teacher-graded.
        TestAnswerSubQuestion tas = ta.getAntwortenSubquestionsForSq(this);
        tas.setSoll(soll);
        tas.setIst(ist);
        tas.setOrigIst(ist);
        tas.setScored(ret.status);
        tas.setScoreText(ret.getHtmlScoreInfo());
        tas.setLehrerScored(false);

        // Without an earlier answer no repetition penalty applies.
        if (td.getTestAntworten().size() < 2) return ret;
        // The element at index 1 is taken as the previous attempt.
        TestAntwort lastAnswer = td.getTestAntworten().get(1);
        TestAnswerSubQuestion tasOld = lastAnswer.getAntwortenSubquestionsForSq(this);
        // A missing original score on the previous row counts as 0.
        if (tasOld.getOrigIst() == null) tasOld.setOrigIst(0.0);
        tas.setScoreAnzahl(tasOld.getScoreAnzahl());

        String inpOld = getUserInput(lastAnswer, this);
        inp = getUserInput(ta, this);
        // The repeat counter only grows when the input changed and the previous input was not
        // empty.
        if ( ! inp.equals(inpOld)) {
            if( ! inpOld.isEmpty() ) {
                tas.setScoreAnzahl(tas.getScoreAnzahl() + 1);
            }
        }

        // penalty for answering the same subquestion several times
        if (test.isAbzugBeiMehrfachantwort() && (ist > 0) && tas.getScoreAnzahl() > 0) {
            // Penalty per repetition comes from the question's Abzug setting; with a penalty of
            // 0.1 and two repetitions proz is 0.2, and proz is capped at 1 so points never go
            // negative from it.
            double penalty = new CalcToleranz(td.getFrage().getQuestion().getAbzug()).getToleranz();
            double proz = tas.getScoreAnzahl() * penalty;
            if (proz > 1.0) proz = 1.0;

            // The reference is the higher of the previous original and previous final points.
            double orig = tasOld.getOrigIst();
            if (orig < tasOld.getIst()) orig = tasOld.getIst();
            if (orig <= ist) {
                // An improvement only earns the penalized gain: previous 1 point, new raw 3, proz
                // 0.2 gives 1 + (3 - 1) * 0.8 = 2.6.
                ist = tasOld.getIst() + (ist - orig) * (1.0 - proz);

            } else {
                // A score that did not improve on the reference is reduced as a whole, e.g. 2 with
                // proz 0.2 becomes 1.6.
                ist = ist * (1.0 - proz);
            }

            // The result is clamped to 0..soll.
            if (ist < 0) ist = 0.0;
            if (ist > soll) ist = soll;

            // The status shows whether the unpenalized score reached 99 percent of the target.
            if (penalty > 0) ret.status = (tas.getOrigIst() >= tas.getSoll() * 0.99) ? Score.MEHRFACHANTWORT_OK : Score.MEHRFACHANTWORT_TW_RICHTIG;

            // The penalty is shown as a whole percentage, e.g. " (-20%)".
            tas.setScoreInfo(String.format(" (-%.0f%%)", proz * 100.0));
            setScoreInfo(tas.getScoreInfo());
            tas.setScored(ret.status);
            tas.setIst(ist);
        }
        // The penalty text, if any, is followed by a newline and the scoring feedback.
        String sqInfo = tas.getScoreInfo();
        if ((sqInfo != null) && (!sqInfo.isEmpty())) sqInfo += "\n";
        sqInfo += ret.getHtmlScoreInfo();
        tas.setScoreInfo(sqInfo);

        ret.punkte = ist;

        scored = ret.status;

        scored = ret.status;

        return ret;
    }


    /**
     * Scores one input string by mode. The variables are the parent's plus the student's own
     * results for names the parent does not define, so the parent's values win on a name clash.
     */
    public ScoreInfo score(String inp, TestDetail td, VarHash schuelerErgebnisse) {
        String serverEingabe = inp;
        CalcParams cp = new CalcParams(ZielEinheit.OPTMODE.NONE, CalcParams.CALCMODE.EQUALS);

        ScoreInfo ret = null;
        VarHash vars = new VarHash();
        vars.addHashtableCalcErgebnis(parent.getVars());
        for (String key : schuelerErgebnisse.keySet()) {
            if (!vars.containsKey(key)) vars.putGet(schuelerErgebnisse, key);
        }

        switch (mode) {
            // Answers are tried in order and the first decided one gives the result; each answer's
            // points are grade times its answer grade divided by 100.
            case CALCULATED: {
                ret = null;
                CalcErgebnis eingabewert = null;
                for (Answer a : getAnswers()) {
                    try {
                        CalcToleranz toleranz = a.getToleranz();
                        CalcErgebnis wert = a.getErg();
                        String ausdruck = a.getText();


                        // results of the student are inserted if the solution refers to them
                        boolean schuelerErgebnisseEinsetzen = false;
                        // A solution whose text contains the name of a student result is
                        // recalculated with the student's values; this is a substring test, so a
                        // short name matches any text that contains it.
                        for (String vn : schuelerErgebnisse.keySet()) if (a.getText().contains(vn)) schuelerErgebnisseEinsetzen = true;
                        if (schuelerErgebnisseEinsetzen) {
                            ZielEinheit ze = new ZielEinheit();
                            try {
                                ze = a.getZielEinheit();
                            } catch (Exception e) {
                            }
                            wert = parent.GetLoesung(vars, ausdruck, ze, toleranz);
                            if (!wert.isNumeric()) wert = wert.optimize(vars, new CalcParams(ZielEinheit.OPTMODE.FULL, CalcParams.CALCMODE.EQUALS, toleranz, getParent()));
                        }

                        // A recalculated answer without result is skipped; a regular answer
                        // without result ends scoring as a task error.
                        if ((wert == null) || (wert instanceof CalcError)) {
                            if (schuelerErgebnisseEinsetzen) continue;
                            else return new ScoreInfo(eingabewert == null ? CalcErgebnis.parse(inp, cp) : eingabewert, new ZielEinheit(), 0, grade, Score.ANGABEFEHLER_EH);
                        }

                        ScoreInfo info = scoreAnswer(serverEingabe, wert, a.getEinheit(), td, grade * a.getGrade() / 100.0, toleranz);

                        eingabewert = info.getSchuelerErgebnis();
                        // Undecided answers and recalculated answers worth at most 0.02 points are
                        // skipped.
                        if (info.status == Score.NichtEntschieden || (schuelerErgebnisseEinsetzen && (info.punkte <= 0.02))) continue;
                        // Unit errors are returned as they are, and a teacher's wrong mark too
                        // unless it came from a recalculated answer.
                        if (info.status == Score.EINHEITENFEHLER || info.status == Score.EINHEITENFEHLER_Lehrer || (info.status == Score.FALSCH_Lehrer && !schuelerErgebnisseEinsetzen)) {
                            return info;
                        }
                        ret = info;
                        ret.setHtmlScoreInfo(a.getFeedback());
                        // Status from the points: more than 98 percent of the grade is OK,
                        // otherwise more than 0.02 points is partial; grade 2 with an answer grade
                        // of 50 gives 1 point and so partial.
                        if (ret.punkte > 0.98 * grade) ret.status = Score.OK;
                        else if (ret.punkte > 0.02) ret.status = Score.TEILWEISE_OK;
                        else ret.status = Score.FALSCH;
                        return ret;
                    } catch (Exception e) {
                    }
                }
                // When no answer decides, the result is wrong with the last parsed input, or the
                // input parsed afresh.
                return new ScoreInfo(eingabewert == null ? CalcErgebnis.parse(inp, cp) : eingabewert, new ZielEinheit(), 0, grade, Score.FALSCH);
            }
            case ZUORDNUNG: {
                // Each left element in display order is correct if some answer has the same left
                // text and a right text equal to its assignment; unassigned elements count as
                // wrong.
                int anzL = getMatchingInfos().getLeft().size();
                int anz = anzL;
                int korr = 0;
                boolean strengFalsch = false;
                for (Answer a : getMatchingInfos().getLeft()) {
                    boolean ok = false;
                    for (Answer x : answers) {
                        if (x.getText().equals(a.getText()) && x.getAnswer().equals(a.getAnswerServer())) {
                            korr++;
                            ok = true;
                            break;
                        }
                    }
                    // Streng makes any wrong element score -100 percent; Normal subtracts one
                    // correct element per wrong one; Mild only counts correct ones.
                    if (schwierigkeit == Schwierigkeit.Streng && !ok) {
                        strengFalsch = true;
                        break;
                    }
                    if (schwierigkeit == Schwierigkeit.Normal && !ok) {
                        korr--;
                    }
                }
                // Four elements with three right and one wrong give 50 percent under Normal ((3 -
                // 1) / 4) and 75 under Mild.
                double proz = strengFalsch ? -100.0 : (anz > 0) ? 100.0 * korr / anz : 0.0;
                return new ScoreInfo(proz, grade);
            }
            case MULTICHOICE: {
                double proz = 0;
                for (Answer a : answers) {
                    // Ticked answers add their fraction, truncated to an integer: fractions 50, 50
                    // and -100 with the first and third ticked give -50.
                    int erg = (int) a.getFraction();
                    if (schwierigkeit == Schwierigkeit.Streng) {
                        // Streng gives -100 when a ticked answer has fraction 0 or an unticked
                        // answer has a positive fraction.
                        if (a.isServerCB() && erg == 0 || (!a.isServerCB() && erg > 0)) {
                            proz = -100;
                            break;
                        }
                    }
                    proz += a.isServerCB() ? erg : 0;
                }
                return new ScoreInfo(proz, grade);
            }
            case SINGLECHOICE: {
                double proz = 0;
                String ans = "";
                try {
                    // The chosen text is stored in the first answer's input field, and the
                    // fraction of the answer whose trimmed text equals it is the result; no match
                    // gives 0.
                    ans = answers.get(0).getServerTXT();
                } catch (Exception e) {
                }
                for (Answer a : answers) {
                    int erg = (int) a.getFraction();
                    if (a.getText().trim().equals(ans)) {
                        proz = erg;
                        break;
                    }
                }
                return new ScoreInfo(proz, grade);
            }
            // Free text and image answers are left to manual grading.
            case FREITEXT:
            case IMAGE:
                return new ScoreInfo(0.0, Score.NotScored);
            case BOOLSCH: {
                // Each answer text is a boolean condition evaluated with the variables; the first
                // one that evaluates to true gives its grade, and below 95 the status is partial.
                for (Answer a : getAnswers()) {
                    try {
                        CalcToleranz toleranz = a.getToleranz();
                        String ausdruck = a.getText();
                        ZielEinheit ze = new ZielEinheit();
                        CalcToleranz tol = a.getToleranz();
                        CalcErgebnis wert = parent.GetLoesung(vars, ausdruck, ze, tol);
                        if (!wert.isNumeric())
                            wert = wert.optimize(vars, new CalcParams(ZielEinheit.OPTMODE.FULL, CalcParams.CALCMODE.EQUALS, toleranz, getParent()));

                        ScoreInfo info = new ScoreInfo(wert, new ZielEinheit("symbolic"), 0, grade, Score.FALSCH);
                        // The feedback text falls back to the first answer's answer field when
                        // this answer has none.
                        String scinfo = a.getAnswer();
                        if (scinfo.trim().length() == 0) {
                            scinfo = getAnswers().get(0).getAnswer();
                        }
                        info.setHtmlScoreInfo(scinfo);
                        if (!(wert instanceof CalcBoolean)) continue;
                        if (!((CalcBoolean) wert).toBoolean()) continue;
                        info.punkte = grade * a.getGrade() / 100.0;
                        info.status = a.getGrade() < 95 ? Score.TEILWEISE_OK : Score.OK;
                        ret = info;
                        break;
                    } catch (Exception e) {
                    }
                }
                // When no condition holds the result is wrong with 0 points.
                if (ret == null) {
                    ret = new ScoreInfo(0.0, Score.FALSCH);
                }
                if (ret.getHtmlScoreInfo().isEmpty()) {
                    ret.setHtmlScoreInfo(getFirstAnswer().getAnswer());
                }
                return ret;
            }
            case REGEXP: {
                // Each answer text is a regular expression that must match the whole normalized
                // input; an invalid expression only skips that answer.
                for (Answer a : getAnswers()) {
                    try {
                        double points = grade * a.getGrade() / 100.0;
                        Score sc;
                        if (a.getGrade() > 98) sc = Score.OK;
                        else if (a.getGrade() > 2) sc = Score.TEILWEISE_OK;
                        else sc = Score.FALSCH;

                        ZielEinheit ze;
                        try {
                            ze = new ZielEinheit(a.getEinheit());
                        } catch (Exception e) {
                            ze = new ZielEinheit();
                        }
                        String loesung = a.getText();
                        Matcher m;
                        serverEingabe = serverEingabe.trim().replaceAll("\\s+", " ");
                        if ((ze.getForce() == ZielEinheit.FORCEMODE.FORCE) && (ze.getMode() == ZielEinheit.MODE.NORMAL)) {
                            // A forced NORMAL target matches case-sensitively and takes the
                            // pattern as it stands.
                            m = Pattern.compile("^" + loesung + "$", Pattern.UNICODE_CHARACTER_CLASS + Pattern.DOTALL + Pattern.MULTILINE).matcher(serverEingabe);
                        } else {
                            // umlauts may also be written as ue, ae, oe and sz or ss
                            loesung = loesung.replaceAll("[üÜ]", "(ü|(ue))").replaceAll("[äÄ]", "(ä|(ae))").replaceAll("[öÖ]", "(ö|(oe))").replaceAll("ß", "(ß|(sz)|(ss))");
                            // Otherwise the match ignores case and accepts the spellings added
                            // above, so "Müller" also matches "Mueller".
                            m = Pattern.compile("^" + loesung + "$", Pattern.UNICODE_CHARACTER_CLASS + Pattern.CASE_INSENSITIVE + Pattern.DOTALL + Pattern.MULTILINE).matcher(serverEingabe);
                        }
                        if (!m.find()) continue;
                        return new ScoreInfo(new CalcString(serverEingabe), new ZielEinheit(), points, points, sc);
                    } catch (Exception e) {
                    }
                }
                return new ScoreInfo(new CalcString(inp), new ZielEinheit(), 0, grade, Score.FALSCH);
            }
            case TEXT: {
                // Whitespace runs in the input collapse to one space before comparing.
                serverEingabe = serverEingabe.trim().replaceAll("\\s+", " ");
                boolean hasLoesung = false;
                for (Answer a : getAnswers()) {
                    double points = grade * a.getGrade() / 100.0;
                    Score sc;
                    if (a.getGrade() > 98) sc = Score.OK;
                    else if (a.getGrade() > 2) sc = Score.TEILWEISE_OK;
                    else sc = Score.FALSCH;
                    // First pass: the input must equal a solution exactly, after whitespace
                    // normalization and decoding of XML entities.
                    String loesung = a.getText().trim().replaceAll("\\s+", " ");
                    loesung = HTMLParser.XMLToString(loesung);
                    if (loesung.length() > 0) {
                        hasLoesung = true;
                        if (serverEingabe.equals(loesung))
                            return new ScoreInfo(new CalcString(serverEingabe), new ZielEinheit(), points, grade, sc);
                    }
                }
                // Second pass against the undecoded solutions, ignoring case unless the target
                // forces exact text.
                for (Answer a : getAnswers()) {
                    double points = grade * a.getGrade() / 100.0;
                    Score sc;
                    if (a.getGrade() > 98) sc = Score.OK;
                    else if (a.getGrade() > 2) sc = Score.TEILWEISE_OK;
                    else sc = Score.FALSCH;
                    ZielEinheit ze;
                    try {
                        ze = new ZielEinheit(a.getEinheit());
                    } catch (Exception e) {
                        ze = new ZielEinheit();
                    }
                    String loesung = a.getText().trim().replaceAll("\\s+", " ");

                    // Drag-and-drop cloze questions always compare exactly, since the offered
                    // texts are fixed.
                    if (parent.getQuestionType() == QuestionType.MoodleCloze && parent.getSingle() == LueckentextMode.DragAndDrop)
                        ze.setForce(ZielEinheit.FORCEMODE.FORCE);

                    if (loesung.length() > 0) {
                        // case is only ignored when the answer is not forced
                        if ((!((ze.getForce() == ZielEinheit.FORCEMODE.FORCE) && (ze.getMode() == ZielEinheit.MODE.NORMAL)) && serverEingabe.equalsIgnoreCase(loesung)) || serverEingabe.equals(loesung)) {
                            return new ScoreInfo(new CalcString(serverEingabe), new ZielEinheit(), points, grade, sc);
                        } else if ((ze.getForce() == ZielEinheit.FORCEMODE.FORCE) && (ze.getMode() == ZielEinheit.MODE.NORMAL)) {
                            if (serverEingabe.equals(loesung)) {
                                return new ScoreInfo(new CalcString(serverEingabe), new ZielEinheit(), points, grade, sc);
                            }
                        }
                    }
                }
                // A subquestion with at least one solution text scores a miss as wrong; one
                // without any is not scored.
                if (hasLoesung)
                    return new ScoreInfo(new CalcString(inp), new ZielEinheit(), 0, grade, Score.FALSCH);
                else
                    return new ScoreInfo(new CalcString(inp), new ZielEinheit(), 0, grade, Score.NotScored);
            }
            case PLUGIN:
                // The plugin scores each answer with that answer's share of the grade; undecided
                // answers are skipped.
                for (Answer a : getAnswers()) {
                    CalcToleranz toleranz = a.getToleranz();
                    try {
                        ScoreInfo info = getPlugin().score(serverEingabe, toleranz, a, grade * a.getGrade() / 100.0);
                        if (info.status == Score.NichtEntschieden) continue;
                        ret = info;
                        if (ret.punkte > 0.98 * grade) ret.status = Score.OK;
                        else if (ret.punkte > 0.02) ret.status = Score.TEILWEISE_OK;
                        else ret.status = Score.FALSCH;
                        // The status is recomputed from the points as in calculated mode; a wrong
                        // result is kept while later answers are tried, and a plugin exception is
                        // kept as a task error unless a later answer decides.
                        if (info.status != Score.FALSCH) return ret;
                    } catch (Exception e) {
                        ret = new ScoreInfo(new CalcString(inp), new ZielEinheit(), 0, grade, Score.ANGABEFEHLER_EH);
                    }
                }
                if (ret != null) return ret;
                return new ScoreInfo(new CalcString(inp), new ZielEinheit(), 0, grade, Score.FALSCH);
        }
        // Modes without a case here are not scored.
        return new ScoreInfo(0.0, Score.NotScored);
    }

    /**
     * Works on copies with a null parent, so the answers are not touched. When several rows share
     * a left text, a wrong assignment is swapped with a row of the same text whose assignment is
     * this row's correct answer. E.g. two rows "A" with answers "1" and "2" assigned "2" and "1"
     * become both correct.
     */
    public List<Answer> getFeedbackMatching() {
        List<Answer> erg = new ArrayList<>();
        for (Answer a : answers) {
            erg.add(a.clone(null));
        }
        for (Answer a : erg) {
            if (!a.getAnswer().equals(a.getAnswerServer()) && !a.getAnswerServer().isEmpty()) {
                for (Answer x : erg) {
                    if ((x.getText().equals(a.getText())) && a.getAnswer().equals(x.getAnswerServer())) {
                        String inp = a.getAnswerServer();
                        String inpImg = a.getAnswerServerImg();
                        a.setAnswerServer(x.getAnswerServer());
                        a.setAnswerServerImg(x.getAnswerServerImg());
                        x.setAnswerServer(inp);
                        x.setAnswerServerImg(inpImg);
                        break;
                    }
                }
            }
        }
        return erg;
    }

    /**
     * Gives every correct multiple choice answer an equal share: three correct answers get 33
     * each. Wrong answers get -100, or minus the share under Mild.
     */
    public void autoFraction() {
        if (mode != SQMODE.MULTICHOICE) return;
        int CountSelected = 0;
        for (Answer a : getAnswers()) {
            double Proz = a.getFraction();
            if (Proz > 0) CountSelected++;
        }
        Integer Prozent = (CountSelected != 0) ? Integer.valueOf(100 / CountSelected) : 0;
        for (Answer a : getAnswers()) {
            double Proz = a.getFraction();
            if (Proz > 0) a.setFraction(Prozent);
            else a.setFraction(-100);
            if (schwierigkeit != null && schwierigkeit == Schwierigkeit.Mild && Proz <= 0) a.setFraction(-Prozent);
        }

        // the rounding remainder is added to the first correct answer
        if (Prozent * CountSelected != 100) {
            // The remainder goes to the first correct answer: 100 - 3 * 33 + 33 = 34, so the
            // shares add up to 100. With no correct answer the share is 0 and nothing is adjusted.
            Integer Korr = 100 - Prozent * CountSelected + Prozent;
            for (Answer a : answers) {
                double Proz = a.getFraction();
                if (Proz > 0) {
                    a.setFraction(Korr);
                    break;
                }
            }
        }
    }


    /**
     * Snapshot of a matching question: left and right elements in display order, the left ones in
     * stored order, the left ones without assignment, the right ones not yet used and the answers
     * that have an assignment. The drop handler and the input string indexes refer to these lists.
     */
    public class MatchingInfo {
        private List<Answer> left;
        private List<Answer> leftUnsorted;
        private List<Answer> openLeft;
        private List<Answer> right;
        private List<Answer> openRight;
        private List<Answer> answered;

        public List<Answer> getLeft() {
            return left;
        }

        public void setLeft(List<Answer> left) {
            this.left = left;
        }

        public List<Answer> getOpenLeft() {
            return openLeft;
        }

        public void setOpenLeft(List<Answer> openLeft) {
            this.openLeft = openLeft;
        }

        public List<Answer> getRight() {
            return right;
        }

        public void setRight(List<Answer> right) {
            this.right = right;
        }

        public List<Answer> getOpenRight() {
            return openRight;
        }

        public void setOpenRight(List<Answer> openRight) {
            this.openRight = openRight;
        }

        public List<Answer> getAnswered() {
            return answered;
        }

        public void setAnswered(List<Answer> answered) {
            this.answered = answered;
        }
    }

    /**
     * Raw input from the last setFirstAnswerText or setAnswerText call; printed by toTex and
     * filled by setAnswerTextSubQuest when a plugin handler fails.
     */
    @Transient
    private String answerText;

    public MatchingInfo getMatchingInfos() {
        // Built on first access and reused until a method sets the cache to null.
        if (matchingInfos == null) matchingInfos = loadMatchingInfos();
        return matchingInfos;
    }

    public void clearMatchingInfos() {
        matchingInfos = null;
    }

    /**
     * Builds the snapshot from the current answers and the stored order arrays.
     */
    public MatchingInfo loadMatchingInfos() {
        MatchingInfo info = new MatchingInfo();
        info.left = new ArrayList<>();
        info.openLeft = new ArrayList<>();
        info.right = new ArrayList<>();
        info.answered = new ArrayList<>();

        ArrayList<Answer> rightAnswered = new ArrayList<>();

        for (Answer a : getAnswers()) {
            matchBlock:
            {
                if ((a.getText() != null) && !a.getText().isEmpty()) info.left.add(a);
                if ((a.getAnswer() != null) && !a.getAnswer().isEmpty()) info.right.add(a);

                // Each assignment uses up the first answer with that right text that is not used
                // yet, so a right text that appears twice can be assigned twice.
                if ((a.getAnswerServer() == null) || a.getAnswerServer().isEmpty()) break matchBlock;
                info.answered.add(a);
                for (Answer ax : answers) {
                    if (a.getAnswerServer().equals(ax.getAnswer()) && !rightAnswered.contains(ax)) {
                        rightAnswered.add(ax);
                        break matchBlock;
                    }
                }
            }
            // Left elements with text but no assignment are open.
            if (((a.getAnswerServer() == null) || a.getAnswerServer().isEmpty()) && (a.getText() != null) && (!a.getText().isEmpty()))
                info.openLeft.add(a);
        }


        // May draw new order arrays when none exist or their lengths no longer fit the element
        // counts.
        checkReihenfolge(info.left.size(), info.right.size());

        info.leftUnsorted = info.left;
        info.left = getAnswersSorted(info.left, reihenfolge);
        info.right = getAnswersSorted(info.right, reihenfolgeZuordnung);


        // The open left elements are put into display order by filtering the sorted list.
        ArrayList<Answer> ol = new ArrayList<>(info.left);
        ol.retainAll(info.openLeft);
        info.openLeft = ol;
        // The right elements used by an assignment are removed from the open ones.
        info.openRight = new ArrayList<>(info.right);
        for (Answer x : rightAnswered) {
            info.openRight.remove(x);
        }

        return info;
    }

    /**
     * Clears all assignments and their images and drops the cached snapshot.
     */
    public void resetSubQuestion() {
        for (Answer a : getAnswers()) {
            a.setAnswerServer("");
            a.setAnswerServerImg("");
        }
        clearMatchingInfos();
    }

    /**
     * The component ids carry list indexes, e.g. "questionForm:mcq:0:drag:3:dragArea" gives 3. The
     * drag index points into the open right elements and the drop index into the left elements in
     * display order, so the cache must still hold the lists the page was rendered from. Ids that
     * do not match and index errors are ignored.
     */
    public void onMatchDrop(DragDropEvent event) {
        try {
            Matcher m1 = dragDropPattern.matcher(event.getDragId());
            if (!m1.matches()) return;
            int dragId = Integer.parseInt(m1.group("nr"));

            Matcher m2 = dragDropPattern.matcher(event.getDropId());
            if (!m2.matches()) return;
            int dropId = Integer.parseInt(m2.group("nr"));

            Answer from = this.getMatchingInfos().openRight.get(dragId);
            Answer to = this.getMatchingInfos().left.get(dropId);
            to.setAnswerServer(from.getAnswer());
            to.setAnswerServerImg(from.getAnswerImg());
            matchingInfos = null;
        } catch (Exception e) {
        }
    }

    /**
     * Clears one assignment and drops the cached snapshot.
     */
    public void deleteZuordnung(Answer a) {
        a.setAnswerServer("");
        a.setAnswerServerImg("");
        matchingInfos = null;
    }


    /**
     * Choice modes list the HTML texts of all answers with positive grade separated by " | ";
     * other modes take the first answer with grade exactly 100, and a calculated answer is
     * formatted in its target unit.
     */
    public String getKorrekteLoesung() {
        if (mode == SQMODE.MULTICHOICE || mode == SQMODE.SINGLECHOICE) {
            String ret = "";
            for (Answer a : answers) {
                if (a.getGrade() > 0) ret += (ret.length() > 0 ? " | " : "") + a.getTextHtml();
            }
            return ret;
        } else {
            for (Answer a : answers) {
                if (a.getGrade() == 100) {
                    switch (mode) {
                        case MULTICHOICE:
                            return "MULTIPLECHOICE";
                        case SINGLECHOICE:
                            return "SINGLECHOICE";
                        case REGEXP:
                            return a.getText();
                        case BOOLSCH:
                            return a.getAnswer();
                        case CALCULATED:
                            try {
                                return a.getErg().toString(a.getZielEinheit());
                            } catch (Exception e) {
                                return "keine Antwort berechnet!";
                            }
                        case TEXT:
                            return a.getText();
                        case ZUORDNUNG:
                            return "ZUORDNUNG";
                        case FREITEXT:
                        case IMAGE:
                            return a.getText();
                        case PLUGIN:
                            return "PLUGIN:" + a.getText();
                    }
                }
            }
        }
        return "";
    }

    public long getId() {
        return id;
    }

    /**
     * Setting 0 also zeroes the ids of all answers.
     */
    public void setId(long id) {
        if(id==0) for (Answer a : answers) { a.setId(0); }
        if (id != this.id) setChanged();
        this.id = id;
    }

    public double getGrade() {
        return grade;
    }

    /**
     * Any difference, however small, reports a change.
     */
    public void setGrade(double grade) {
        if (grade != this.grade) {
            setChanged();
        }
        this.grade = grade;
    }

    public SQMODE getMode() {
        return mode;
    }

    public void setMode(SQMODE mode) {
        if (mode != this.mode) setChanged();
        this.mode = mode;
    }



    public String getName() {
        return name;
    }

    /**
     * Compares references, so an equal name in another String object still reports a change.
     */
    public void setName(String name) {
        if (name != this.name) setChanged();
        this.name = name;
    }

    public List<Answer> getAnswers() {
        return answers;
    }

    /**
     * The new list is taken as it is; its answers are not re-parented.
     */
    public void setAnswers(List<Answer> answers) {
        if (answers != this.answers) setChanged();
        this.answers = answers;
    }

    public String getMaxima() {
        return maxima;
    }

    public void setMaxima(String maxima) {
        if (maxima != this.maxima) setChanged();
        this.maxima = maxima;
    }

    public Question getParent() {
        return parent;
    }

    public void setParent(Question parent) {
        if (parent != this.parent) setChanged();
        this.parent = parent;
    }

    public String getAnswerText() {
        return answerText;
    }

    public void setAnswerText(String answerText) {
        this.answerText = answerText;
    }

    @Override
    public String toString() {
        return "SubQuestion["
                + "mode=" + mode
                + ", grade=" + grade
                + ", name=" + name
                + ", answers=" + Question.getListString(answers)
                + ", kompetenz=" + Question.getListString(kompetenzenLink)
                + ", maxima=" + maxima
                + "]";
    }

    public void setScored(Score scored) {
        this.scored = scored;
    }

    /**
     * Units of all answers joined with "<newEH>", an answer without unit adding an empty part.
     */
    public String getEinheiten() {
        StringBuilder sb = new StringBuilder();
        for (Answer a : getAnswers()) {
            if (sb.length() != 0) sb.append("<newEH>");
            String eh = (a.getEinheit() == null) ? "" : a.getEinheit();
            sb.append(eh);
        }
        return sb.toString();
    }

    /**
     * Picks the validator name from the type of the first answer's result; without answers or
     * result the string validator is used.
     */
    public String getValidierer() {
        if (answers.size() == 0) return "stringValidierer";
        CalcErgebnis erg = answers.get(0).getErg();
        if (erg == null) return "stringValidierer";
        if (erg instanceof CalcDouble) return "doubleValidierer";
        if (erg instanceof CalcDoubleEinheit) return "doubleValidiererEH";
        if (erg instanceof CalcLong) return "longValidierer";
        if (erg instanceof CalcRational) return "rationalValidierer";
        if (erg instanceof CalcComplex) return "complexValidierer";
        if (erg instanceof CalcComplexEinheit) return "complexValidiererEH";
        if (erg instanceof CalcVector) return "vectorValidierer";
        if (erg instanceof CalcMatrix) return "matrixValidierer";
        if (erg instanceof CalcSymbol) return "symbolValidierer";
        if (erg instanceof CalcString) return "stringValidierer";
        return "missingDatatypeValidierer";
    }

    /**
     * Input width by result type: 5 without result, 10 for reals and longs, 15 for fractions, 20
     * for complex numbers, and otherwise the result text length but at least 10; any failure, such
     * as no answers, gives 10.
     */
    public int getFieldSize() {
        try {
            CalcErgebnis erg = answers.get(0).getErg();
            if (erg == null) return 5;
            if (erg instanceof CalcDouble || erg instanceof CalcDoubleEinheit || erg instanceof CalcLong)
                return 10;
            if (erg instanceof CalcRational) return 15;
            if (erg instanceof CalcComplex) return 20;
            int n = erg.toString().length();
            return (n > 10) ? n : 10;
        } catch (Exception e) {
        }
        return 10;
    }

    public Score getScored() {
        return scored;
    }




    /**
     * Writes the cells as "[[1,2],[3,4]]"; null gives "", and an empty list gives just "]".
     */
    public String matrixInputToString() {
        if (matrixInp == null) return "";
        StringBuilder sb = new StringBuilder();
        for (List<Value> line : matrixInp) {
            if (sb.length() > 0) sb.append(",");
            else sb.append("[");
            StringBuilder l = new StringBuilder();
            for (Value el : line) {
                if (l.length() > 0) l.append(",");
                else l.append("[");
                l.append(el.getVal());
            }
            l.append("]");
            sb.append(l);
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Only acts when the first answer's result is a matrix: a grid of empty cells with the same
     * size is built and filled from the innermost bracket groups of the input. "[[1,2],[3,4]]"
     * fills rows "1,2" and "3,4"; extra rows and columns are ignored, and empty groups do not
     * advance the row.
     */
    public void setMatrixInput(String answer) {
        CalcMatrix m = null;
        matrixInp = null;
        if (answers.size() == 0) return;
        CalcErgebnis erg = answers.get(0).getErg();
        if (erg == null) return;
        if (!(erg instanceof CalcMatrix)) return;
        m = (CalcMatrix) erg;
        ArrayList<List<Value>> values = new ArrayList<>();
        for (int i = 0; i < m.getZeilen(); i++) {
            ArrayList<Value> line = new ArrayList<>();
            for (int j = 0; j < m.getSpalten(); j++) {
                line.add(new Value());
            }
            values.add(line);
        }
        if (answer == null) {
            matrixInp = values;
            return;
        }
        if (answer.trim().length() == 0) {
            matrixInp = values;
            return;
        }
        Matcher match = pMatrix.matcher(answer);
        int x = 0;
        while (match.find()) {
            String line = match.group("val");
            if ((line == null) || (line.length() <= 0)) continue;
            if (values.size() <= x) continue;
            int y = 0;
            for (String s : line.split(",")) {
                if (values.get(x).size() <= y) continue;
                values.get(x).set(y, new Value(s));
                y++;
            }
            x++;
        }
        matrixInp = values;
    }

    /**
     * Matches the content of innermost brackets only, e.g. "1,2" in "[[1,2],[3,4]]".
     */
    static Pattern pMatrix = Pattern.compile("\\[(?<val>[^\\[\\]]*?)\\]");

    /**
     * Splits the input into rows and cells. The appended space keeps a trailing empty cell, since
     * "1,".split(",") would drop it while "1, " gives "1" and " "; the last cell of each row
     * therefore carries a trailing space.
     */
    public static List<List<String>> getMatrix(String answer) {
        Matcher match = pMatrix.matcher(answer);
        List<List<String>> matrix = new ArrayList<>();
        while (match.find()) {
            String line = match.group("val") + " ";
            if ((line == null) || (line.length() <= 0)) continue;
            List<String> zeile = new ArrayList<>();
            for (String s : line.split(",")) {
                zeile.add(s);
            }
            matrix.add(zeile);
        }
        return matrix;
    }

    /**
     * Level of the link to k, or null when there is none.
     */
    public Level containsKompetenz(Kompetenz k) {
        for (KompetenzSubquestion l : getKompetenzenLink()) {
            if (l.getKompetenz().equals(k)) return l.getLevel();
        }
        return null;
    }

    /**
     * Sorts the link list itself before joining, so the list order changes as a side effect.
     */
    public String getKompetenzenString() {
        String erg = "";
        Collections.sort(kompetenzenLink, new KompetenzSubquestion.KompetenzComparator());
        for (KompetenzSubquestion kl : kompetenzenLink) {
            erg += kl.toString() + ";";
        }
        return erg;
    }

    public List<KompetenzSubquestion> getKompetenzenLink() {
        return kompetenzenLink;
    }

    public void setKompetenzenLink(List<KompetenzSubquestion> kompetenzenLink) {
        this.kompetenzenLink = kompetenzenLink;
    }

    public String getScoreText() {
        return scoreText;
    }

    public String getScoreInfo() {
        return scoreInfo;
    }

    public void setScoreInfo(String scoreInfo) {
        this.scoreInfo = scoreInfo;
    }

    public void setScoreText(String scoreText) {
        this.scoreText = scoreText;
    }

    public CalcErgebnis getErg() {
        return erg;
    }

    public void setErg(CalcErgebnis erg) {
        this.erg = erg;
    }

    public List<List<Value>> getMatrixInput() {
        return matrixInp;
    }

    /**
     * Both orders cover all answers.
     */
    public void reihenfolgeFestlegen() {
        reihenfolgeFestlegen(answers.size(), answers.size());
    }

    public void reihenfolgeFestlegenMatching() {
        MatchingInfo info = getMatchingInfos();
        reihenfolgeFestlegen(info.left.size(), info.right.size());
    }

    /**
     * Choice and matching modes take the parent's shuffle setting when their own is null, and
     * Mischen if that is null too; other modes without a setting leave the order arrays unchanged.
     * Shuffled sides get getZufallszahlen, the others getSortedZahlen.
     */
    public void reihenfolgeFestlegen(int anzLinks, int anzRechts) {
        if (mode == SQMODE.MULTICHOICE || mode == SQMODE.SINGLECHOICE) {
            if (shuffleAnswers == null) shuffleAnswers = parent.getShuffleAnswers();
            if (shuffleAnswers == null) shuffleAnswers = AntwortenMischen.Mischen;
        }
        if (mode == SQMODE.ZUORDNUNG && shuffleAnswers == null) {
            shuffleAnswers = parent.getShuffleAnswers();
            if (shuffleAnswers == null) shuffleAnswers = AntwortenMischen.Mischen;
        }
        if (shuffleAnswers == null) return;
        switch (getShuffleAnswers()) {
            case Mischen:
                reihenfolge = VectorTools.getZufallszahlen(anzLinks);
                reihenfolgeZuordnung = VectorTools.getZufallszahlen(anzRechts);
            break;
            case Nur_links_mischen:
                reihenfolge = VectorTools.getZufallszahlen(anzLinks);
                reihenfolgeZuordnung = VectorTools.getSortedZahlen(anzRechts);
            break;
            case Nicht_mischen:
                reihenfolge = VectorTools.getSortedZahlen(anzLinks);
                reihenfolgeZuordnung = VectorTools.getSortedZahlen(anzRechts);
            break;
            case Nur_rechts_mischen:
                reihenfolge = VectorTools.getSortedZahlen(anzLinks);
                reihenfolgeZuordnung = VectorTools.getZufallszahlen(anzRechts);
            break;
        }
    }

    /**
     * Both orders are drawn again when neither exists or either has the wrong length, which gives
     * a new random order for shuffled sides.
     */
    private void checkReihenfolge(int sizeLeft, int sizeRight) {
        if ((reihenfolge == null) && (reihenfolgeZuordnung == null)) {
            reihenfolgeFestlegen(sizeLeft, sizeRight);
        }
        if (reihenfolge != null && reihenfolge.length != sizeLeft) {
            reihenfolgeFestlegen(sizeLeft, sizeRight);
        }
        if (reihenfolgeZuordnung != null && reihenfolgeZuordnung.length != sizeRight) {
            reihenfolgeFestlegen(sizeLeft, sizeRight);
        }
    }

    /**
     * Orders all answers; the right side is checked against size 0.
     */
    public List<Answer> getAnswersSorted() {
        checkReihenfolge(answers.size(), 0);
        return getAnswersSorted(answers, reihenfolge);
    }

    /**
     * Entry i of the result is toSort.get(reihenfolge[i]), so {2,0,1} on [a, b, c] gives [c, a,
     * b]. Without a fitting order a copy of all answers is returned, not of toSort.
     */
    public List<Answer> getAnswersSorted(List<Answer> toSort, int[] reihenfolge) {
        if (reihenfolge == null || toSort == null || toSort.size() != reihenfolge.length) {
            return new ArrayList<>(answers);
        }
        List<Answer> ans = new ArrayList<>();
        for (int i = 0; i < toSort.size(); i++) {
            Answer sq = toSort.get(reihenfolge[i]);
            ans.add(sq);
        }
        return ans;
    }



    /**
     * A plain text field is used when no plugin applies.
     */
    public QuestionPlugin.InputElement getInputElement() {
        QuestionPlugin pi = getPlugin();
        if (pi == null) return QuestionPlugin.InputElement.TextField;
        return pi.getInputElement();
    }

    public String getPluginInfo() {
        return pluginInfo;
    }

    public void setPluginInfo(String pluginInfo) {
        if (pluginInfo != this.pluginInfo) setChanged();
        this.pluginInfo = pluginInfo;
    }

    // plugin info has the form "name:buttontext;params"
    public void setPluginInfo(String pluginname, String buttoninfo, String params) {
        // The result looks like "p:Knopf;a,b"; an empty name is replaced by the parent's only
        // plugin when there is exactly one.
        if (pluginname == null) pluginname = "";
        if (buttoninfo == null) buttoninfo = "";
        if (params == null) params = "";
        if (pluginname.isEmpty() && parent != null && parent.getPluginList().size() == 1) {
            pluginname = parent.getPluginList().keySet().iterator().next();
        }
        String ret = pluginname;
        if (buttoninfo.length() > 0) {
            if (ret.length() > 0) ret += ":";
            ret += buttoninfo;
        }
        ret += ";" + params;
        setPluginInfo(ret);
    }

    public boolean isPluginLE() {
        QuestionPlugin plugin = getPlugin();
        if (plugin == null) return false;
        if (mode == SQMODE.PLUGIN && (plugin instanceof QuestionPluginLE)) return true;
        return false;
    }

    public boolean isPluginJSF() {
        QuestionPlugin plugin = getPlugin();
        if (plugin == null) return false;
        if (mode == SQMODE.PLUGIN && (plugin instanceof QuestionPluginJSF)) return true;
        return false;
    }

    /**
     * Text before the first ";" and then before the first ":", so "p:Knopf;x;y" gives "p".
     */
    public String getPluginName() {
        try {
            String x[] = pluginInfo.split(";");
            String ns = pluginInfo;
            if (x != null && x.length > 0) ns = x[0];
            String y[] = ns.split(":");
            if (y != null && y.length > 0) return y[0];
            return "";
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * The part after the first ":" of the name section, "Knopf" in "p:Knopf;x;y"; "" without a
     * colon.
     */
    public String getPluginButtontext() {
        try {
            String x[] = pluginInfo.split(";");
            String ns = pluginInfo;
            if (x != null && x.length > 0) ns = x[0];
            String y[] = ns.split(":");
            if (y != null && y.length > 1) return y[1];
            return "";
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Everything after the first ";", joined again with ";", so "p:Knopf;x;y" gives "x;y".
     */
    public String getPluginParams() {
        try {
            String x[] = pluginInfo.split(";");
            if (x == null || x.length <= 1) return "";
            String ret = "";
            for (int i = 1; i < x.length; i++) ret += (ret.length() == 0 ? "" : ";") + x[i];
            return ret;
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Only a PLUGIN subquestion with a name gets a plugin, looked up in the parent; a plugin of
     * another kind gives null.
     */
    public QuestionPlugin getPlugin() {
        String name = getPluginName();
        if (name == null || name.length() < 1) return null;
        if (!mode.equals(SQMODE.PLUGIN)) return null;
        LettoPlugin plugin = parent.getPlugin(getPluginName());
        if (plugin instanceof QuestionPlugin) return (QuestionPlugin) plugin;
        return null;
    }
    
    
    /**
     * Slider settings are read from the first answer's text; on an empty subquestion
     * getFirstAnswer adds a blank answer first.
     */
    public SchieberSetting getSchieberData() {
        if (mode != SQMODE.SCHIEBER) return new SchieberSetting();
        Answer a=getFirstAnswer();
        if (a == null) return new SchieberSetting();
        return new SchieberSetting(a.getText());
    }

    public String[] getPluginParamsArray() {
        // Splits the parameters on commas and trims them, so "a, b" gives "a" and "b"; empty
        // parameters give one empty element.
        String ret[] = getPluginParams().split(",");
        if (ret == null) return new String[]{};
        for (int i = 0; i < ret.length; i++) {
            ret[i] = ret[i].trim();
        }
        return ret;
    }

    public void setPluginName(String name) {
        // Each partial setter rebuilds the whole info string from the other two current parts.
        setPluginInfo(name, getPluginButtontext(), getPluginParams());
    }

    public void setPluginButtontext(String text) {
        setPluginInfo(getPluginName(), text, getPluginParams());
    }

    public void setPluginParams(String params) {
        setPluginInfo(getPluginName(), getPluginButtontext(), params);
    }

    public void setPluginParams(String params[]) {
        // Joins the parts with commas and no spaces.
        String p = "";
        String del = "";
        for (String s : params) {
            p = p + del + s;
            del = ",";
        }
        setPluginParams(p);
    }

    public String getPluginInputImage() {
        return pluginInputImage;
    }

    public void setPluginInputImage(String pluginInputImage) {
        this.pluginInputImage = pluginInputImage;
    }

    /**
     * Both depend on the last score status and the grade.
     */
    public String getBewertungsImg() {
        return ScoreInfo.getImageName(scored, grade);
    }

    public String getBewertungsColor() {
        return ScoreInfo.getColorClassString(scored, grade);
    }

    public AntwortenMischen getShuffleAnswers() {
        return shuffleAnswers;
    }

    public Schwierigkeit getSchwierigkeit() {
        return schwierigkeit;
    }

    public String getTextFeedback() {
        return textFeedback;
    }

    public void setTextFeedback(String textFeedback) {
        this.textFeedback = textFeedback;
    }

    // how strictly the unit of the input is checked
    private enum EHforce {
        /**
         * Only the dimension of the unit must match.
         */
        NORMAL,
        /**
         * The unit must match apart from its prefix.
         */
        FORCE,
        /**
         * The unit must match exactly, prefix included.
         */
        FORCEPREFIX
    }
}
