/*
 * A request-scoped bean named pdfTest that prints the logged-in user's current test attempt as
 * LaTeX source or as a PDF and passes the result to Tools for download. The settings live in
 * fields set through the setters, and print reads them: ausgTyp picks the output format, ausgArt
 * picks questions or answers, and newPage and line go into the print mode. Failures are reported
 * as an error download rather than thrown.
 */
package letto.dialoge;

import at.letto.tools.tex.Tex;
import at.letto.tools.tex.TexPrintMode;

import daten.moodle.MoodleException;

import java.io.Serializable;
import java.util.Arrays;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import letto.Conf;
import letto.TestHandler;
import letto.Tools;
import letto.login.Login;

@Named(value = "pdfTest")
@RequestScoped
public class PdfTestVersuch implements Serializable {

    private static final long serialVersionUID = -1;

    @PersistenceContext private EntityManager em;
    @Resource private UserTransaction utx;

    @Inject private TestHandler testHandler;
    @Inject private Login login;

    /**
     * These are the values for ausgTyp, and any other value makes print produce nothing.
     */
    private static final int ausgPdf = 0;
    private static final int ausgTex = 1;
    private int ausgTyp = ausgPdf;
    /**
     * A value of 1 prints the answers, and any other value prints the questions.
     */
    private int ausgArt = 0;
    private boolean newPage = false;
    private boolean line = false;

    @PostConstruct
    public void init() {}

    public PdfTestVersuch() {}

    /** Drucken des aktuell ausgewählten Tests */
    public void print() {
        try {
            /** Druckmodus */
            Tex.PRINTMODE mod = Tex.PRINTMODE.PRINTFRAGE;
            if (this.ausgArt==1) mod = Tex.PRINTMODE.PRINTANTWORT;
            /** PDF erstellen */
            if (this.ausgTyp==ausgTex) { /** Tex ->  dafür brauch man keine konvertierung */
                // This is a base name without extension, and the file offered afterwards is this
                // name plus ".tex".
                String filename = Conf.Get("TexDocs")
                                + "/Test-"
                                + this.login.getUser().getName();
                Tex.generateTex(testHandler.getTestVersuch(),
                                filename,
                                new TexPrintMode(mod, new int[]{}, false, newPage, line),
                                login.getLicence(),
                                this.login.getUser());
                Tools.downloadFile(filename + ".tex", "text/plain");
            }
            if (this.ausgTyp==ausgPdf) { /** PDF */
                // Unlike the TeX branch, generatePDF returns the file name itself and gets only
                // the user name as its base.
                String filename = Tex.generatePDF(testHandler.getTestVersuch(),
                                this.login.getUser().getName(),
                                new TexPrintMode(mod, new int[]{}, false, newPage, line),
                                login.getLicence(),
                                this.login.getUser());
                Tools.downloadPDF(filename);
            }
        } catch (Exception e) {
            // A MoodleException carries its own info text, other exceptions are reported with
            // their stack trace, and nothing is rethrown.
            if (e instanceof MoodleException)
                Tools.downloadError("Fehler beim Drucken\n\n"+((MoodleException)e).getInfo());
            else
                Tools.downloadError("Fehler beim Drucken\n\n"+Arrays.toString(e.getStackTrace()));
        }
    }

    //*****************************************************************************************
    //***** Getter / Setter =========================
    //*****************************************************************************************

    public int getAusgTyp() {
        return ausgTyp;
    }

    public void setAusgTyp(int ausgTyp) {
        this.ausgTyp = ausgTyp;
    }

    public int getAusgArt() {
        return ausgArt;
    }

    public void setAusgArt(int ausgArt) {
        this.ausgArt = ausgArt;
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
