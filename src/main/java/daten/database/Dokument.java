/*
 * Stores an uploaded file's name, extension, size and MD5 key, and optionally its bytes, for
 * linking from activities. setInhalt reads an upload; when the image service reports no filesystem
 * problem, the bytes go to that service and only the returned name, stripped of its extension, is
 * kept as md5. Otherwise the bytes are stored in the content column and md5 is computed locally.
 * md5 plus the extension builds the web file name and URL through the image service, and lookups
 * go by id or by md5.
 */
package daten.database;

import at.letto.ServerConfiguration;
import at.letto.tools.ENCRYPT;
import at.letto.tools.service.ImageService;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import org.eclipse.persistence.annotations.CascadeOnDelete;

import letto.components.Msg;

import org.apache.commons.io.IOUtils;
import org.primefaces.model.file.UploadedFile;

/**
 * Diese Entity beschreibt ein Dokument das einem Activity zugewandt werden kann.
 *
 *
 */
@Entity
@Table(name = "dokumente")
@NamedQueries({
        // findMD5 compares with LIKE, so % or _ in the argument act as wildcards.
        @NamedQuery(name = "Dokument.findAll", query = "SELECT d FROM Dokument d"),
        @NamedQuery(name = "Dokument.findMD5", query = "SELECT d FROM Dokument d where d.md5 like :md5"),
        @NamedQuery(name = "Dokument.findID", query = "SELECT d FROM Dokument d where d.id = :id"),
})
@CascadeOnDelete
public class Dokument implements Serializable {

    //auto generierte ID
    private static final long serialVersionUID = 1L;
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "ID", unique = true, nullable = false)
    private int id;
    // Inverse side of Activity.dokument; links are saved from the Activity side.
    @OneToMany(mappedBy = "dokument")
    private List<Activity> activities = new ArrayList<Activity>();
    private String filename;
    private String typ;
    private long fileSize;
    // Unique per row, so two documents with the same key cannot both be persisted.
    @Column(unique = true)
    private String md5;

    // setInhalt fills this only when the filesystem check fails; otherwise it stays as it was and
    // the bytes live with the image service.
    @Lob
    private byte[] content;

    // Hashes the stored bytes, so content must be set before calling.
    public void calcMD5() {
        this.md5 = ENCRYPT.md5(this.content);
    }

    //******************************************************************************************************************
    //   Datenbankfunktionen
    //******************************************************************************************************************
    public static Dokument find(long id, EntityManager em) {

            // No catch here: unlike findMD5, a missing id propagates NoResultException to the
            // caller.
            return (Dokument) em.
                    createNamedQuery("Dokument.findID").
                    setParameter("id", id).getSingleResult();

    }

    // Returns null when nothing matches and the first row of the result list when several match.
    public static Dokument findMD5(String md5, EntityManager em) {
        try {
            return (Dokument) em.
                    createNamedQuery("Dokument.findMD5").
                    setParameter("md5", md5).getSingleResult();
        } catch (NonUniqueResultException e) {
            //nonuniqueResultExcetion wirgt nur mehr eine Datei mit der MD5 => das ist wurscht => den ersten nehmen
            return (Dokument) em.
                    createNamedQuery("Dokument.findMD5").
                    setParameter("md5", md5).getResultList().get(0);
        } catch (NoResultException e) {
            //keine Datei gefunden mit dieser MD5
            return null;
        }
    }

    //******************************************************************************************************************
    //   Getter / Setter
    //******************************************************************************************************************

    public void setInhalt(UploadedFile file) {
        // try-with-resources closes the upload stream even when reading fails.
        try (InputStream input = file.getInputStream()) {
            ImageService imgService = ServerConfiguration.service.getImageService();
            // The buffer is sized from the reported size cast to int; readFully throws an
            // EOFException, an IOException, if the stream ends early.
            byte[] fileContent = new byte[(int) file.getSize()];
            IOUtils.readFully(input, fileContent);
            String fileName = file.getFileName();
            String ext = "";
            // Extension is the text after the last dot, lowercased: "Scan.Final.PNG" gives "png";
            // a name with no dot, or one ending in a dot, leaves typ empty.
            Matcher m = Pattern.compile(".*\\.([^\\.]+)$").matcher(fileName);
            if (m.find())  ext = m.toMatchResult().group(1).toLowerCase();
            this.typ = ext;
            this.fileSize = file.getSize();
            this.filename = fileName;
            // A non-empty result from checkFilesystem is treated as a failure: an error is shown
            // and the bytes are kept in this entity with a locally computed MD5.
            if (!imgService.checkFilesystem().isEmpty ()) {
                Msg.err("Bild konnte nicht am Filesystem abgelgt werden!","");
                this.content = fileContent;
                this.calcMD5();
            } else {
                // The name returned by the service, with "." plus typ removed, becomes md5, so
                // getFileNameWeb rebuilds that name.
                this.md5 = imgService.saveByteArrayImage(fileContent, this.typ);
                this.md5 = this.md5.replaceAll("\\." + this.typ, "");
            }
        } catch (IOException e) {
            // A read failure leaves every field unchanged, since they are assigned only after
            // readFully.
            Msg.err("Err. beim Hochladen der Datei","");
        }
    }

    // md5 "abc" and typ "png" give "abc.png"; an empty typ leaves a trailing dot.
    public String getFileNameWeb() {
        return this.getMd5() + "." + this.typ;
    }


    // URL building is delegated to the image service, using getFileNameWeb as the file name.
    public String getWebPath() {
        ImageService imgService = ServerConfiguration.service.getImageService();
        return imgService.getURL(this.getFileNameWeb());
    }

    public int getId() {
        return this.id;
    }

    public List<Activity> getActivities() {
        return this.activities;
    }

    public String getFilename() {
        return this.filename;
    }

    public String getTyp() {
        return this.typ;
    }

    public long getFileSize() {
        return this.fileSize;
    }

    public String getMd5() {
        return this.md5;
    }

    public byte[] getContent() {
        return this.content;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setActivities(List<Activity> activities) {
        this.activities = activities;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setTyp(String typ) {
        this.typ = typ;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }
}
