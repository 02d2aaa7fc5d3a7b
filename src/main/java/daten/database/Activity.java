/*
 * Maps one node of a tree of activities: a folder holds ordered child activities, and a node can
 * carry a test, a document, a link or a project. The owning LehrerKlasse comes from an attached
 * assessment or from the nearest ancestor that has one, and getPath, getNamePath and getTestAnz
 * walk the same parent and child links. Printing runs from generateFile, which sets the target
 * name, to generateTEX, which writes the LaTeX preamble and calls toTEX once per dataset number
 * while the shared TexPrintContext carries that number and collects the generated code. The XML
 * constructor and toXML read and write a whole subtree recursively.
 */
package daten.database;

import at.letto.math.Werte;
import at.letto.math.einheiten.PrintPrecision;
import at.letto.tools.Cmd;
import at.letto.tools.Datum;
import at.letto.tools.tex.Tex;
import at.letto.tools.tex.TexPrintContext;
import at.letto.tools.tex.TexPrintable;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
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
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Transient;
import org.eclipse.persistence.annotations.CascadeOnDelete;

import letto.xml.XMLconfig;
import letto.xml.XMLnode;
import letto.xml.XMLsaveable;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Entity
@Table(name="activity")
@NamedQueries({
                @NamedQuery(name = "Activity.findAll",
                            query = "SELECT a FROM Activity a"),
                @NamedQuery(name="Activity.find",query="SELECT a FROM Activity a where a.id = :id")
})
public class Activity implements Activities, ActivityMember, XMLsaveable, TestTreeObject, TexPrintable {

    public static final String XMLTAG = "Activity";

    @Id
    @GeneratedValue(strategy=GenerationType.AUTO)
    @Column(name="ID",unique=true,nullable=false)
    private int id;

    // Documents can be shared by several activities, so only persist and merge cascade and a
    // delete leaves the document.
    @ManyToOne(cascade = {CascadeType.PERSIST, CascadeType.MERGE})
    @JoinColumn(name="idDokument")
    private Dokument dokument;

    // Test, link and project are owned one-to-one: replacing or clearing the field deletes the
    // previous row through orphanRemoval.
    @OneToOne(cascade=CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name="idTest")
    @CascadeOnDelete
    private Test test;

    @OneToOne(cascade=CascadeType.ALL, orphanRemoval = true)
    @CascadeOnDelete
    @JoinColumn(name="idLink")
    private InetLink inetLink;

    @OneToOne(cascade=CascadeType.ALL, orphanRemoval = true)
    @CascadeOnDelete
    @JoinColumn(name="idProject")
    private Project project;

    @ManyToOne
    @JoinColumn(name="idActivityType")
    private ActivityType activityType;

    @ManyToOne
    @JoinColumn(name="idLehrerKlasse")
    private LehrerKlasse lehrerKlasse;

    @ManyToOne
    @JoinColumn(name="idParentActivity")
    private Activity parentFolder;

    // Children of a folder; removing one from the list deletes it with its subtree, and
    // folder_ORDER stores the list position so the order survives reloads.
    @OneToMany(mappedBy="parentFolder",cascade=CascadeType.ALL,orphanRemoval=true)
    @OrderColumn(name="folder_ORDER")
    @CascadeOnDelete
    private List<Activity> activities = new ArrayList<Activity>();

    @OneToOne(mappedBy = "activity")
    private KlassenBeurteilung klassenBeurteilung;

    @OneToOne(mappedBy = "activity")
    private Beurteilung beurteilung;

    private User ersteller=null;

    @Column(length=100)
    private String name;

    private boolean visible;

    @Transient
    public static SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");

    public Activity() {}

    public Activity(String name) {
        this.name = name;
    }

    // Builds the path recursively through parents: a LehrerKlasse parent supplies the prefix, no
    // parent gives an empty prefix, and any exception on the way yields "".
    public String getPath(User u) {
        try {
            if( getParent() instanceof LehrerKlasse) return ((LehrerKlasse)getParent()).getPath(u) + "/"+this.name;
            else if( !(getParent() instanceof Activity)) return "";
            return ((Activity)getParent()).getPath(u) + "/"+this.name;
        } catch( Exception e) {
            return "";
        }
    }

    // When the other object has id 0 (not yet persisted) the comparison falls back to identity;
    // otherwise ids decide, matching hashCode.
    @Override
    public boolean equals(Object obj) {
        if( obj == null ) return false;
        if( getClass()!= obj.getClass() ) return false;
        final Activity a = (Activity)obj;
        if( a.id == 0) return super.equals(obj);
        return a.getId() == this.id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    public Activity getParentFolder() {
        return this.parentFolder;
    }

    public void setParentFolder(Activity parentFolder) {
        this.parentFolder = parentFolder;
    }

    public ActivityType getActivityType() {
        return this.activityType;
    }

    public void setActivityType(ActivityType activityType) {
        this.activityType = activityType;
    }

    // Evicts the whole shared cache first so the query reads current database state; any failure,
    // including no match, returns null.
    public static Activity find( long id, EntityManager em ) {
        em.getEntityManagerFactory().getCache().evictAll();
        try {
            return (Activity)em.createNamedQuery("Activity.find").setParameter("id", id).getSingleResult();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return id+"-"+name;
    }

    // Berechnet die Anzahl der Tests der gegebenen Art in einem Aktivitätenbaum
    static public int getTestAnz(Activities act, BeurteilungsartGlobal mode ) {
        // A node's own test is counted before its folder contents are added, e.g. one matching
        // test at top level plus a folder with two matching tests gives 3; a null root gives -1.
        int anz = 0;
        if( act==null) return -1;
        for( Activity a : act.getActivities() ) {
            if( a.getTest()!=null && a.getTest().getMode()!=null && a.getTest().getMode().equals(mode) ) anz++;
            if( a.isFolder()) anz += getTestAnz(a,mode);
        }
        return anz;
    }

    // Copies only this node: the id is reset to 0, children are not copied, and type, document,
    // link and project are shared. The clone is added to the document's activity list, the link
    // and project are pointed at the clone, and the test is deep-copied with its back reference
    // set to the clone.
    @Override
    public Activity clone() {
        Activity dest = new Activity();
        dest.id  =0;
        dest.activities = new ArrayList<>();
        dest.activityType  =activityType;
        dest.name =  name;
        dest.visible  =  visible;
        dest.dokument = dokument;
        if( dokument != null && !dokument.getActivities().contains(dest)) dokument.getActivities().add(dest);
        dest.inetLink  =  inetLink;
        if( inetLink != null) inetLink.setActivity(dest);
        dest.project = project;
        if( project != null) project.setActivity(dest);
        if( test != null ) {
            dest.test = test.clone();
            dest.test.setActivity(dest);
        }
        return dest;
    }

    @Override
    public void toTEX(TexPrintContext context) {
        String t="";
        PrintPrecision pp = new PrintPrecision (PrintPrecision.PRECISIONMODE.ABS, 2);
        if( getTest()==null ) return;
        Test test = getTest();
        for( TestGruppe gr: test.getTestGruppe()) {
            Vector<TestFrage> fragen = new Vector<TestFrage>();
            if( context.getMode().getPrintmode()== Tex.PRINTMODE.PRINTFRAGE) {
                // eine Frage je Gruppierung aus der Datenbank
                for( List<TestFrage> gruppierung: gr.getFragenGruppierungen() ){
                    int anz = gruppierung.size();
                    // Picks one question per grouping by dataset number, e.g. dataset 7 in a
                    // grouping of 3 questions selects index 1, so different datasets rotate
                    // through the variants.
                    int nr = context.getDatasetNr() % anz;
                    TestFrage frage = gruppierung.get(nr);
                    fragen.add(frage);
                }
            } else {
                // alle Fragen aus der Datenbank werden gedruckt
                if( gr.getTestFragen().size()>0) {
                    // alle Fragen in der Gruppe
                    for( TestFrage q: gr.getTestFragen() ) {
                        fragen.add(q);
                    }
                }
            }
            // ausgewaehlte Fragen ausgeben
            if( fragen.size() > 0 ) {
                // Header
                String klasse="";
                String geg="";
                String testNr="";
                String gruppe="";
                String datum="";
                String name="";
                String prozent="";
                String note="";
                String punkte="";
                // The header takes class, subject and activity name from the owning LehrerKlasse;
                // name, points, percent and grade stay empty, and a missing test date prints as an
                // empty string.
                klasse=getActivity().getLehrerKlasse().getKlasse().getName();
                geg=getActivity().getLehrerKlasse().getGegenstand().getKuerzel();
                testNr=getActivity().getName();
                gruppe=gr.getGruppenBuchstabe();
                Date dat=test.getTestDatum();
                if( dat == null ) {
                    datum="";
                } else {
                    datum=Datum.toString(dat);
                }
                context.getTexCode().add(Tex.generateTestKopf(geg,klasse,gruppe,testNr,name,datum,punkte,prozent,note));
                context.getTexCode().add(t);
                boolean first=true;
                for( TestFrage tq : fragen ) {
                    // Adds vertical space only between questions, not before the first.
                    if( !first ) context.getTexCode().add("\\vspace{0.5cm}");
                    first=false;
                    Question q=tq.getQuestion();
                    // Loads the question for the current dataset before rendering, so its values
                    // and the TeX output match that dataset.
                    q.loadQuestion(context.getDatasetNr(), context.getTestDataset(), context.getLicense(),context.getUser());
                    String pointsSoll= Werte.doubleToString(tq.getPoints(), pp, true);
                    context.getTexCode().add(Tex.generateBspKopf("Bsp","{\\color{blue}",pointsSoll,"",context.getMode().isLine()));
                    context.getTexCode().add(q.toTEX(context)+"\n");
                }
                context.getTexCode().add("\n\\newpage");
            }
        }
    }

    // Builds the target name from subject, school year, class, activity name, test number and
    // description, hands it to the context, writes the TeX and returns whatever compileTex
    // produces; without a test it returns null.
    public java.io.File generateFile(TexPrintContext context) {
        if( getTest()==null ) return null;
        Test test = getTest();
        String p = getLehrerKlasse().getGegenstand().getKuerzel()+"-"+getLehrerKlasse().getKlasse().getSchuljahr().getName()
                +"-"+getLehrerKlasse().getKlasse().getName()+"-"+this.getName()+"-"
                +test.getTestNr()+"-"+test.getBeschreibung();
        context.setZielDateiname(p);
        generateTEX(context);
        return context.compileTex();
    }

    // Writes a complete LaTeX document: preamble, style lines, colour definitions, document start,
    // then the code for each dataset in the print mode.
    public void generateTEX(TexPrintContext context) {
        FileWriter fw = null;
        try {
            if( getTest()==null ) return;
            String texfile = context.getFilename() + ".tex";
            Cmd.GenerateFile(texfile);
            fw= new FileWriter(texfile, false);
            // Initialisierung
            fw.write(context.getPp().DocInitTest);
            // sty ausschreiben
            Vector<String> sty = context.getPp().moodle_sty;
            for( String sy : sty ) fw.write(sy+"\n");
            //Farben schreiben
            String farb = "\\definecolor{colorangabefehler}{cmyk}{0.3,0.3,0.0,0}\n";
            farb+="\\definecolor{colorok}{cmyk}{0.3,0.0,0.3,0}\n";
            farb+="\\definecolor{coloroktext}{cmyk}{0.7,0,0.7,0.3}\n";
            farb+="\\definecolor{colorteilrichtig}{cmyk}{0.0,0.0,0.3,0}\n";
            farb+="\\definecolor{colorfalsch}{cmyk}{0.0,0.3,0.3,0}\n";
            fw.write(farb);
            // Start document
            fw.write(context.getPp().DocStartTest);
            // Jedes Beispiel generieren (TexCodes zusammensammeln)
            for( int ds : context.getMode().getDatasets() ) {
                // With more than one dataset each one gets a numbered heading and its own page.
                if( context.getMode().getDatasets().size()>1) {
                    fw.write("\\textbf{Angabe Nr. "+ds+"}"+"\n\n");
                }
                // The context's code list is cleared before each dataset so output from the
                // previous dataset is not written again.
                context.clearTexCode();
                context.setDatasetNr(ds);
                toTEX(context);
                // Code schreiben
                for( String ts : context.getTexCode() ) fw.write(ts);
                if( context.getMode().getDatasets().size()>1) fw.write("\\newpage\n");
            }
            // Ende
            fw.write("\\end{document}\n");
            fw.close();
        } catch(IOException e) {    //Fehlerabfragen
            // Write errors are reported on standard output and not thrown, so callers get no sign
            // of failure.
            System.out.println("Die Datei konnte nicht geschrieben werden!");
        } finally {
            // Closes the writer on every path, including early return and IOException.
            IOUtils.closeQuietly(fw);
        }
    }

    @Override
    public Klasse getKlasse() {
        LehrerKlasse lk = getLehrerKlasse();
        if( lk==null) return null;
        return lk.getKlasse();
    }

    @Override
    public LehrerKlasse getLehrerKlasse() {
        // An attached KlassenBeurteilung takes precedence, then a Beurteilung; otherwise the
        // parent chain is climbed until a node with its own lehrerKlasse is found, or null at the
        // root.
        Activity a = this;
        if( a.getKlassenBeurteilung()!=null ) return a.getKlassenBeurteilung().getLehrerKlasse();
        if( a.getBeurteilung()!=null ) return a.getBeurteilung().getLehrerKlasse();
        while( a.lehrerKlasse == null ) {
            a=a.parentFolder;
            if( a == null ) return null;
        }
        return a.lehrerKlasse;
    }

    public void setLehrerKlasse( LehrerKlasse lehrerKlasse ) {
        this.lehrerKlasse = lehrerKlasse;
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    // Formats as "name (dd.MM.yyyy)" from the test date; a missing test or date falls back to the
    // plain name.
    public String getNameDate() {
        try {
            return name+" ("+df.format(getTest().getTestDatum())+")";
        } catch (Exception e) {
            return name;
        }
    }

    public String getNamePath() {
        return getNamePath(true);
    }

    // Prefixes at most five ancestor names, so deeper trees lose their top levels, e.g.
    // "Semester/Tests/Test 1" for two ancestors.
    public String getNamePath( boolean nameWithDate ) {
        Activity a= this;
        String path = nameWithDate ? getNameDate() : this.name;
        int max = 0;
        while( a.parentFolder != null && max < 5 ) {
            a=a.parentFolder;
            path = a.name+"/"+path;
            max++;
        }
        return path;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        // A name longer than 100 characters is cut to its first 99, keeping it within the column
        // length.
        if( name.length() > 100 ) name=name.substring(0, 99);
        this.name = name;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    // The parent folder wins; only top-level activities report their LehrerKlasse as parent.
    public Activities getParent() {
        if( this.getParentFolder() != null ) return parentFolder;
        return getLehrerKlasse();
    }

    @Override
    public List<Activity> getActivities() {
        return this.activities;
    }

    @Override
    public void setActivities(List<Activity> activities) {
        this.activities = activities;
    }

    @Override
    public Activity getActivity()             { return this; }
    @Override
    public void     setActivity(Activity a)   { }
    // boolean Abfragen
    public boolean  isFolder()                { if(getActivityType()==null) return false; return getActivityType().getDescription().equals("Folder"); }
    public boolean  isActivityTest()          { return getActivityType().getDescription().equals("Test"); }
    public boolean  isDokument()              { return getActivityType().getDescription().equals("Dokument");  }
    public boolean  isLink()                  { return getActivityType().getDescription().equals("InetLink");  }
    // Get- und Set-Methoden fuer Activities
    public Dokument getDokument()             { return dokument; }
    public void     setDokument(Dokument d)   { this.dokument=d; }
    public Test     getTest()                 { return test; }
    public void     setTest(Test t)           { this.test=t; }
    public InetLink getLinks()                { return inetLink; }
    public void     setLinks(InetLink l)      { this.inetLink=l; }
    public Project  getProject()              { return project; }
    public void     setProject(Project p)     { this.project=p; }

    public Beurteilung getBeurteilung() {
        return beurteilung;
    }

    public void setBeurteilung(Beurteilung beurteilung) {
        this.beurteilung = beurteilung;
    }

    public User getErsteller() {
        return ersteller;
    }

    public void setErsteller(User ersteller) {
        this.ersteller = ersteller;
    }

    // Reads only element children and ignores the rest; nested Activity elements become children
    // with this node as parent, and the Test is built with this node as owner.
    public Activity( Activity parent, Node n, XMLconfig conf ) {
        NodeList c = n.getChildNodes();
        this.parentFolder = parent;
        for( int i=0; i<c.getLength(); i++) {
            Node node = c.item(i);
            if( node.getNodeType() != Node.ELEMENT_NODE ) continue;
            if( node.getNodeName().equals("id")) this.id=XMLnode.getIntNode(node);
            if( node.getNodeName().equals(Activity.XMLTAG) ) this.activities.add(new Activity(this,node,conf));
            if( node.getNodeName().equals("ActivityType") ) this.activityType=new ActivityType(node, conf);
            if( node.getNodeName().equals("name")) this.name = XMLnode.getStringNode(node);
            if( node.getNodeName().equals("Test") ) this.test=new Test(this,node,conf);
            if( node.getNodeName().equals("visible")) this.visible = XMLnode.getBooleanNode(node);
        }
    }

    @Override
    public void toXML(Vector<String> xml, int tabs, XMLconfig conf) {
        xml.add(XMLnode.tab(tabs)+"<"+XMLTAG+">\n");
        xml.add(XMLnode.XMLInt(tabs+1, "id", 0L));
        for( Activity a : activities ) a.toXML(xml, tabs+1, conf);
        activityType.toXML(xml, tabs+1, conf);
        xml.add(XMLnode.XMLString(tabs+1, "name", name));
        if(test !=null)test.toXML(xml, tabs+1, conf);
        xml.add(XMLnode.XMLBoolean(tabs+1, "visible", this.visible));
        xml.add(XMLnode.tab(tabs)+"</"+XMLTAG+">\n");
    }

    public KlassenBeurteilung getKlassenBeurteilung() {
        return klassenBeurteilung;
    }

    public void setKlassenBeurteilung(KlassenBeurteilung klassenBeurteilung) {
        this.klassenBeurteilung = klassenBeurteilung;
    }
}
