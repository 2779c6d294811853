package calreno.httpCommand.donload_upload;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * Serves an SMB file as an HTTP entity. It is not repeatable, and each getContent call opens a new
 * stream on the share.
 */
public class INNFileEntity extends AbstractHttpEntity{

    /**
     * File that contains the content to be transmitted to the destination
     */
    SmbFile file;

    /**
     * Creates an instance of this class.
     *
     * @param file SMB file to be served
     */
    public INNFileEntity(SmbFile file) {
        super();
        this.file = file;
    }

    public boolean isRepeatable() {
        return false;
    }

    public long getContentLength() {
        // Falls back to 0 when the share cannot report the length; the error is logged.
        long rest = 0;
        try {
            rest = this.file.length();
        } catch (SmbException ex) {
            Logger.getLogger(INNFileEntity.class.getName()).log(Level.SEVERE, null, ex);
        }
        return rest;
    }

    @Override
    public InputStream getContent() throws IOException, UnsupportedOperationException {
        return file.getInputStream();
    }

    public void writeTo(final OutputStream outstream) throws IOException {
    }

    public boolean isStreaming() {
        return true;
    }

    
}
