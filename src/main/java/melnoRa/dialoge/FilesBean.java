/*
 * Manages the files attached to a question's text within a session: loading a question, choosing a
 * preview, uploading, replacing and deleting files. The question set by load is shared state for
 * the other methods, and selectedFile and img follow the file last chosen. Uploads are read in
 * full into a new MoodleFile by loadFromUploadEvent. uploadFile then stores the file with a merge
 * inside a user transaction, while changeFile puts it in place of the selected file at the same
 * position. Deleting a file also renumbers the [IMGn] tags in the question text to match the new
 * file positions.
 */
package melnoRa.dialoge;

import at.letto.tools.Cmd;

import daten.database.BildAngaben;
import daten.database.Breite;
import daten.database.MoodleFile;
import daten.database.MoodleText;
import daten.database.Question;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import letto.components.Msg;

import melnoRa.LettoWeb;

import org.primefaces.PrimeFaces;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.event.SelectEvent;
import org.primefaces.model.file.UploadedFile;

/**
 * Dialog Managed Bean für die Verwaltung der Questionsdaten
 */

@Named("files")
@SessionScoped
public class FilesBean implements Serializable{
	private static final long serialVersionUID = -1L;	 					// serial id
	
    @Inject private LettoWeb moodleWeb;
    @PersistenceContext private EntityManager em;
    @Resource private UserTransaction utx;
    
    private Question question;
    private String text;
    private MoodleFile selectedFile;
    private String img="";
    
    //--------------------------------------------------------------------
    
    /**
     * Konstruktor, wird von Postconstruct als initializer aufgeruffen
     */
    @PostConstruct
    public void init() {
    	
    }

    
    
    /**
     * Needs a question with a text; only the first file is checked, and it becomes selected and
     * previewed only when checkImg accepts its type.
     */
    public void load(Question q)
    {
		setQuestion(q);
    	img="";
    	selectedFile=null;
       	if (q.getQuestionText().getFiles().size()>0)
    	{
    		if (checkImg(q.getQuestionText().getFiles().get(0)))
    			{
    		    	img = q.getQuestionText().getFiles().get(0).getImageWeb(new BildAngaben(100.0,Breite.Prozent),true);
    		    	selectedFile = q.getQuestionText().getFiles().get(0);
    			}
    	}
    }

    public void onRowSelect(SelectEvent event) {
    	MoodleFile f = (MoodleFile)event.getObject();
    	if (f.getImage() !=null)
    	{
    		// Shows a preview only for files that carry image data and whose name passes the type
    		// check against the listed formats.
    		if (Cmd.checkFileTyp(new File(f.getFilename()),new String[] {"jpeg","jpg","pdf","png","svg","gif","bmp"}))
    		{
    			f.getParent().setPreview(f,f.getFilename());
    		}
    	}
    }    
    
    public void deleteFile(MoodleFile f)
    {
    	MoodleText moodleText = f.getParent();
    	List<MoodleFile> files = f.getParent().getFiles();
    	// The file's list index is the n of its [IMGn] tag in the text.
    	int x=files.indexOf(f);
    	String imgStr="\\[IMG"+x+"\\]";
		text=question.getQuestionText().getText();
		text=text.replaceAll(imgStr,"");
		// Ascending order is needed: deleting index 1 of four files removes [IMG1], then [IMG2]
		// becomes [IMG1] and [IMG3] becomes [IMG2]; descending would turn [IMG3] into [IMG2] and
		// then on into [IMG1].
		for (int i=x+1; i < files.size(); i++)
			text=text.replaceAll("\\[IMG"+i+"\\]","[IMG"+(i-1)+"]");
		f.getParent().getFiles().remove(f);
		question.getQuestionText().setText(text);
    	int anz=question.getQuestionText().getFiles().size();
		// The selection moves to the file now at the same index, or to the last one when the
		// deleted file was last; with 3 files, deleting index 2 selects index 1, and deleting the
		// only file gives -1, which clears the preview.
		if (x >= anz) x=anz-1;
    	if (x >= 0)
    	{
    		selectedFile = question.getQuestionText().getFiles().get(x);
    		moodleText.setPreview(selectedFile, selectedFile.getFilename());
    	} else
    	{
    		selectedFile=null;
    		moodleText.clearPreview();
    	}
    	question.setChanged();
    	
    	PrimeFaces.current().executeScript("delImageTag();");
    }
    
    private MoodleFile loadFromUploadEvent (InputStream input, long size, String fileName)
    {
		try (input) {
			// Buffer size comes from the reported upload size cast to int.
			byte[] 	fileContent = new byte[(int) size];
			// read until the buffer is full, a single read may return fewer bytes
			int read = 0;
			while (read < fileContent.length) {
				int n = input.read(fileContent, read, fileContent.length - read);
				if (n < 0) break;
				read += n;
			}
			String ext="";
			// The extension is the text after the last dot, lowercased, so "Plot.PNG" gives "png"
			// and a name without a dot gives "".
			Matcher m = Pattern.compile(".*\\.([^\\.]+)$").matcher(fileName);
			if (m.find()) { ext = m.toMatchResult().group(1).toLowerCase(); }
			MoodleFile f = new MoodleFile(null);
			f.setFilename(fileName);
			f.getImage().setInhalt(fileContent);
			f.setFileExtention(ext);
			return f;
		} catch (IOException e) {
			// Read failures come back as null, and both upload handlers check for it.
			return null;
		}    	
    }
    
    public void changeFile(FileUploadEvent event)
    {
    	 UploadedFile file = event.getFile();
    	 MoodleFile f;
 		try {
			 f = loadFromUploadEvent(file.getInputStream(),file.getSize(),file.getFileName() );
			if (f==null)
			{
				letto.components.Msg.err("Fehler beim Hochladen der Datei!","");
				return;
			}
		} catch (IOException e1) {
			letto.components.Msg.err("Fehler beim Hochladen der Datei!","");
			return;
		}
 		MoodleText moodleText = question.getQuestionText();		
 		question.setChanged(true);
 		
 		// alte Datei ersetzen
        
 		int pos=moodleText.getFiles().indexOf(selectedFile);
 		// Replacement needs a selected file from this question's text, but the question is already
 		// marked changed before this check.
 		if (pos < 0)
 		{
 			Msg.err("Datei wurde nicht gefunden", "Abbruch");
 			return;
 		}
 		// The new file takes the old one's position and copies its width and tag attributes, so
 		// the [IMGn] reference in the text still fits.
 		MoodleFile old = moodleText.getFiles().remove(pos);
 		f.setBreite(old.getBreite());
 		f.setTagAlt(old.getTagAlt());
 		f.setTagHeight(old.getTagHeight());
 		f.setTagStyle(old.getTagStyle());
 		f.setTagTitle(old.getTagTitle());
 		f.setTagWidth(old.getTagWidth());
 		moodleText.getFiles().add(pos, f);
 		
 		// neue Datei
 		f.setParent(moodleText);
 		moodleText.setPreview(f, f.getFilename());
 		moodleWeb.setQ(question);

 		
    }
    
    public void uploadFile(FileUploadEvent event)
    {
    	 UploadedFile file = event.getFile();
    	 MoodleFile f;
 		try {
			 f = loadFromUploadEvent(file.getInputStream(),file.getSize(),file.getFileName() );
			if (f==null)
			{
				letto.components.Msg.err("Fehler beim Hochladen der Datei!","");
				return;
			}
		} catch (IOException e1) {
			letto.components.Msg.err("Fehler beim Hochladen der Datei!","");
			return;
		}
 		MoodleText moodleText = question.getQuestionText();		
 		f.setParent(moodleText);
 		moodleText.addfile(f);
 		selectedFile=f;
 		Vector<String> fileTypes=new Vector<String>(Arrays.asList("jpeg","jpg","pdf","png","svg","gif","bmp"));
 		// The preview is chosen by the listed extensions; any other file is added to the list with
 		// no preview.
 		if (fileTypes.contains(f.getFileExtention()) )
 		{
 			moodleText.setPreview(selectedFile, selectedFile.getFilename());
 			Msg.info("Info","Image hinzugefügt");
 		} else
 		{
 			img="";
 			moodleText.clearPreview();
 	 		Msg.info("Info","Datei zu Letto-Files hinzugefügt");
 		}
 		// Reload Dateinamen und die File Informationen 
 		try {
 			utx.begin();
 			// merge returns the managed copy, so its generated id and stored image are copied back
 			// onto the file held in the text's list.
 			MoodleFile m = em.merge(f);
 			f.setId(m.getId());
 			f.setImage(m.getImage());
 			utx.commit();
 			selectedFile=f;
 	 		// The question is reloaded from the file's parent chain so that later calls see the
 	 		// merged state.
 	 		question = f.getParent().getParent();
 	 		// Preview ausgeben
 			img = f.getImageWeb(new BildAngaben(100.0,Breite.Prozent),true);
 		} catch (Exception ex) {
 			try {
 				utx.rollback();
 			} catch (IllegalStateException | SecurityException | SystemException e1) 
 			{
		
 			}
 			Msg.err("Fehler beim Trennen von der Fragensammlung", "");
 			ex.printStackTrace();
 		}
    }
    
    //--------------------------------------------------------------------
 
	public static boolean checkImg(MoodleFile f)
	{
		// Checks getFileType, not the extension that uploadFile checks.
		Vector<String> fileTypes=new Vector<String>(Arrays.asList("jpeg","jpg","pdf","png","svg","gif","bmp"));
		return fileTypes.contains(f.getFileType());
	}

    public Question getQuestion() {
		return question;
	}
	public void setQuestion(Question question) {
		this.question = question;
	}
	public String getImg() {
		return img;
	}
	public void setImg(String img) {
		this.img = img;
	}
	public MoodleFile getSelectedFile() {
		return selectedFile;
	}
	public void setSelectedFile(MoodleFile selectedFile) {
		this.selectedFile = selectedFile;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
    
}
