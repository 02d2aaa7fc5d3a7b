/*
 * Holds, per user session, the form state for printing an RDPFragenkatalog as PDF or ZIP. init
 * loads the logged-in user's school departments, today's date and the current school year, and
 * changeAbteilung then loads that department's classes for that year. Choosing a tree category or
 * a single question, a teacher-class, a pupil and a class fills the name fields, which stay
 * editable. print passes all of them to RDPFragenkatalog, renders it through Tex and starts the
 * download. A category and a single question exclude each other, because setting one clears the
 * other.
 */
package melnoRa.dialoge;

import at.letto.tools.tex.Tex;
import at.letto.tools.tex.TexPrintMode;

import daten.database.Abteilung;
import daten.database.Category;
import daten.database.Klasse;
import daten.database.LehrerKlasse;
import daten.database.Question;
import daten.database.SchuelerKlasse;
import daten.database.Schuljahr;
import daten.database.Selectable;
import daten.moodle.RDPFragenkatalog;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import letto.Tools;
import letto.login.Login;

import org.primefaces.model.TreeNode;

/**
 * Session scope keeps the selections and typed fields between requests of the same session, so the
 * dialog reopens with its last values; the class must therefore stay Serializable.
 */
@Named(value = "rdp")
@SessionScoped
public class RdpPrintBean implements Serializable 
{
	private static final long serialVersionUID = -1L;

    @PersistenceContext
    private EntityManager em;
	
	@Resource private UserTransaction utx;
	@Inject private Login login; 

	private List<Abteilung> abteilungen;
	private Abteilung selAbteilung;
	
    /**
     * Only the ordinal reaches the printout, through print, so reordering or inserting constants
     * changes the number passed to RDPFragenkatalog; getId returns that same ordinal and getText
     * the constant name.
     */
    public static enum Termin implements Selectable {
        Hauptermin,
        Wiederholung1,
        Wiederholung2,
        Wiederholung3;
        
        @Override public String getText() {return toString();}

        @Override public int getId() {return ordinal();}
        
    }

    /**
     * Default exam type text, passed unchanged to RDPFragenkatalog as its last argument.
     */
    private String pruefungsArt="Reife- und Diplomprüfung";
    
	private List<Klasse>     klassen;
	private Klasse           selKlasse;
	private LehrerKlasse     lehrerKlasse;
	
	private Category 		 rdpCat;
	private Question 		 rdpQuestion;
	/**
	 * Page-selection text that print parses with PDFBean.getDatasetNumbers; it defaults to "1".
	 */
	private String           datensaetze="1";
	private String 		 	 pruefer;
	private String 		 	 beisitzer;
	private SchuelerKlasse   schueler;
	private String 		     themengebiet;
	private String 			 schule;
	private String 			 kandidat;
	private String           schuljahr;
	private String 			 klasse;
	private String 			 gegenstand;
	private Schuljahr        sj;
	private String    	     datum;
	private Termin     	     termin;
	private boolean     schwerpunktfach=true;
	private boolean     wahlfach;
	private boolean     zip;
	
	/**
	 * Runs once before the session bean is used; the date is stored preformatted as day.month.year
	 * text, so the form edits a string rather than a Date.
	 */
	@PostConstruct
	public void init() {
		SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
		datum=df.format(new Date());
		// Only departments of the logged-in user's school are offered.
		abteilungen = em.createNamedQuery("Abteilung.findAll",Abteilung.class)
    				.setParameter("schule", login.getSchule()).
    				getResultList();
		// sj is kept as an entity for the class query in changeAbteilung, while schuljahr holds
		// only its name for the printout and can be overwritten by the form.
		sj = Schuljahr.current(em);
	    schuljahr=sj.getName(); 
	}
		
    /**
     * Expects selAbteilung to be set already; it replaces the class list with that department's
     * classes in the current school year and takes the school name from the department.
     */
    public void changeAbteilung() {
    	setKlassen(em.createQuery("select k from Klasse k where k.abteilung = :a and k.schuljahr = :sj",Klasse.class)
    			.setParameter("a", selAbteilung)
		    	.setParameter("sj", sj)
    			.getResultList());	
    	schule=selAbteilung.getSchule().getName();
    }
	
	
	/**
	 * Tree selection handler: nodes whose data is not a Category are ignored and leave the current
	 * choice untouched.
	 */
	public void setCategory(TreeNode node) {
		// Die ausgewählte Knoten ist eine Kategorie
		if (!(node.getData() instanceof Category)) return;
		setRdpCat((Category) node.getData());
	}
	
	public void print() {
		String RDPArt="";
		// Wahlfach wins when both flags are true, so true/true gives "WF" and true/false gives
		// "SF"; with neither set, RDPArt stays empty.
		if (schwerpunktfach) RDPArt="SF";
		if (wahlfach) RDPArt="WF";
		RDPFragenkatalog rdp=null;
		// A chosen category takes precedence, otherwise the single question is printed with its
		// theme text. termin must be chosen before printing, since its ordinal is read here.
		if (rdpCat!=null) rdp=new RDPFragenkatalog(rdpCat, schule, kandidat, schuljahr, klasse, gegenstand, pruefer, termin.ordinal(), beisitzer, datum, RDPArt, zip,pruefungsArt);
		else rdp=new RDPFragenkatalog(rdpQuestion, themengebiet, schule, kandidat, schuljahr, klasse, gegenstand, pruefer, termin.ordinal(), beisitzer, datum, RDPArt, zip,pruefungsArt);
		// The page numbers parsed from datensaetze go into the TexPrintMode together with the
		// PRINTFRAGE mode.
		Vector<Integer> pages= PDFBean.getDatasetNumbers(datensaetze);
		try {
			Tex.PRINTMODE printmode = Tex.PRINTMODE.PRINTFRAGE;
			// The user's name, licence and user object are passed through; the returned file is
			// then offered as ZIP or PDF according to the zip flag, the same flag already given to
			// RDPFragenkatalog.
			String filename = Tex.generatePDF(rdp,login.getUser().getName(),new TexPrintMode(printmode, pages,true,false,false),login.getLicence(),login.getUser());
			if (zip) Tools.downloadZIP(filename);
			else Tools.downloadPDF(filename);	
		} catch (Exception e) {
			// Any failure during generation or download is shown on the page as an error message
			// instead of propagating.
			FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_ERROR, "Fehler beim Drucken", e.getStackTrace().toString());
			FacesContext.getCurrentInstance().addMessage(null, message);
		}
	}
	
	/**
	 * These three read from lehrerKlasse and return "" when none is set; getKlasse therefore does
	 * not return the klasse field that setKlasse and setSelKlasse fill and that print uses.
	 */
	public String getFach() { return lehrerKlasse == null ? "" : lehrerKlasse.getGegenstand().getName();}
	public String getKlasse() { return lehrerKlasse == null ? "" : lehrerKlasse.getKlasse().getName();}
	public String getJahr() { return lehrerKlasse == null ? "" : lehrerKlasse.getKlasse().getSchuljahr().getName();}
	
	public List<Termin> getTermine() {
		return Arrays.asList(Termin.values());
	}
	
	public Category getRdpCat() {return rdpCat;}
	/**
	 * A null argument is ignored. A new category clears the question choice, takes its name as
	 * theme and blanks the pupil and the person and subject fields, so values from a previous
	 * catalogue are not printed with the new one.
	 */
	public void setRdpCat(Category rdpCat) {
		if (rdpCat==null) {
			return;
		}
		this.rdpCat = rdpCat;
		this.themengebiet=rdpCat.getName();
		this.rdpQuestion=null;

		this.schueler=null;
		this.pruefer="";
		this.beisitzer="";
		this.kandidat="";
		this.gegenstand="";
	}

	public Question getRdpQuestion() {return rdpQuestion;}
	/**
	 * Unlike setRdpCat there is no null check here, and the pupil selection is kept while only the
	 * kandidat text is blanked.
	 */
	public void setRdpQuestion(Question rdpQuestion,String thema)
	{
		this.rdpQuestion=rdpQuestion;
		this.rdpCat=null;
		this.themengebiet=thema;
		this.pruefer="";
		this.beisitzer="";
		this.kandidat="";
		this.gegenstand="";
	}

	public String getDatensaetze() {	return datensaetze;	}
	public void setDatensaetze(String datensaetze) {this.datensaetze = datensaetze;	}
	
	public LehrerKlasse getLehrerKlasse() {return lehrerKlasse;}
	/**
	 * Null clears the selection but keeps pruefer and gegenstand; otherwise they are filled from
	 * the teacher's full name and the subject's Kuerzel and can still be edited afterwards.
	 */
	public void setLehrerKlasse(LehrerKlasse lehrerKlasse) { 
		this.lehrerKlasse = lehrerKlasse;
		if (lehrerKlasse==null) return;
		this.pruefer=lehrerKlasse.getUser().getFullName();
		this.gegenstand=lehrerKlasse.getGegenstand().getKuerzel();
	}
	
	public String getBeisitzer() {return beisitzer;}
	public void setBeisitzer(String beisitzer) {this.beisitzer = beisitzer;}
	
	public String getDatum() {return datum;}
	public void setDatum(String datum) {this.datum = datum;}
	
	public Termin getTermin() {return termin;}	
	public void setTermin(Termin termin) {this.termin = termin;	}
	
	public boolean isSchwerpunktfach() {	return schwerpunktfach;	}
	public void setSchwerpunktfach(boolean schwerpunktfach) {this.schwerpunktfach = schwerpunktfach;}

	public boolean isWahlfach() {return wahlfach;}
	public void setWahlfach(boolean wahlfach) { 
		this.wahlfach = wahlfach;
	}

	public String getPruefer() {return pruefer;}
	public void setPruefer(String pruefer) {this.pruefer = pruefer;	}	
	
	public SchuelerKlasse getSchueler() {return schueler;	}
	/**
	 * Fills kandidat with the pupil's full name; null leaves the previous kandidat text in place.
	 */
	public void setSchueler(SchuelerKlasse schueler) {
		this.schueler = schueler;
		if (schueler==null) return;
		this.kandidat=schueler.getUser().getFullName();
	}
	
	public Abteilung getSelAbteilung() {return selAbteilung;}
	public void setSelAbteilung(Abteilung selAbteilung) {this.selAbteilung = selAbteilung;	}

	public Klasse getSelKlasse() {return selKlasse;	}
	/**
	 * Fills klasse with the class name, the value print sends; null leaves the previous text.
	 */
	public void setSelKlasse(Klasse selKlasse) {
		this.selKlasse = selKlasse;
		if (selKlasse==null) return;
		this.klasse=selKlasse.getName();
	}
	
	public List<Klasse> getKlassen() {return klassen;}
	public void setKlassen(List<Klasse> klassen) {this.klassen = klassen;}
	
	public List<Abteilung> getAbteilungen() {return abteilungen;}
	public void setAbteilungen(List<Abteilung> abteilungen) {this.abteilungen = abteilungen;}
	
	public String getThemengebiet() {return themengebiet;}
	public void setThemengebiet(String themengebiet) {this.themengebiet = themengebiet;	}
	
	public String getSchule() {	return schule;	}
	public void setSchule(String schule) {this.schule = schule;}

	public String getKandidat() {	return kandidat;}
	public void setKandidat(String kandidat) {this.kandidat = kandidat;	}

	public String getSchuljahr() {return schuljahr;	}
	public void setSchuljahr(String schuljahr) {this.schuljahr = schuljahr;	}

	public String getGegenstand() {	return gegenstand;	}
	public void setGegenstand(String gegenstand) {	this.gegenstand = gegenstand;	}

	public void setKlasse(String klasse) {	this.klasse = klasse;	}

	public boolean isZip() {return zip;	}
	public void setZip(boolean zip) {this.zip = zip;	}

	public String getPruefungsArt() {return pruefungsArt;}
	public void setPruefungsArt(String pruefungsArt) {this.pruefungsArt = pruefungsArt;}

	
}
