/*
 * Wraps one image for preview display together with a zoom percentage driven by a slider. The
 * image comes from one of three sources: a FileDTO, a MoodleFile, or a MoodleText plus an index
 * into its file list. getImg tries them in that order and returns the first one's web image
 * string, falling back to an empty string on any exception.
 */
package daten.database;

import at.letto.ServerConfiguration;
import at.letto.tools.dto.FileDTO;

import org.primefaces.event.SlideEndEvent;

public class Preview {
	/**
	 * Percent; 100 is the starting value and what resetZoomImg restores.
	 */
	private int zoom=100;
	private int selImage = -1;
	private MoodleText text;
	private MoodleFile file;
	private FileDTO fileDTO;
	
	/**
	 * Requires text to be set and selImage to be a valid index into its file list; otherwise the
	 * get throws.
	 */
	public void setSelImage(int selImage) {
		this.selImage = selImage;
		this.file=text.getFiles().get(selImage);
	}
	
	public Preview(MoodleText text, int nr) {
		this.text = text;
		this.selImage=nr;
		// Throws at once if nr is outside the text's file list.
		this.file=text.getFiles().get(nr);
		this.fileDTO=null;
	}

	public Preview(MoodleFile f) {
		this.text = null;
		this.selImage=-1;
		this.file=f;
		this.fileDTO=null;
	}
	
	public Preview(FileDTO f) {
		this.text = null;
		this.selImage=-1;
		this.file=null;
		this.fileDTO=f;
	}


	public String getImg() {
		try {
			if ( fileDTO != null                                     ) return ServerConfiguration.service.getImageService().getImageWeb(fileDTO,true);
			if ( file    != null                                     ) return file.getImageWeb(new BildAngaben(100.0,Breite.Prozent),true);
			// The last branch is reached only when fileDTO and file are both null, for example
			// after setFile(null) on a text-based preview.
			if ( selImage  < 0 || text == null                       ) return "";
			return text.getFiles().get(selImage).getImageWeb(new BildAngaben(100.0,Breite.Prozent),true);
		} catch (Exception e) {
			return "";
		}
	}
	
	public void setZoomImg(SlideEndEvent event)
    {
         try {
            // Any exception leaves zoom at its previous value.
            zoom = (int) event.getValue();
          }
         catch(Exception e) {}
    }
		
	public void resetZoomImg()
    {
        zoom = 100;
    }
	
	public int getZoom() {
		return zoom;
	}

	public void setZoom(int zoom) {
		this.zoom = zoom;
	}
	
	public int getSelImage() {
		return selImage;
	}

	public MoodleText getText() {
		return text;
	}

	public void setText(MoodleText text) {
		this.text = text;
	}

	public MoodleFile getFile() {
		return file;
	}

	public void setFile(MoodleFile file) {
		this.file = file;
	}

	public FileDTO getFileDTO() {
		return fileDTO;
	}

	public void setFileDTO(FileDTO fileDTO) {
		this.fileDTO = fileDTO;
	}
	
	

}
