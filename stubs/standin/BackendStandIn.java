/*
 * Relays each driver connection to PostgreSQL and rewrites the messages whose wire format differs
 * between the two sides. start reads the options, then a daemon thread accepts connections and
 * runs one Session per client on a daemon thread of its own. Session.startup handles SSL, cancel
 * and the optional MD5 password check. It then gets the shared Meta for that database, a cached
 * connection that re-runs standin.sql under an advisory lock whenever the schema comment differs
 * from the file's MD5, and opens the session's own upstream connection. After that, fromClient and
 * fromServer run on separate threads and share the groups queue. fromClient appends a Group for
 * each stretch of client messages ended by a Query or an S or F message. fromServer reads the head
 * Group to rewrite replies, removes it at each 'Z', and holds notifications until the 'Z' of a
 * Query or Execute.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * A stand-in for the driver's database server, which cannot be had here. It speaks the driver's
 * protocol 3.0 to 3.3 on a local port and hands the work to a real PostgreSQL over the standard
 * v3 protocol, translating only what differs: startup and authentication,
 * the reported server_version, the extra nullability byte in RowDescription, precision and
 * nullability in ParameterDescription, the batch count of a 3.3 Bind, the layout of
 * notifications and the tag of ROLLBACK TO SAVEPOINT. Before the first session on a database it
 * applies stubs/standin/standin.sql there (the catalog objects the driver's SQL expects).
 *
 * <pre>
 * java stubs/standin/BackendStandIn.java [--port 54321] [--pg 127.0.0.1:5432] [--version 6.1.3]
 *     [--password user=password]... [--keystore file:password]
 * </pre>
 * --password makes the stand-in ask the driver for that user's MD5 password; --keystore enables
 * SSL with the key in that key store. Tests start it in-process with {@link #start(String...)}.
 */
public class BackendStandIn
{
    static final int SSL_REQUEST = 80877103;
    static final int CANCEL_REQUEST = 80877102;
    static final Pattern ROLLBACK_TO = Pattern.compile(
        "^\\s*rollback\\s+((work|transaction)\\s+)?to\\b", Pattern.CASE_INSENSITIVE);
    static final Path SQL_FILE = Path.of("stubs", "standin", "standin.sql");

    String pgHost = "127.0.0.1";
    int pgPort = 5432;
    String version = "6.1.3";
    Map<String, String> passwords = new HashMap<>();
    SSLContext ssl;

    public static void main(String[] args) throws Exception
    {
        int port = start(args);
        System.out.println("stand-in server listening on port " + port);
        Thread.currentThread().join();
    }

    /**
     * Starts a stand-in with these command-line options in background threads.
     *
     * @return the port it listens on (--port 0 picks a free one)
     */
    public static int start(String... args) throws Exception
    {
        BackendStandIn s = new BackendStandIn();
        int port = 54321;
        for(int i = 0; i + 1 < args.length; i += 2)
        {
            String v = args[i + 1];
            int colon = v.lastIndexOf(':');
            switch(args[i])
            {
                case "--port" -> port = Integer.parseInt(v);
                case "--pg" ->
                {
                    s.pgHost = v.substring(0, colon);
                    s.pgPort = Integer.parseInt(v.substring(colon + 1));
                }
                case "--version" -> s.version = v;
                case "--password" ->
                    s.passwords.put(fold(v.substring(0, v.indexOf('='))), v.substring(v.indexOf('=') + 1));
                case "--keystore" -> s.ssl = sslContext(v.substring(0, colon), v.substring(colon + 1).toCharArray());
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        if(args.length % 2 != 0)
            throw new IllegalArgumentException("option without value: " + args[args.length - 1]);
        if(!Files.exists(SQL_FILE))
            throw new IllegalStateException("run the stand-in from the project directory: " + SQL_FILE + " not found");
        ServerSocket server = new ServerSocket(port);
        daemon(() ->
        {
            while(true)
            {
                try
                {
                    Socket client = server.accept();
                    daemon(() -> s.new Session(client).run());
                }
                catch(IOException e)
                {
                    return;
                }
            }
        });
        return server.getLocalPort();
    }

    static void daemon(Runnable r)
    {
        Thread t = new Thread(r, "stand-in");
        t.setDaemon(true);
        t.start();
    }

    static SSLContext sslContext(String file, char[] password) throws Exception
    {
        KeyStore ks = KeyStore.getInstance(new File(file), password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // ------------------------------------------------------------------ message helpers

    /** A message body being built, big-endian as on the wire. */
    static class Buf extends ByteArrayOutputStream
    {
        Buf i8(int v)
        {
            write(v);
            return this;
        }

        Buf i16(int v)
        {
            return i8(v >> 8).i8(v);
        }

        Buf i32(int v)
        {
            return i16(v >> 16).i16(v);
        }

        Buf bytes(byte[] b)
        {
            write(b, 0, b.length);
            return this;
        }

        Buf str(String s)
        {
            return bytes(s.getBytes(StandardCharsets.UTF_8)).i8(0);
        }
    }

    static byte[] readBody(DataInputStream in) throws IOException
    {
        byte[] body = new byte[in.readInt() - 4];
        in.readFully(body);
        return body;
    }

    static void write(DataOutputStream out, int type, byte[] body) throws IOException
    {
        out.write(type);
        out.writeInt(body.length + 4);
        out.write(body);
    }

    /** Reads a NUL-terminated string at the buffer's position, including its NUL. */
    static byte[] cbytes(ByteBuffer b)
    {
        int start = b.position();
        while(b.get() != 0)
            ;
        byte[] r = new byte[b.position() - start];
        b.get(start, r);
        return r;
    }

    static String cstr(ByteBuffer b)
    {
        byte[] r = cbytes(b);
        return new String(r, 0, r.length - 1, StandardCharsets.UTF_8);
    }

    static byte[] error(String code, String message)
    {
        return new Buf().i8('S').str("FATAL").i8('C').str(code).i8('M').str(message).i8(0).toByteArray();
    }

    static String md5hex(byte[] a, byte[] b) throws Exception
    {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(a);
        md.update(b);
        return HexFormat.of().formatHex(md.digest());
    }

    /** Lower-cases a name the driver upper-cased (PostgreSQL folds unquoted names to lower case). */
    static String fold(String name)
    {
        return name.equals(name.toUpperCase(Locale.ROOT)) ? name.toLowerCase(Locale.ROOT) : name;
    }

    // ------------------------------------------------------------------ upstream connections

    /** A failure PostgreSQL reported, with its ErrorResponse body. */
    static class PgError extends IOException
    {
        final byte[] body;

        PgError(byte[] body)
        {
            super(new String(body, StandardCharsets.UTF_8));
            this.body = body;
        }
    }

    /** Opens a v3.0 session to PostgreSQL and consumes its authentication (trust only). */
    static Socket connectUpstream(String host, int port, String user, String database, DataInputStream[] in,
            DataOutputStream[] out) throws IOException
    {
        Socket s = new Socket(host, port);
        in[0] = new DataInputStream(new BufferedInputStream(s.getInputStream(), 8192));
        out[0] = new DataOutputStream(new BufferedOutputStream(s.getOutputStream(), 8192));
        byte[] startup = new Buf().i32(196608).str("user").str(user).str("database").str(database).i8(0).toByteArray();
        out[0].writeInt(startup.length + 4);
        out[0].write(startup);
        out[0].flush();
        int type = in[0].read();
        byte[] body = readBody(in[0]);
        if(type == 'E')
        {
            s.close();
            throw new PgError(body);
        }
        if(type != 'R' || ByteBuffer.wrap(body).getInt() != 0)
        {
            s.close();
            throw new PgError(error("28000", "the stand-in needs trust authentication at PostgreSQL " + host + ":" + port));
        }
        return s;
    }

    /**
     * The stand-in's own session to one upstream database: applies standin.sql on first use and
     * looks up table columns for RowDescription.
     */
    static class Meta
    {
        static final Map<String, Meta> all = new HashMap<>();

        final DataInputStream[] in = new DataInputStream[1];
        final DataOutputStream[] out = new DataOutputStream[1];

        static synchronized Meta get(String host, int port, String user, String database) throws Exception
        {
            String key = host + ":" + port + "/" + database;
            Meta m = all.get(key);
            if(m == null)
            {
                m = new Meta();
                connectUpstream(host, port, user, database, m.in, m.out);
                m.query("");
                byte[] sql = Files.readAllBytes(SQL_FILE);
                String hash = md5hex(sql, new byte[0]);
                List<String[]> done = m.query("select obj_description(oid, 'pg_namespace') from pg_namespace"
                    + " where nspname = 'sys_catalog'");
                if(done.isEmpty() || !hash.equals(done.get(0)[0]))
                    m.query("select pg_advisory_xact_lock(54321);\n" + new String(sql, StandardCharsets.UTF_8)
                        + "\n;comment on schema sys_catalog is '" + hash + "'");
                all.put(key, m);
            }
            return m;
        }

        /** Runs a simple query; returns its rows as text (the first call only reads up to the startup 'Z'). */
        synchronized List<String[]> query(String sql) throws IOException
        {
            if(!sql.isEmpty())
            {
                write(out[0], 'Q', new Buf().str(sql).toByteArray());
                out[0].flush();
            }
            List<String[]> rows = new ArrayList<>();
            PgError failure = null;
            while(true)
            {
                int type = in[0].read();
                if(type < 0)
                    throw failure != null ? failure : new EOFException();
                ByteBuffer b = ByteBuffer.wrap(readBody(in[0]));
                if(type == 'D')
                {
                    String[] row = new String[b.getShort()];
                    for(int i = 0; i < row.length; i++)
                    {
                        int len = b.getInt();
                        if(len >= 0)
                        {
                            row[i] = new String(b.array(), b.position(), len, StandardCharsets.UTF_8);
                            b.position(b.position() + len);
                        }
                    }
                    rows.add(row);
                }
                else if(type == 'E')
                    failure = new PgError(b.array());
                else if(type == 'Z')
                    break;
            }
            if(failure != null)
                throw failure;
            return rows;
        }
    }

    // ------------------------------------------------------------------ one driver connection

    /** What a reply up to one ReadyForQuery needs to know of the client messages that caused it. */
    static class Group
    {
        /** A Query or an Execute: queued notifications go out before its 'Z'. */
        volatile boolean exec;
        /** A ROLLBACK TO SAVEPOINT statement: its tag is rewritten. */
        volatile boolean rollbackTo;
        /** A 3.3 Bind with more than one value set: one '2', one 'C' with the summed count. */
        volatile boolean batch;
        /** Value sets of that Bind still to be answered by PostgreSQL's extra '2' 'C' '3'. */
        volatile int extraSets;
        boolean bindComplete;
        long count;
    }

    class Session
    {
        Socket client;
        DataInputStream cin;
        DataOutputStream cout;
        Socket pg;
        DataInputStream pin;
        DataOutputStream pout;
        int minor;
        Meta meta;
        final Queue<Group> groups = new ConcurrentLinkedQueue<>();
        Group current;
        final Map<String, String> statements = new HashMap<>();
        final List<byte[]> notifications = new ArrayList<>();
        final Map<Long, int[]> columns = new HashMap<>();

        Session(Socket client)
        {
            this.client = client;
        }

        void run()
        {
            try
            {
                if(startup())
                {
                    daemon(this::fromServer);
                    fromClient();
                }
            }
            catch(SocketException | EOFException e)
            {
                // the other side went away
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                close();
            }
        }

        void close()
        {
            try
            {
                client.close();
                if(pg != null)
                    pg.close();
            }
            catch(IOException e)
            {
                // closing anyway
            }
        }

        /** Startup, SSL, cancel and authentication; true when a session to PostgreSQL is ready. */
        boolean startup() throws Exception
        {
            DataInputStream in = new DataInputStream(client.getInputStream());
            ByteBuffer b;
            int code;
            while(true)
            {
                b = ByteBuffer.wrap(readBody(in));
                code = b.getInt();
                if(code != SSL_REQUEST)
                    break;
                client.getOutputStream().write(ssl == null ? 'N' : 'S');
                if(ssl != null)
                {
                    SSLSocket s = (SSLSocket) ssl.getSocketFactory().createSocket(client, null, client.getPort(), true);
                    s.setUseClientMode(false);
                    s.startHandshake();
                    client = s;
                    in = new DataInputStream(s.getInputStream());
                }
            }
            if(code == CANCEL_REQUEST)
            {
                try(Socket s = new Socket(pgHost, pgPort))
                {
                    DataOutputStream out = new DataOutputStream(s.getOutputStream());
                    out.writeInt(16);
                    out.writeInt(code);
                    out.write(b.array(), 4, 8);
                    out.flush();
                    s.getInputStream().read();
                }
                return false;
            }
            cin = new DataInputStream(new BufferedInputStream(client.getInputStream(), 8192));
            cout = new DataOutputStream(new BufferedOutputStream(client.getOutputStream(), 8192));
            if(code >> 16 != 3 || (code & 0xffff) > 3)
                return refuse("0A000", "unsupported frontend protocol " + (code >> 16) + "." + (code & 0xffff)
                    + ": the stand-in supports 3.0 to 3.3");
            minor = code & 0xffff;
            Map<String, String> params = new HashMap<>();
            while(b.hasRemaining() && b.get(b.position()) != 0)
                params.put(cstr(b), cstr(b));
            String user = params.getOrDefault("user", "");
            String pgUser = fold(user);
            String database = fold(params.getOrDefault("database", user));
            String password = passwords.get(pgUser);
            if(password != null)
            {
                byte[] salt = new byte[4];
                new SecureRandom().nextBytes(salt);
                write(cout, 'R', new Buf().i32(5).bytes(salt).toByteArray());
                cout.flush();
                int type = cin.read();
                byte[] answer = readBody(cin);
                String expected = "md5" + md5hex(md5hex(password.getBytes(StandardCharsets.UTF_8),
                    user.getBytes(StandardCharsets.UTF_8)).getBytes(StandardCharsets.US_ASCII), salt);
                if(type != 'p' || !expected.equals(cstr(ByteBuffer.wrap(answer))))
                    return refuse("28P01", "password authentication failed for user \"" + user + "\"");
            }
            DataInputStream[] pi = new DataInputStream[1];
            DataOutputStream[] po = new DataOutputStream[1];
            try
            {
                meta = Meta.get(pgHost, pgPort, pgUser, database);
                pg = connectUpstream(pgHost, pgPort, pgUser, database, pi, po);
            }
            catch(PgError e)
            {
                write(cout, 'E', e.body);
                cout.flush();
                return false;
            }
            pin = pi[0];
            pout = po[0];
            write(cout, 'R', new Buf().i32(0).toByteArray());
            while(true)
            {
                int type = pin.read();
                byte[] body = readBody(pin);
                if(type == 'S')
                {
                    ByteBuffer s = ByteBuffer.wrap(body);
                    if(cstr(s).equals("server_version"))
                        body = new Buf().str("server_version").str(version).toByteArray();
                }
                write(cout, type, body);
                if(type == 'Z')
                {
                    cout.flush();
                    return true;
                }
                if(type == 'E')
                {
                    cout.flush();
                    return false;
                }
            }
        }

        boolean refuse(String code, String message) throws IOException
        {
            write(cout, 'E', error(code, message));
            cout.flush();
            return false;
        }

        /** Driver to PostgreSQL: notes what each reply must look like, splits 3.3 Binds. */
        void fromClient() throws Exception
        {
            while(true)
            {
                int type = cin.read();
                if(type < 0 || type == 'X')
                {
                    write(pout, 'X', new byte[0]);
                    pout.flush();
                    return;
                }
                byte[] body = readBody(cin);
                Group g = current;
                if(g == null)
                {
                    g = current = new Group();
                    groups.add(g);
                }
                ByteBuffer b = ByteBuffer.wrap(body);
                switch(type)
                {
                    case 'Q' ->
                    {
                        g.rollbackTo |= ROLLBACK_TO.matcher(cstr(b)).find();
                        g.exec = true;
                        current = null;
                    }
                    case 'P' -> statements.put(cstr(b), cstr(b));
                    case 'B' ->
                    {
                        byte[] portal = cbytes(b);
                        String sql = statements.get(cstr(b));
                        g.rollbackTo |= sql != null && ROLLBACK_TO.matcher(sql).find();
                        if(minor == 3)
                        {
                            bind33(g, body, b, portal);
                            body = null;
                        }
                    }
                    case 'E' -> g.exec = true;
                    case 'S', 'F' -> current = null;
                    default ->
                    {
                    }
                }
                if(body != null)
                    write(pout, type, body);
                if(cin.available() == 0)
                    pout.flush();
            }
        }

        /**
         * A 3.3 Bind: PostgreSQL gets one Bind per value set, each but the last followed by its
         * own Execute and Close (the driver's Describe, Execute and Close follow the last).
         */
        void bind33(Group g, byte[] body, ByteBuffer b, byte[] portal) throws IOException
        {
            int formats = b.getShort();
            b.position(b.position() + 2 * formats);
            int head = b.position();
            int sets = b.getInt();
            int n = b.getShort();
            int[] start = new int[sets + 1];
            for(int j = 0; j < sets; j++)
            {
                start[j] = b.position();
                for(int i = 0; i < n; i++)
                {
                    int len = b.getInt();
                    b.position(b.position() + Math.max(len, 0));
                }
            }
            start[sets] = b.position();
            g.extraSets = sets - 1;
            g.batch = sets > 1;
            for(int j = 0; j < sets; j++)
            {
                Buf bind = new Buf();
                bind.write(body, 0, head);
                bind.i16(n);
                bind.write(body, start[j], start[j + 1] - start[j]);
                bind.write(body, start[sets], body.length - start[sets]);
                write(pout, 'B', bind.toByteArray());
                if(j < sets - 1)
                {
                    write(pout, 'E', new Buf().bytes(portal).i32(0).toByteArray());
                    write(pout, 'C', new Buf().i8('P').bytes(portal).toByteArray());
                }
            }
        }

        /** PostgreSQL to driver: rewrites what the driver reads differently. */
        void fromServer()
        {
            try
            {
                boolean afterParams = false;
                while(true)
                {
                    int type = pin.read();
                    if(type < 0)
                        break;
                    byte[] body = readBody(pin);
                    Group g = groups.peek();
                    boolean describe = afterParams;
                    afterParams = type == 't';
                    switch(type)
                    {
                        case 'T' -> body = rowDescription(body, minor >= 1 || describe);
                        case 't' -> body = parameterDescription(body);
                        case 'S' -> body = null;
                        case 'A' ->
                        {
                            ByteBuffer b = ByteBuffer.wrap(body);
                            b.getInt();
                            cbytes(b);
                            notifications.add(new Buf().i8('A').bytes(Arrays.copyOf(body, b.position())).toByteArray());
                            body = null;
                        }
                        case '2' ->
                        {
                            if(g != null && g.batch)
                            {
                                body = g.bindComplete ? null : body;
                                g.bindComplete = true;
                            }
                        }
                        case 'C' -> body = commandComplete(g, body);
                        case '3' ->
                        {
                            if(g != null && g.batch && g.extraSets > 0)
                            {
                                g.extraSets--;
                                body = null;
                            }
                        }
                        case 'Z' ->
                        {
                            groups.poll();
                            if(g != null && g.exec)
                            {
                                for(byte[] a : notifications)
                                    cout.write(a);
                                notifications.clear();
                            }
                        }
                        default ->
                        {
                        }
                    }
                    if(body != null)
                        write(cout, type, body);
                    if(pin.available() == 0)
                        cout.flush();
                }
            }
            catch(IOException e)
            {
                // the other side went away
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                close();
            }
        }

        /** Sums the counts of a split batch into one tag, renames the tag of ROLLBACK TO. */
        byte[] commandComplete(Group g, byte[] body)
        {
            if(g == null)
                return body;
            String tag = cstr(ByteBuffer.wrap(body));
            if(g.rollbackTo && tag.equals("ROLLBACK"))
                return new Buf().str("ROLLBACK TO SAVEPOINT").toByteArray();
            if(!g.batch)
                return body;
            int last = tag.lastIndexOf(' ');
            boolean counted = tag.matches("(INSERT|UPDATE|DELETE|MERGE) .*");
            if(counted)
                g.count += Long.parseLong(tag.substring(last + 1));
            if(g.extraSets > 0)
                return null;
            return counted ? new Buf().str(tag.substring(0, last + 1) + g.count).toByteArray() : body;
        }

        /**
         * Adds the nullability byte before each format code (when asked) and reports the declared
         * type of table columns (a domain such as BLOB rather than its base type).
         */
        byte[] rowDescription(byte[] body, boolean part) throws IOException
        {
            ByteBuffer b = ByteBuffer.wrap(body);
            int n = b.getShort();
            byte[][] names = new byte[n][];
            int[] rel = new int[n];
            int[] att = new int[n];
            int[] typ = new int[n];
            int[] len = new int[n];
            int[] mod = new int[n];
            int[] fmt = new int[n];
            StringBuilder missing = new StringBuilder();
            for(int i = 0; i < n; i++)
            {
                names[i] = cbytes(b);
                rel[i] = b.getInt();
                att[i] = b.getShort();
                typ[i] = b.getInt();
                len[i] = b.getShort();
                mod[i] = b.getInt();
                fmt[i] = b.getShort();
                if(rel[i] != 0 && !columns.containsKey(key(rel[i], att[i])))
                    missing.append(missing.length() == 0 ? "('" : ",('").append(rel[i] & 0xffffffffL)
                        .append("',").append(att[i]).append(")");
            }
            if(missing.length() > 0)
            {
                for(String[] r : meta.query("select attrelid, attnum, attnotnull, atttypid from pg_attribute"
                    + " where (attrelid, attnum) in (" + missing + ")"))
                    columns.put(key((int) Long.parseLong(r[0]), Integer.parseInt(r[1])),
                        new int[] { r[2].equals("t") ? 1 : 0, (int) Long.parseLong(r[3]) });
            }
            Buf out = new Buf().i16(n);
            for(int i = 0; i < n; i++)
            {
                int[] col = rel[i] == 0 ? null : columns.get(key(rel[i], att[i]));
                out.bytes(names[i]).i32(rel[i]).i16(att[i]).i32(col == null ? typ[i] : col[1]).i16(len[i]).i32(mod[i]);
                if(part)
                    out.i8(col == null ? 2 : col[0]);
                out.i16(fmt[i]);
            }
            return out.toByteArray();
        }

        long key(int rel, int att)
        {
            return ((long) rel << 16) | (att & 0xffff);
        }

        /** Adds precision -1 and nullable 2 (unknown) after each parameter type. */
        byte[] parameterDescription(byte[] body)
        {
            ByteBuffer b = ByteBuffer.wrap(body);
            int n = b.getShort();
            Buf out = new Buf().i16(n);
            for(int i = 0; i < n; i++)
                out.i32(b.getInt()).i32(-1).i8(2);
            return out.toByteArray();
        }
    }
}
