package edu.ixlaza.pmglab.io.file;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.ProxySOCKS5;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import edu.ixlaza.pmglab.RuntimeProperty;
import edu.ixlaza.pmglab.io.reader.ISeekableReaderStream;
import edu.ixlaza.pmglab.io.reader.SFTPReaderStream;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Remote file whose size and mtime are read with one stat at construction; the connection is then
 * closed, and reads open their own session through createSession.
 */
public class SFTPFile extends LiveFile {
    final Path path;
    final long length;
    final long lastModifyTime;
    final InetSocketAddress proxy;
    final int timeout;

    /**
     * of file
     *
     * @param address the sftp path
     */
    public SFTPFile(Path address) throws IOException {
        this(address, RuntimeProperty.REMOTE_PROXY, RuntimeProperty.REMOTE_TIME_OUT);
    }

    /**
     * of file
     *
     * @param path    the sftp path
     * @param proxy   the socket proxy
     * @param timeout the timeout
     */
    public SFTPFile(Path path, InetSocketAddress proxy, int timeout) throws IOException {
        this.proxy = proxy;
        this.timeout = timeout;
        this.path = path;
        try {
            // create session
            Session session = this.createSession();
            try {
                ChannelSftp sftpChannel = (ChannelSftp) session.openChannel("sftp");
                sftpChannel.connect();

                // stat follows symlinks, so the attributes of a link's target are recorded rather
                // than those of the link itself.
                SftpATTRS attrs = sftpChannel.stat(path.remotePath);
                this.length = attrs.getSize();
                // The SFTP mtime is in seconds and is converted to the milliseconds that
                // formatLastModifyTime reads.
                this.lastModifyTime = attrs.getMTime() * 1000L;

                // close channel and session
                sftpChannel.disconnect();
            } finally {
                session.disconnect();
            }
        } catch (JSchException | SftpException e) {
            throw new IOException(e);
        }
    }

    /**
     * of file
     *
     * @param address the sftp path
     */
    public SFTPFile(String address) throws IOException {
        this(new Path(address));
    }

    /**
     * of file
     *
     * @param address the sftp path
     * @param proxy   the socket proxy
     * @param timeout the timeout
     */
    public SFTPFile(String address, InetSocketAddress proxy, int timeout) throws IOException {
        this(new Path(address), proxy, timeout);
    }

    /**
     * of file
     *
     * @param host       host of remote SFTP session
     * @param port       port of remote SFTP session
     * @param remotePath the remote path
     * @param username   the SFTP username
     * @param password   the SFTP password
     */
    public SFTPFile(String host, int port, String username, String password, String remotePath) throws IOException {
        this(new Path(host, port, username, password, remotePath));
    }

    /**
     * of file stored on a sftp server
     *
     * @param host       host of remote SFTP session
     * @param port       port of remote SFTP session
     * @param remotePath the remote path
     * @param username   the SFTP username
     * @param password   the SFTP password
     * @param proxy      the socket proxy
     * @param timeout    the timeout
     */
    public SFTPFile(String host, int port, String username, String password, String remotePath, InetSocketAddress proxy, int timeout) throws IOException {
        this(new Path(host, port, username, password, remotePath), proxy, timeout);
    }

    public Session createSession() throws JSchException {
        JSch jsch = new JSch();
        // known_hosts is loaded only when it exists; without it, host key checking depends on
        // JSch's default settings.
        File knownHosts = new File(System.getProperty("user.home"), ".ssh" + File.separator + "known_hosts");
        if (knownHosts.isFile()) {
            jsch.setKnownHosts(knownHosts.getPath());
        }
        Session session = jsch.getSession(this.path.username, this.path.host, this.path.port);
        if (this.proxy != null) {
            session.setProxy(new ProxySOCKS5(this.proxy.getHostName(), this.proxy.getPort()));
        }
        session.setPassword(this.path.password);
        // The timeout is given in seconds and converted to the milliseconds that JSch expects,
        // e.g. 30 becomes 30000.
        session.setTimeout(this.timeout * 1000);
        // connect session
        session.connect();

        return session;
    }

    /**
     * an enum type that is set in the specified FileType
     */
    @Override
    public FileType getFileType() {
        return FileType.SFTP;
    }

    /**
     * get last modify time
     *
     * <p>the last modify time is stored as the modified timestamp
     */
    @Override
    public long lastModifyTime() {
        return this.lastModifyTime;
    }

    /**
     * get file length
     */
    @Override
    public long length() {
        return this.length;
    }

    /**
     * get path
     */
    @Override
    public String getPath() {
        // The returned path embeds the username and password, and equals and hashCode use it.
        // toString leaves the password out.
        return this.path.path;
    }

    @Override
    public String toString() {
        return this.path.toString();
    }

    /**
     * get name
     */
    @Override
    public String getName() {
        return this.path.name;
    }

    //--------------------------------------- APIs ------------------------------------------------
    @Override
    public void deleteOnExit() throws IOException {
        // nothing to do for SFTP file
    }

    @Override
    public ISeekableReaderStream openAsBinary() throws IOException {
        return new SFTPReaderStream(this);
    }

    public Path getSFTPPath() {
        return this.path;
    }

    public static class Path {
        public final String host;
        public final int port;
        public final String username;
        public final String password;
        public final String remotePath;
        public final String path;
        public final String name;

        public Path(String address) throws IOException {
            // Groups: 1 user, 2 password, 3 host, 4 optional port, 5 remote path after the first
            // slash. The user cannot contain ':', and the password stops at the first '@'.
            String regex = "^sftp://(?:([^:]+):([^@]+)@)?([^:/]+)(?::(\\d+))?/(.*)$";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(address);

            if (matcher.find()) {
                String username, password;

                username = matcher.group(1);
                password = matcher.group(2);
                this.host = matcher.group(3);
                this.port = matcher.group(4) == null || matcher.group(4).length() == 0 ? 22 : Integer.parseInt(matcher.group(4));
                this.remotePath = matcher.group(5);
                this.name = new File(this.remotePath).getName();

                if (username == null || password == null) {
                    throw new IOException("Missing username or password in SFTP path format: sftp://<user>:<password>@<serve>[:<port>]/<path>");
                }

                this.username = username;
                this.password = password;
                // The path is rebuilt in normalized form with the port always present, so
                // addresses with and without ":22" end up with the same path.
                this.path = "sftp://" + username + ":" + password + "@" + this.host + ":" + this.port + "/" + this.remotePath;
            } else {
                throw new IOException("Incorrect SFTP path format: sftp://<user>:<password>@<serve>[:<port>]/<path>");
            }
        }

        /**
         * This constructor does not check for null credentials, unlike the string form.
         */
        public Path(String host, int port, String username, String password, String remotePath) {
            this.host = host;
            this.port = port;
            this.username = username;
            this.password = password;
            this.remotePath = remotePath;
            this.name = new File(remotePath).getName();
            this.path = "sftp://" + username + ":" + password + "@" + this.host + ":" + this.port + "/" + this.remotePath;
        }

        @Override
        public String toString() {
            return "sftp://" + username + "@" + this.host + ":" + this.port + "/" + this.remotePath;
        }
    }
}
