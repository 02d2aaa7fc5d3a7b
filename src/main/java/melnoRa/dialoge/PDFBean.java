/*
 * Exports the object held by LettoWeb as a PDF or as TeX source for download. The form fields
 * choose the output type, the print mode, the dataset numbers and the layout flags. print turns
 * them into a TexPrintMode and hands it to Tex for generation. getDatasetNumbers turns the user's
 * page spec into zero-based dataset indices.
 */
package melnoRa.dialoge;

import at.letto.tools.tex.Tex;
import at.letto.tools.tex.TexPrintMode;
import at.letto.tools.tex.TexPrintable;

import daten.database.Category;
import daten.moodle.MoodleException;

import java.io.Serializable;
import java.util.Vector;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import letto.Tools;
import letto.components.Msg;
import letto.login.Login;

import melnoRa.LettoWeb;

@Named("pdf")
@RequestScoped
public class PDFBean implements Serializable
{
	private static final long serialVersionUID = -1L;
	@PersistenceContext private EntityManager em;
	@Resource private UserTransaction utx;
	@Inject private LettoWeb bp;
	@Inject private Login login;
	
	/**
	 * Values of ausgTyp: 0 downloads a PDF, 1 downloads the TeX source.
	 */
	private static final int ausgPdf = 0;
	private static final int ausgTex = 1;
	
	/**
	 * Upper bound for "all" and for the end of a range in the dataset spec.
	 */
	private static final int maxDatasets = 40;
	
	private int ausgTyp = ausgPdf;
	/**
	 * Print mode selector: 0 question, 1 result, 2 formula, 3 info (see print).
	 */
	private int ausgArt = 0;
	
	/**
	 * Dataset spec as typed by the user, such as "1,3,5-7" or "all".
	 */
	private String datasets = "1";
	
	private boolean rekursiv = true;
	
	private boolean newPage = false;
	private boolean line  = false;

    @PostConstruct
    public void init ()
    {
    }

    public void print() {
    	try {
    		
    		Vector <Integer> pages = getDatasetNumbers(datasets);
    		
    		// Any ausgArt value other than 1 to 3 keeps the question print mode.
    		Tex.PRINTMODE printmode = Tex.PRINTMODE.PRINTFRAGE;
    		if (ausgArt==1) printmode = Tex.PRINTMODE.PRINTERGEBNIS;
    		if (ausgArt==2) printmode = Tex.PRINTMODE.PRINTFORMEL;
    		if (ausgArt==3) printmode = Tex.PRINTMODE.PRINTINFO;
    		
    		// The default name is only used when the print object is not TexPrintable; otherwise
    		// generateTex returns the file to send.
    		if (ausgTyp == ausgTex) {     			
    			String filename = "Bsp-"+login.getUser().getName();
    			if (bp.getPrintObject() instanceof TexPrintable) 
    				filename = Tex.generateTex((TexPrintable) bp.getPrintObject()
    						             , filename
    						             , new TexPrintMode(printmode, pages, rekursiv, newPage, line)
    						             , login.getLicence()
    						             , login.getUser()
    						             );
    			// Generation may return a zip archive instead of a single file, and the MIME type
    			// follows the extension.
    			if (filename.endsWith(".zip")) {
        			Tools.downloadFile(filename, "application/zip");
    			} else {
        			Tools.downloadFile(filename, "text/plain");
    			}
    		}
    		
	    	if (ausgTyp == ausgPdf) {     			
				// Stays empty when the print object is not TexPrintable.
				String filename = "";
    			if (bp.getPrintObject() instanceof TexPrintable) 
    				filename = Tex.generatePDF((TexPrintable) bp.getPrintObject()
    	 					, login.getUser().getName()
    	 					, new TexPrintMode(printmode, pages, rekursiv, newPage, line)
    	 					, login.getLicence()
    	 					, login.getUser()
    	 					);
    			Tools.downloadPDF(filename);
    		}
    	} catch (Exception e) {
    		// A MoodleException shows its own info text; any other error shows the stack trace
    		// string.
    		if (e instanceof MoodleException) Tools.downloadError("Fehler beim Drucken\n\n" + ((MoodleException)e).getInfo());
    		else                              Tools.downloadError("Fehler beim Drucken\n\n" + e.getStackTrace().toString());
    	}
    }
    
    /**
     * Example: "1; 3,5-7" becomes "1,3,5-7" and yields 0,2,4,5,6. Each number is one-based in the
     * spec and zero-based in the result.
     */
    public static Vector <Integer> getDatasetNumbers(String dsDef) {
    	Vector <Integer> erg = new Vector<Integer>();
		String t = dsDef.replaceAll(";", ","); 
		t = t.replaceAll("\\s","");
		// "all" anywhere in the text wins and yields 0 to 39.
		if (t.contains("all")) {
			for (int i=0; i<maxDatasets; i++) {
				erg.add(i);
			}
		}
		else {
			try {
				String p[] = t.split(",");
				for (int i=0; i<p.length; i++) {
					if (p[i].contains("-")) {
						int b = Integer.parseInt(p[i].split("-")[0]);
						// Only the end of a range is capped, so "38-50" yields 37 to 39.
						int e = Math.min(Integer.parseInt(p[i].split("-")[1]), maxDatasets);
						for (int j=b; j<=e; j++) {
							erg.add(j-1);
						} 
					} else {
						erg.add(Integer.parseInt(p[i])-1);
					}
				}
			} catch (NumberFormatException e) {
				// On a number error the indices parsed so far are still returned.
				Msg.err("Fehler bei der Eigabe der Seitenzahlen!<br>Bitte Geben Sie die Seiten in der Form 1,3,5-7,... ein.", "");
			}
		}
    	return erg;
    }
    
	public void setAusgTyp(int ausgTyp) {
		this.ausgTyp = ausgTyp;
	}

	public int getAusgTyp() {
		return ausgTyp;
	}

	public int getAusgArt() {
		return ausgArt;
	}

	public void setAusgArt(int ausgArt) {
		this.ausgArt = ausgArt;
	}

	public String getDatasets() {
		return datasets;
	}

	public void setDatasets(String datasets) {
		this.datasets = datasets;
	}

	public boolean isRekursiv() {
		return rekursiv;
	}

	public void setRekursiv(boolean rekursiv) {
		this.rekursiv = rekursiv;
	}

	/**
	 * The recursion option only applies when a category is printed.
	 */
	public boolean isRekursivVisible() {
		return bp.getPrintObject() instanceof Category;
	}

	public boolean isNewPage() {
		return newPage;
	}

	public void setNewPage(boolean newPage) {
		this.newPage = newPage;
	}

	public boolean isLine() {
		return line;
	}

	public void setLine(boolean line) {
		this.line = line;
	}
}
