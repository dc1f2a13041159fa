/*
 * Supplies the open hook that the remote reader base calls whenever it holds no transfer. That
 * hook asks the SFTP channel for the remote file, starting at the current position. The channel is
 * opened and connected once, in the constructor, and kept until close. A seek only drops the
 * transfer and moves the position, so a seek to the position already held keeps the running
 * transfer. The file's length bounds both open and available.
 */
package edu.ixlaza.pmglab.io.reader;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import edu.ixlaza.pmglab.io.file.SFTPFile;

import java.io.IOException;

/**
 * Reads a file on an SFTP server through one session of its own. A seek drops the open transfer
 * and the next read starts a new one at the new position.
 */
public class SFTPReaderStream extends RemoteReaderStream {
    final SFTPFile file;
    final Session session;
    final ChannelSftp channel;

    public SFTPReaderStream(SFTPFile file) throws IOException {
        this.file = file;
        try {
            this.session = file.createSession();
            this.channel = (ChannelSftp) session.openChannel("sftp");
            this.channel.connect();
        } catch (JSchException e) {
            throw new IOException(e);
        }
    }

    @Override
    boolean open() throws IOException {
        // At or past the end, no transfer is opened, so the base read returns -1 instead of asking
        // the server for bytes beyond the file.
        if (position >= file.length()) {
            return false;
        }

        try {
            stream = channel.get(file.getSFTPPath().remotePath, null, position);
        } catch (SftpException e) {
            throw new IOException(e);
        }
        return true;
    }

    private void closeStream() throws IOException {
        if (stream != null) {
            stream.close();
            stream = null;
        }
    }

    @Override
    public int available() {
        // Clamped to [0, Integer.MAX_VALUE]: a position past the end gives 0, and more than 2^31-1
        // remaining bytes give Integer.MAX_VALUE.
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE, file.length() - position));
    }

    @Override
    public void seek(long position) throws IOException {
        if (position != this.position) {
            closeStream();
            this.position = position;
        }
    }

    @Override
    public long length() {
        return file.length();
    }

    @Override
    public void close() throws IOException {
        closeStream();
        channel.disconnect();
        session.disconnect();
    }
}
