package daten.moodle;

import at.letto.tools.ZipFileWriter;
import at.letto.tools.tex.Tex;
import at.letto.tools.tex.TexPrintContext;
import at.letto.tools.tex.TexPrintable;

import daten.database.Category;
import daten.database.Question;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Angaben einer muendlichen Reife- und Diplompruefung: fuer jede Frage einer Kategorie (bzw. die
 * eine Frage) und jeden Datensatz ein Blatt im Formular der Einstellung rdpfragen.sty mit den Daten
 * der Pruefung. Mit zip wird jedes Blatt ein eigenes PDF, alle zusammen in einem Zip-Archiv.
 */
public class RDPFragenkatalog implements TexPrintable {

	private final Category category;
	private final Question question;
	private final String themengebiet, schule, kandidat, schuljahr, klasse, gegenstand, pruefer, beisitzer, datum, art, pruefungsArt;
	/** Termin: 0 Haupttermin, 1..3 Wiederholungstermine */
	private final int termin;
	private final boolean zip;

	/** Katalog aller Fragen der Kategorie (mit Unterkategorien, wenn der Druckmodus rekursiv ist) */
	public RDPFragenkatalog(Category category, String schule, String kandidat, String schuljahr, String klasse, String gegenstand,
			String pruefer, int termin, String beisitzer, String datum, String art, boolean zip, String pruefungsArt) {
		// The category name becomes the topic, so category must not be null.
		this(category, null, category.getName(), schule, kandidat, schuljahr, klasse, gegenstand, pruefer, termin, beisitzer, datum, art, zip, pruefungsArt);
	}

	/** Angabe der einen Frage zum Themengebiet */
	public RDPFragenkatalog(Question question, String themengebiet, String schule, String kandidat, String schuljahr, String klasse,
			String gegenstand, String pruefer, int termin, String beisitzer, String datum, String art, boolean zip, String pruefungsArt) {
		this(null, question, themengebiet, schule, kandidat, schuljahr, klasse, gegenstand, pruefer, termin, beisitzer, datum, art, zip, pruefungsArt);
	}

	private RDPFragenkatalog(Category category, Question question, String themengebiet, String schule, String kandidat, String schuljahr,
			String klasse, String gegenstand, String pruefer, int termin, String beisitzer, String datum, String art, boolean zip, String pruefungsArt) {
		this.category = category;
		this.question = question;
		this.themengebiet = themengebiet;
		this.schule = schule;
		this.kandidat = kandidat;
		this.schuljahr = schuljahr;
		this.klasse = klasse;
		this.gegenstand = gegenstand;
		this.pruefer = pruefer;
		this.termin = termin;
		this.beisitzer = beisitzer;
		this.datum = datum;
		this.art = art;
		this.zip = zip;
		this.pruefungsArt = pruefungsArt;
	}

	/** Die Fragen der Angaben */
	private List<Question> fragen(TexPrintContext context) {
		List<Question> l = new ArrayList<>();
		// A single question is used alone, and the recursive print mode has no effect on it.
		if (question != null) l.add(question);
		else addFragen(category, context.getMode().isRekursiv(), l);
		return l;
	}

	private static void addFragen(Category c, boolean rekursiv, List<Question> l) {
		l.addAll(c.getQuestions());
		// Questions are collected depth first: a category's own questions come before those of its
		// subcategories.
		if (rekursiv) for (Category sub : c.getCategories()) addFragen(sub, true, l);
	}

	/** Ein Blatt: Themenbereich und Aufgabenstellung der Frage mit dem Datensatz des Kontexts */
	private String blatt(Question q, TexPrintContext context) {
		// The question has to be loaded before toTEX, so the sheet shows the dataset set in the
		// context.
		q.loadQuestion(context.getDatasetNr(), context.getTestDataset(), context.getLicense(), context.getUser());
		// In single-question mode the given topic always wins. Otherwise each question shows its
		// own category's name, falling back to the topic when it has none.
		String thema = question != null || q.getCategory() == null ? themengebiet : q.getCategory().getName();
		return "\\Themenbereich{" + Tex.stringToTex(thema, false) + "}\n\\Aufgabenstellung{" + q.toTEX(context) + "}\n";
	}

	@Override
	public void toTEX(TexPrintContext context) {
		for (Question q : fragen(context)) context.getTexCode().add(blatt(q, context));
	}

	/** Schreibt das Dokument aller Blaetter */
	@Override
	public void generateTEX(TexPrintContext context) {
		Vector<Integer> ds = context.getMode().getDatasets();
		StringBuilder sb = new StringBuilder();
		// With no datasets listed there is still one pass, using the context's current dataset.
		// With datasets [3, 7] there are two passes, each over all questions.
		for (int i = 0; i < Math.max(1, ds.size()); i++) {
			// The code is cleared so each pass adds only its own sheets.
			context.clearTexCode();
			if (i < ds.size()) context.setDatasetNr(ds.get(i));
			toTEX(context);
			for (String s : context.getTexCode()) sb.append(s);
		}
		schreiben(context, sb.toString());
	}

	/** Das PDF aller Blaetter, mit zip ein Archiv mit einem PDF je Blatt; null bei einem Fehler */
	@Override
	public File generateFile(TexPrintContext context) {
		if (!zip) {
			generateTEX(context);
			return context.compileTex();
		}
		// Only the file part of the name is used, so the archive is written next to the first PDF.
		String name = new File(context.getFilename()).getName();
		Vector<Integer> ds = context.getMode().getDatasets();
		List<File> pdfs = new ArrayList<>();
		for (int i = 0; i < Math.max(1, ds.size()); i++) {
			if (i < ds.size()) context.setDatasetNr(ds.get(i));
			for (Question q : fragen(context)) {
				// Numbers run on across datasets: 2 datasets and 3 questions give name-1 to
				// name-6.
				context.setZielDateiname(name + "-" + (pdfs.size() + 1));
				// Each sheet rewrites the same .tex file, so it must be compiled before the next
				// sheet is written.
				schreiben(context, blatt(q, context));
				File pdf = context.compileTex();
				// One failed compile makes the whole archive fail.
				if (pdf == null) return null;
				pdfs.add(pdf);
			}
		}
		// A category without questions gives no file.
		if (pdfs.isEmpty()) return null;
		File z = new File(pdfs.get(0).getParentFile(), name + ".zip");
		try {
			ZipFileWriter w = new ZipFileWriter(z.getPath());
			for (File f : pdfs) w.addFile(f);
			w.close();
		} catch (IOException e) {
			return null;
		}
		return z;
	}

	/** Schreibt das Dokument mit den Blaettern nach getFilename()+".tex" */
	private void schreiben(TexPrintContext context, String blaetter) {
		// Trimming removes the space when class or school year is empty.
		String t = Tex.stringToTex(klasse, false) + " " + Tex.stringToTex(schuljahr, false);
		String doc = context.getPp().DocInitQuestion + "\n"
				// Die Ueberschrift des Formulars ist die Art der Pruefung
				+ context.getPp().rdpfragen_sty.replace("Reife- und Diplompr\\\"ufung}", Tex.stringToTex(pruefungsArt, false) + "}") + "\n"
				+ "\\Schule{" + Tex.stringToTex(schule, false) + "}\\Pruefungsgebiet{" + Tex.stringToTex(gegenstand, false) + "}\n"
				+ "\\Pruefer{" + Tex.stringToTex(pruefer, false) + "}\\Beisitzer{" + Tex.stringToTex(beisitzer, false) + "}\n"
				+ "\\Jahrgang{" + t.trim() + "}\\Datum{" + Tex.stringToTex(datum, false) + "}\\Kandidat{" + Tex.stringToTex(kandidat, false) + "}\n"
				+ "\\Kategorie{" + Tex.stringToTex(art, false) + "}\\Termin{" + (termin + 1) + "}\n"
				+ blaetter + context.getPp().DocEnd;
		// The absolute path makes sure getParentFile is not null for a bare file name.
		File f = new File(context.getFilename() + ".tex").getAbsoluteFile();
		try {
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), doc.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			// The caller is not told about a failed write.
			System.out.println("Die Datei " + f + " konnte nicht geschrieben werden!");
		}
	}
}
