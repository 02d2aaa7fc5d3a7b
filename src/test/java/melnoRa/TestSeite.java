package melnoRa;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.faces.component.UIPanel;

import org.primefaces.PrimeFaces;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.file.UploadedFile;

/** Die Seite im Test (ohne JSF): merkt sich, welche Skripte und Aktualisierungen die Beans an sie schicken. */
public class TestSeite extends PrimeFaces {

	/**
	 * Each recorded script or update adds exactly one entry, in call order, so tests can compare
	 * the whole list.
	 */
	public final List<String> skripte = new ArrayList<>();

	private final Ajax ajax = new Ajax() {
		// An update is recorded as "update " plus the id collection, e.g. "update
		// [questionListForm]" for one id.
		@Override public void update(Collection<String> ids) { skripte.add("update " + ids); }
	};

	@Override public void executeScript(String s) { skripte.add(s); }

	@Override public Ajax ajax() { return ajax; }

	/** Setzt eine neue Seite als PrimeFaces.current() ein. */
	public static TestSeite neu() {
		TestSeite s = new TestSeite();
		// This replaces PrimeFaces.current(), so each call discards the page a previous test
		// installed.
		PrimeFaces.setCurrent(s);
		return s;
	}

	/** Was r ausgibt: ohne JSF-Anfrage schreibt Msg die Meldungen auf die Konsole. */
	public static String meldungen(Runnable r) {
		PrintStream out = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Autoflush makes everything printed reach b before System.out is restored.
		System.setOut(new PrintStream(b, true));
		try {
			r.run();
		} finally {
			// Restored even when r throws, so later tests print to the real console again.
			System.setOut(out);
		}
		return b.toString();
	}

	/** Eine hochgeladene Datei, deren Datenstrom sie in Stücken von höchstens 16 Bytes liefert (wie ein Netz in Paketen) */
	public static FileUploadEvent upload(String name, String typ, byte[] daten) {
		return new FileUploadEvent(new UIPanel(), new UploadedFile() {
			public String getFileName() { return name; }
			public InputStream getInputStream() {
				return new ByteArrayInputStream(daten) {
					// At most 16 bytes per read, so a reader must loop until -1; 20000 bytes take
					// at least 1250 reads.
					@Override public int read(byte[] b, int off, int len) { return super.read(b, off, Math.min(len, 16)); }
				};
			}
			// The content is reachable only through getInputStream.
			public byte[] getContent() { return null; }
			public String getContentType() { return typ; }
			public long getSize() { return daten.length; }
			public void write(String pfad) { }
		});
	}
}
