/*
 * Implements the connection side of a JDBC driver: it turns connection properties into settings,
 * opens a TCP or shared-memory stream to the server, negotiates a wire protocol version,
 * authenticates, reads the server's startup parameters, and then serves transaction, warning,
 * type-mapping and statement-bookkeeping requests for its subclasses. openConnection parses the
 * properties, builds the stream and hands off to openConnectionPV3. An error packet during
 * authentication goes to parseErrorMessage, which can reopen the stream and rerun the handshake at
 * a lower version, or go through openConnectionPV2 for the older protocol. Once the server reports
 * ready, setup queries run through execSQL, which sends each SQL string through QueryExecutor on a
 * statement from createBaseStatement. The server major version learned at startup then picks the
 * variant used by commit, setAutoCommit and close, and the three static type caches are shared by
 * all instances.
 */
package com.mirozo.jdbc2;

import com.mirozo.Driver;
import com.mirozo.KBNotification;
import com.mirozo.core.BaseConnection;
import com.mirozo.core.BaseResultSet;
import com.mirozo.core.BaseStatement;
import com.mirozo.core.Encoding;
import com.mirozo.core.KB_Stream;
import com.mirozo.core.KB_Stream_Shm;
import com.mirozo.core.KB_Stream_Tcpip;
import com.mirozo.core.QueryExecutor;
import com.mirozo.core.StartupPacket;
import com.mirozo.fastpath.Fastpath;
import com.mirozo.largeobject.LargeObjectManager;
import com.mirozo.util.CachedResultSet;
import com.mirozo.util.KBTypeInfo;
import com.mirozo.util.KBobject;
import com.mirozo.util.KSQLException;
import com.mirozo.util.MD5Digest;
import com.mirozo.util.Oid;
import com.mirozo.util.UnixCrypt;
import com.mirozo.util.WindowsAuth;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

public abstract class AbstractJdbc2Connection implements BaseConnection {
	/**
	 * Values for connectionType. The ConnMode property chooses between them and gives TCP_IP when
	 * it is absent; cancelQuery and parseErrorMessage reopen streams of the same kind.
	 */
	private final int TCP_IP = 0;
	private final int SHARED_MEMORY = 1;

	/**
	 * The live stream to the server. isClosed treats null as closed; closePV3, closePV2 and
	 * startup errors set it to null, and parseErrorMessage swaps in a fresh stream when it retries
	 * the handshake.
	 */
	private KB_Stream KB_Stream;
	protected String SYS_HOST;
	protected int SYS_PORT;
	/**
	 * Raw user property as given. username holds the form sent to the server, with the quotes
	 * removed and, for an unquoted name, upper-cased.
	 */
	protected String SYS_USER;
	protected String username;
	/**
	 * Raw database argument, which getCatalog returns unchanged. databaseName is de-escaped and
	 * upper-cased like the user name and goes into the startup packet.
	 */
	protected String SYS_DATABASE;
	protected String databaseName;
	/**
	 * Set to CONNECTION_BAD when openConnection starts, and to CONNECTION_OK only at the end of a
	 * successful handshake.
	 */
	protected boolean SYS_STATUS;
	protected boolean useSSL;
	protected boolean enableSavepoint = false;
	protected boolean escapeProcessing;
	protected boolean useServerPrepare = true;
	protected String clientEncoding = null;
	private String serverEncoding = null;
	protected boolean caseSensitive = true;
	protected boolean ExecutePreparedStatement = true;
	protected int savePreparedNum = 0;
	protected boolean isSaveResultSet = false;
	/**
	 * Default rows per fetch. The FetchSize property replaces it with any non-negative integer, so
	 * 0 is accepted.
	 */
	protected int fetchSize = 50;
	protected int connectionType = TCP_IP;
	/**
	 * pid and ckey come from the server's backend key message during startup; cancelQuery sends
	 * both on a separate stream to identify this session.
	 */
	protected int pid;
	protected int ckey;
	private Vector m_notifications;
	private Encoding encoding = Encoding.defaultEncoding();
	private String dbVersionNumber;
	/**
	 * Instance constants used as the two values of SYS_STATUS.
	 */
	public boolean CONNECTION_OK = true;
	public boolean CONNECTION_BAD = false;
	public boolean autoCommit = true;
	public boolean readOnly = false;
	public Driver this_driver;
	private String this_url;
	private String cursor = null;
	/**
	 * Set from currentVersion at the start of openConnectionPV3 and openConnectionPV2, so after a
	 * fallback they report the version that was tried last.
	 */
	private int KBProtocolVersionMajor = 2;
	private int KBProtocolVersionMinor = 0;
	/**
	 * Request codes carried in an authentication message. Each branch of the handshake switch
	 * handles one of them, and only AUTH_REQ_OK ends the authentication loop.
	 */
	private static final int AUTH_REQ_OK = 0;
	private static final int AUTH_REQ_KRB4 = 1;
	private static final int AUTH_REQ_KRB5 = 2;
	private static final int AUTH_REQ_PASSWORD = 3;
	private static final int AUTH_REQ_CRYPT = 4;
	private static final int AUTH_REQ_MD5 = 5;
	private static final int AUTH_REQ_SCM = 6;
	private static final int AUTH_REQ_WINDOWS = 7;

	/**
	 * Static caches shared by all instances: oid to java.sql.Types code, oid to type name, and
	 * type name to oid. The static block seeds the first two, and getSQLType and getPGType add
	 * entries on a miss.
	 */
	private static Hashtable sqlTypeCache = new Hashtable();
	private static Hashtable sysTypeCache = new Hashtable();
	private static Hashtable typeOidCache = new Hashtable();

	/**
	 * Head of the warning chain. addWarning extends it, clearWarnings drops it, and openConnection
	 * resets it before each connect.
	 */
	public SQLWarning firstWarning = null;
	/**
	 * Level that getIsolationLevelSQL renders for commit batches; only setTransactionIsolation
	 * changes it.
	 */
	private int isolationLevel = Connection.TRANSACTION_READ_COMMITTED;

	/**
	 * Statements tracked by this connection. For older servers, commit and setAutoCommit close
	 * each statement's current result, and isStatementClosed treats absence from this list as
	 * closed. Elements are cast to AbstractJdbc2Statement, so no other type may be added.
	 */
	public Vector stmts = new Vector(0, 1);
	/**
	 * Integer ids handed out by allocId; an id stays taken until it is removed from this vector.
	 */
	public Vector allocIds = new Vector(0, 1);
	/**
	 * Whether a server transaction is open, kept by setIsBegin. close, rollback and
	 * setAutoCommitV4 send commit or rollback only when it is true.
	 */
	private boolean isTransactionBegin = false;
	public boolean isClientCursor = false;
	private Fastpath fastpath = null;
	private LargeObjectManager largeobject = null;
	private Map objectTypes = new java.util.TreeMap(String.CASE_INSENSITIVE_ORDER); // type names from the server are upper case
	/**
	 * Upper bound for allocId: ids run from 0 to 999, and asking for one more while all are taken
	 * fails with the toomanystmts error.
	 */
	private static final int maxStmts = 1000;
	protected DatabaseMetaData metadata;

	private int databaseMajorVersion = 0;
	private int databaseMinorVersion = 0;
	private int patch = 0;

	private String shmOption;
	/**
	 * jdbc_size_bits is fixed at 32. The other widths and varhdrsz keep these defaults unless the
	 * server sends the matching parameter during startup; getOidBytes and getXidBytes divide them
	 * by 8, so 32 gives 4 bytes.
	 */
	private int jdbc_size_bits = 32;
	private int size_bits = 32;
	private int xid_bits = 32;
	private int oid_bits = 32;
	private int varhdrsz = 4;
	private boolean autoShutdown = false;

	/**
	 * Chosen by the RollbackLevel property: the value statement, in any case, selects statement
	 * level, and any other value selects transaction level.
	 */
	private int rollbackLevel = ROLLBACKLEVEL_TRANSACTION;
	/**
	 * The UseExtendedProtocol property can only turn this off, with the value false in any case.
	 */
	private boolean extendedProtocol = true;
	/**
	 * Large-object buffer size in bytes; a positive LoBuffer property replaces 8192.
	 */
	private int loBuffer = 8192;
	/**
	 * Set by the GeneratedKeyOptimize property. generateSet stays null for the plain true form and
	 * holds upper-cased names for the parenthesised list form.
	 */
	private boolean generatedKeyOptimize = false;
	private Set generateSet = null;

	/**
	 * Pairs of type name and class name. initObjectTypes registers them in objectTypes at the end
	 * of startup, and getObject instantiates the class by reflection for a value of that type.
	 */
	private static final String[][] defaultObjectTypes = {
			{"box", "com.mirozo.geometric.SYSbox"},
			{"circle", "com.mirozo.geometric.SYScircle"},
			{"line", "com.mirozo.geometric.SYSline"},
			{"lseg", "com.mirozo.geometric.SYSlseg"},
			{"path", "com.mirozo.geometric.SYSpath"},
			{"point", "com.mirozo.geometric.SYSpoint"},
			{"polygon", "com.mirozo.geometric.SYSpolygon"},
			{"money", "com.mirozo.util.SYSmoney"}};

	protected Map typemap;
	/**
	 * Parallel to jdbc2Typei: the name at index i maps to the java.sql.Types code at the same
	 * index. Both lookups take the first match, so a repeated name such as BLOB resolves to
	 * Types.BLOB from its first entry. Its later entry serves only the reverse lookup, where
	 * Types.LONGVARBINARY yields BLOB.
	 */
	private static final String jdbc2Types[] = { "INT2", "INT4", "OID", "INT8",
			"MONEY", "NUMERIC", "FLOAT4", "FLOAT8", "BPCHAR", "CHAR",
			"CHAR2", "CHAR4", "CHAR8", "CHAR16", "VARCHAR", "TEXT", "NAME",
			"FILENAME", "BYTEA", "BOOL", "DATE", "TIME", "ABSTIME",
			"TIMESTAMP", "TIMESTAMPTZ", "BIT", "BIT VARYING", "VARBIT",
			"TINYINT", "BOOL", "BLOB", "BLOB", "CLOB", "CLOB", "BYTEA",
			"FLOAT4", "FLOAT4", "TID" };
	/**
	 * Must keep the same length and order as jdbc2Types; both arrays hold 38 entries.
	 */
	private static final int jdbc2Typei[] = { Types.SMALLINT, Types.INTEGER,
			Types.INTEGER, Types.BIGINT, Types.DOUBLE, Types.NUMERIC,
			Types.REAL, Types.DOUBLE, Types.CHAR, Types.CHAR, Types.CHAR,
			Types.CHAR, Types.CHAR, Types.CHAR, Types.VARCHAR, Types.VARCHAR,
			Types.VARCHAR, Types.VARCHAR, Types.BINARY, Types.INTEGER,
			Types.DATE, Types.TIME, Types.TIMESTAMP, Types.TIMESTAMP,
			Types.TIMESTAMP, Types.BIT, Types.BIT, Types.BIT,
			Types.TINYINT, Types.BOOLEAN, Types.BLOB, Types.LONGVARBINARY, Types.CLOB,
			Types.LONGVARCHAR, Types.VARBINARY, Types.DECIMAL, Types.FLOAT, Types.VARCHAR };

	// supported protocol versions, newest first
	private static final int[] Protocols = { getProtocol(3, 3),
			getProtocol(3, 2), getProtocol(3, 1), getProtocol(3, 0),
			getProtocol(2, 0), getProtocol(1, 0) };

	static {
		// Seeds both oid caches from the built-in type list. The puts after the loop run last, so
		// for oids 19, 701 and 1700 the names and codes given there replace any loaded entry.
		KBTypeInfo[] allTypeInfo = KBTypeInfo.getAllTypeInfo();
		for (int idx = 0; idx < allTypeInfo.length; ++idx) {
			sysTypeCache.put(new Oid(allTypeInfo[idx].getTypeOid()),
					allTypeInfo[idx].getTypeName());
			sqlTypeCache.put(new Oid(allTypeInfo[idx].getTypeOid()), new Integer(
					allTypeInfo[idx].getDataType()));
		}

		// special OID value 19 (sys_catalog.sys_type.typname)
		sysTypeCache.put(new Oid(19), "NAME");
		sqlTypeCache.put(new Oid(19), new Integer(Types.VARCHAR));

		sysTypeCache.put(new Oid(701), "DOUBLE");
		sqlTypeCache.put(new Oid(701), new Integer(Types.DOUBLE));

		sysTypeCache.put(new Oid(1700), "NUMERIC");
		sqlTypeCache.put(new Oid(1700), new Integer(Types.NUMERIC));
	}

	/**
	 * The short forms here and below delegate with a forward-only, read-only result set;
	 * subclasses supply the full versions.
	 */
	public Statement createStatement() throws SQLException {
		return createStatement(ResultSet.TYPE_FORWARD_ONLY,
				ResultSet.CONCUR_READ_ONLY);
	}

	public abstract Statement createStatement(int resultSetType,
			int resultSetConcurrency) throws SQLException;

	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
				ResultSet.CONCUR_READ_ONLY);
	}

	public abstract PreparedStatement prepareStatement(String sql,
			int resultSetType, int resultSetConcurrency) throws SQLException;

	public CallableStatement prepareCall(String sql) throws SQLException {
		return prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY,
				ResultSet.CONCUR_READ_ONLY);
	}

	public abstract CallableStatement prepareCall(String sql,
			int resultSetType, int resultSetConcurrency) throws SQLException;

	/**
	 * Returns the stored map itself. getObject refuses, with notImplemented, any type that has an
	 * entry in it.
	 */
	public Map getTypeMap() throws SQLException {
		return typemap;
	}

	public void setTypeMap(Map typemap) throws SQLException {
		this.typemap = typemap;
	}

	public KB_Stream getKBStream() {
		return KB_Stream;
	}

	public int getKBProtocolVersionMajor() {
		return KBProtocolVersionMajor;
	}

	public int getKBProtocolVersionMinor() {
		return KBProtocolVersionMinor;
	}

	/**
	 * Packs the version into one number, major times 10000 plus minor times 100; for protocol 3.1
	 * it gives (300 + 1) * 100 = 30100.
	 */
	public int getKBProtocolVersion() {
		return (KBProtocolVersionMajor * 100 + KBProtocolVersionMinor) * 100;
	}

	public abstract DatabaseMetaData getMetaData() throws SQLException;

	/**
	 * Reads every setting from info, validates the combinations, opens the stream and runs the
	 * handshake. info and database must be non-null, because the database string is de-escaped and
	 * tested for quotes. A SQLException from the handshake closes this connection before it is
	 * rethrown.
	 */
	public void openConnection(String host, int port, Properties info,
			String database, String url, Driver d) throws Exception {
		firstWarning = null;
		String password = null;
	

		// With OSAuth=true the user name becomes a single backslash and the user property is not
		// read, so SYS_USER stays null and getUserName returns null.
		String OSAuthValue = info.getProperty("OSAuth");
		if (OSAuthValue != null && OSAuthValue.equalsIgnoreCase("true")) {
			username = "\\";
		} else {
			if (info.getProperty("user") == null) {
				throw new KSQLException("kingbase.con.user");
			} else {
				SYS_USER = info.getProperty("user");
				// A quoted name such as "Ab" keeps its case and loses the quotes, giving Ab; an
				// unquoted admin is sent as ADMIN.
				username = deEscapeString(SYS_USER, '"', "username");
			
				if (SYS_USER.startsWith("\"") && SYS_USER.endsWith("\"")) {
				} else {
					username = username.toUpperCase();
				}
			}
		}

		this_driver = d;
		this_url = url;
		SYS_DATABASE = database;
		// The database name follows the same rule as the user name: a quoted name keeps its case,
		// an unquoted one is upper-cased.
		databaseName = deEscapeString(SYS_DATABASE, '"', "databasename");
	
		if (SYS_DATABASE.startsWith("\"") && SYS_DATABASE.endsWith("\"")) {
		} else {
			databaseName = databaseName.toUpperCase();
		}

		String dataDir = info.getProperty("DataDir");
		String binDir = info.getProperty("BinDir");
		// connMode is used only when building the shared-memory option string.
		String connMode; 
		connMode = "TCPIP";
		// An empty or absent password falls back to the pwd property, and then to the empty
		// string.
		password = info.getProperty("password", "");
		if (password == null || password.equals("")) {
			password = info.getProperty("pwd", "");
		}
		
		// EscapeProcessing, UseServerPrepare and ClientCursor are true unless their value is
		// false, ignoring case; any other text, including a misspelling, leaves them on.
		String escapeProcessingValue = info.getProperty("EscapeProcessing");
		if (escapeProcessingValue != null
				&& escapeProcessingValue.equalsIgnoreCase("false")) {
			escapeProcessing = false;
		} else {
			escapeProcessing = true;
		}

		String useServerPrepareValue = info.getProperty("UseServerPrepare");
		if (useServerPrepareValue != null
				&& useServerPrepareValue.equalsIgnoreCase("false")) {
			useServerPrepare = false;
		} else {
			useServerPrepare = true;
		}

		
		// Only a positive integer changes the saved-statement count; zero, negatives and
		// non-numbers leave it at 0.
		String savePreparedNumValue = info
				.getProperty("SavePreparedStatement");
		if (savePreparedNumValue != null) {
			try {
				int num = Integer.parseInt(savePreparedNumValue);
				if (num > 0) {
					setSavePreparedNum(num);
				}
			} catch (NumberFormatException ignore) {
			}
		}
		
		// A non-negative integer sets the cache lifetime through a static call on CachedResultSet,
		// so the value is not per connection, and turns caching on. A negative number leaves the
		// flag as it was, and a non-number turns it off. Startup still switches it off if the
		// server reports the cache component unsupported.
		String isSaveRSValue = info.getProperty("UseResultSetCache");
		if (isSaveRSValue != null) {
			try {
				int size = Integer.parseInt(isSaveRSValue);
				if (size >= 0) {
					CachedResultSet.setCacheSecond(size);
					this.isSaveResultSet = true;
				}
			} catch (NumberFormatException e) {
				this.isSaveResultSet = false;
			}
		} else {
			this.isSaveResultSet = false;
		}
	
		String isClientCursor = info.getProperty("ClientCursor");
		if (isClientCursor != null && isClientCursor.equalsIgnoreCase("false")) {
			this.isClientCursor = false;
		} else {
			this.isClientCursor = true;
		}
		
		// CaseSensitive can only turn matching off; true or any other value keeps the default.
		String isCaseSensitive = info.getProperty("CaseSensitive");
		if (isCaseSensitive != null
				&& isCaseSensitive.equalsIgnoreCase("false")) {
			this.caseSensitive = false;
		}

		// Stored as given. After startup it is compared with the client_encoding the server
		// reported, and it is sent with SET only when they differ.
		String clientEncoding = info.getProperty("ClientEncoding");
		if (clientEncoding != null) {
			this.clientEncoding = clientEncoding;
		}

		String prepared = info.getProperty("ExecutePreparedStatement");
		if (prepared != null && prepared.equalsIgnoreCase("false")) {
			ExecutePreparedStatement = false;
		}
	
		// Accepts major.minor, for example 3.1, which getProtocol packs to 0x030001. A version
		// newer than the first Protocols entry is rejected; an older or unlisted one is used as
		// given for the first handshake.
		String protVer = info.getProperty("Protocol");
		if (protVer != null && !protVer.equals("")) {
			int prot = getProtocol(protVer);
			if (prot > Protocols[0]) {
				throw new KSQLException(
						"kingbase.con.unsupportedprotocolversion",
						new String[] { protVer });
			}
			currentVersion = prot;
		}
	
		String extendedProtocol = info.getProperty("UseExtendedProtocol");
		if (extendedProtocol != null && extendedProtocol.equalsIgnoreCase("false")) {
			this.extendedProtocol = false;
		} 
	
		// A positive LoBuffer replaces the default. This parse has no catch, so a non-number
		// escapes as NumberFormatException before any stream is opened.
		String loBuffer = info.getProperty("LoBuffer");
		if (loBuffer != null && !loBuffer.equals("")){
			int bufSize = Integer.parseInt(loBuffer);
			if (bufSize > 0) {
				this.loBuffer = bufSize;
			}
		}
	
		SYS_PORT = port;
		SYS_HOST = host;
		SYS_STATUS = CONNECTION_BAD;

		// SSL is requested when the ssl property is present with any value and the driver reports
		// SSL support; otherwise the property has no effect.
		if (info.getProperty("ssl") != null && Driver.sslEnabled()) {
			useSSL = true;
		} else {
			useSSL = false;
		}
	
		// Parsed only when non-empty; parseGeneratedKeyOptimize throws for unsupported forms.
		String generatedKeyOptimize = info.getProperty("GeneratedKeyOptimize");
		if (generatedKeyOptimize != null && !generatedKeyOptimize.equals("")) {
			parseGeneratedKeyOptimize(generatedKeyOptimize);
		}
		
		String fetchSize = info.getProperty("FetchSize");
		if (fetchSize != null) {
			try {
				int size = Integer.parseInt(fetchSize);
				if (size >= 0) {
					this.fetchSize = size;
				}
			} catch(NumberFormatException ignore) {
			}
		}
	
		// RollbackLevel is read only when present; otherwise the transaction-level default stands.
		if (info.getProperty("RollbackLevel") != null) {
			if (info.getProperty("RollbackLevel").equalsIgnoreCase("statement")) {
				this.rollbackLevel = ROLLBACKLEVEL_STATEMENT;
			} else {
				this.rollbackLevel = ROLLBACKLEVEL_TRANSACTION;
			}
		}
	
		// An absent ConnMode keeps TCP/IP. shared_memory also requires DataDir, and any other
		// value is rejected.
		String ConnModeValue = info.getProperty("ConnMode");
		if (ConnModeValue != null && ConnModeValue.equalsIgnoreCase("tcpip")) {
			connectionType = this.TCP_IP;
		} else if (ConnModeValue != null
				&& ConnModeValue.equalsIgnoreCase("shared_memory")) {
			connectionType = this.SHARED_MEMORY;
			if (dataDir == null) {
				throw new Exception(
						"connection with sahred memory needs DataDir.");
			}
		} else if (ConnModeValue != null) {
			throw new Exception("illegal value for parameter ConnMode");
		}
	
		// AutoStartup defaults to false. true is allowed only with shared memory and a BinDir, and
		// any value other than true or false is rejected.
		String startup = "false";
		if (info.getProperty("AutoStartup") != null) {
			startup = info.getProperty("AutoStartup");
		}
		
		if (startup != null && startup.equalsIgnoreCase("true")) {
			if (connectionType == TCP_IP) {
				throw new KSQLException("connection mode should be shared_memory.");
			}
			if (binDir == null) {
				throw new KSQLException("connection with shared memory needs BinDir");
			}
		} else if (!startup.equalsIgnoreCase("false")) {
			throw new KSQLException("Invalid value is assigned to AutoStartup.");
		}

		// AutoShutdown follows the same rules as AutoStartup. The autoShutdown flag itself is set
		// only while building the shared-memory options, and it then goes into the version 3
		// startup packet.
		String shutdown = "false";
		if (info.getProperty("AutoShutdown") != null) {
			shutdown = info.getProperty("AutoShutdown");
		}
		if (shutdown.equalsIgnoreCase("true")) {
			if (connectionType == TCP_IP) {
				throw new KSQLException("connection mode should be shared_memory.");
			}
			if (binDir == null) {
				throw new KSQLException("connection with shared memory needs BinDir");
			}
		} else if (shutdown != null && !shutdown.equalsIgnoreCase("false")) {
			throw new KSQLException("Invalid value is assigned to AutoShutdown.");
		} 


		// Timeout feeds connect_timeout in the shared-memory options only; an unparsable value
		// throws NumberFormatException.
		int time = 0;
		if (info.getProperty("Timeout") != null) {
			time = Integer.parseInt(info.getProperty("Timeout"));
		}
		
		// A LogFile replaces the driver-wide log writer with one that appends to the file, closes
		// the previous writer and turns on debug logging for the whole driver. A failure to open
		// the file is reported as a SQLException.
		String sLogFile = info.getProperty("LogFile", null);
		if (sLogFile != null) {
			File f = new File(sLogFile);
			try {
				PrintWriter previous = Driver.logStream;
				Driver.logStream = new PrintWriter(new FileOutputStream(sLogFile, true));
				if (previous != null)
					previous.close();
			} catch (Exception e) {
				throw new SQLException("Log file : " + sLogFile + " is not existed");
			}
			Driver.isDebug = true;
		}
		// A refused connection and other I/O failures map to two distinct errors, refused and
		// failed.
		if (connectionType == TCP_IP) {
			try {
				KB_Stream = new KB_Stream_Tcpip(host, port);
			} catch (ConnectException cex) {
				throw new KSQLException("kingbase.con.refused");
			} catch (IOException ioe) {
				throw new KSQLException("kingbase.con.failed");
			}
		} else if (connectionType == SHARED_MEMORY) {
			try {
				// Builds space-separated key=value options, for example dbname=db user=u
				// password=p connect_timeout=0 connmode=SHARED_MEMORY. It uses the raw database
				// and user strings, and shmOption is kept so that parseErrorMessage and
				// cancelQuery can open further streams with it.
				shmOption = "dbname=" + database + " user=" + SYS_USER
						+ " password=" + password + " connect_timeout="
						+ String.valueOf(time);
					// connectionType is SHARED_MEMORY in this branch, so connMode becomes
					// SHARED_MEMORY.
					if (connectionType == TCP_IP) {
						connMode = "TCPIP";
					} else if (connectionType == SHARED_MEMORY) {
						connMode = "SHARED_MEMORY";
					}
				shmOption += " connmode=" + connMode;
				if (dataDir != null) {
					shmOption += (" datadir='" + dataDir + "'");
				}
				if (binDir != null) {
					shmOption += (" bindir='" + binDir + "'");
				}
				if (startup.equalsIgnoreCase("true")) {
					shmOption += " auto-startup=1";
				}
				if (shutdown.equalsIgnoreCase("true")) {
					shmOption += " auto-shutdown=1";
					autoShutdown = true;
				}
				KB_Stream = new KB_Stream_Shm(shmOption);
			} catch (ConnectException cex) {
				throw new KSQLException("kingbase.con.refused");
			} catch (IOException ioe) {
				throw new KSQLException("kingbase.con.failed", ioe);
			}
		}
		
		try {
			// The handshake receives the de-escaped databaseName, while the shared-memory options
			// above used the raw string.
			openConnectionPV3(host, port, info, databaseName, url, d, password);
			
		} catch (SQLException e) {
			this.close();
			throw e;
		}
	}

	/**
	 * Parse protocol version and returns.
	 * 
	 * @param protVer
	 *            protocol version string
	 * @return protocol value
	 * @throws KSQLException
	 *             If protVer is illegal.
	 */
	private static int getProtocol(String protVer) throws KSQLException {
		// Splits at the first dot. A string without one, such as 3, makes substring fail, and
		// every failure becomes the unsupportedprotocolversion error naming the input.
		int pointPosition = protVer.indexOf('.');

		try {
			return getProtocol(Integer.parseInt(protVer.substring(0,
					pointPosition)), Integer.parseInt(protVer.substring(
					pointPosition + 1, protVer.length())));
		} catch (Exception e) {
			throw new KSQLException(
					"kingbase.con.unsupportedprotocolversion",
					new String[] { protVer });
		}
	}

	/**
	 * Packs major into bits 16 to 23 and minor into bits 0 to 7, each masked to 8 bits, so (3, 3)
	 * gives 0x030003 and (2, 0) gives 0x020000. Plain integer comparison then orders versions,
	 * which the range checks in openConnection and parseErrorMessage rely on.
	 */
	private static final int getProtocol(int major, int minor) {
		return ((major & 0xff) << 16) | (minor & 0xff);
	}

	/**
	 * protocolIndex points into Protocols, and currentVersion holds the version the next handshake
	 * will request, starting at the newest entry. parseErrorMessage moves both when the server
	 * rejects a version.
	 */
	private int protocolIndex = 0;
	private int currentVersion = Protocols[protocolIndex];

	/**
	 * Parse ErrorMessage and re-open if error type is ProtocolVersion problem.
	 * 
	 * @param host
	 * @param port
	 * @param info
	 * @param database
	 * @param url
	 * @param d
	 * @throws ConnectException
	 * @throws IOException
	 * @throws SQLException
	 */
	private void parseErrorMessage(String host, int port,
			Properties info, String database, String url, Driver d,
			String password)

	throws SQLException, IOException {
		String sqlState = null;
		String serverErrorMessage = null;
		StringBuffer logStr = new StringBuffer();
		String tmpMsg = null;

		// Reads the error message length. A value above 30000 is not parsed as a message: the
		// stream is reopened over TCP and the handshake is retried at Protocols[length - 2], which
		// is 2.0, through openConnectionPV2.
		int elen = KB_Stream.ReceiveIntegerR(4);

		// open connection again, check Protocol Version
		if (elen > 30000) {
			try {
				try {
					KB_Stream.close();
				} catch (Exception ex) {
				}
				KB_Stream = new KB_Stream_Tcpip(host, port);
				currentVersion = Protocols[Protocols.length - 2];
			} catch (ConnectException cex) {
				throw new KSQLException("kingbase.con.refused");
			} catch (IOException ioe) {
				throw new KSQLException("kingbase.con.failed", ioe);
			}
			openConnectionPV2(host, port, info, database, url, d, password);
			return;
		} else {
			// The length includes its own four bytes. Each field is a tag byte and a string: M
			// fields accumulate the message text and C gives the SQLSTATE, until a zero tag
			// arrives or the counted length runs out.
			elen = elen - 4;
			// check protocol version : end

			for (char c = (char) KB_Stream.ReceiveChar(); c != 0 && elen > 0; c = (char) KB_Stream
					.ReceiveChar()) {
				String v = KB_Stream.ReceiveString(getEncoding());
				if (v != null && v.length() > 0) {
					elen = elen - 1 - v.length();
				} else {
					elen = elen - 1;
				}
				if (c == 'M')
					logStr.append(v); // Message
				else if (c == 'C')
					sqlState = v;
			}
			tmpMsg = logStr.toString();
			// SQLSTATE 08K99 with text, while the current Protocols entry is above 2.0, starts
			// renegotiation. The server version is read after the first "to" as major.minor up to
			// a comma, so a message x: 1.3 to 3.1, y yields serverVer 0x030001.
			if (sqlState != null && tmpMsg != null
					&& sqlState.equals("08K99") && tmpMsg.length() > 0
					&& Protocols[protocolIndex] > getProtocol(2, 0)) {
				int lastPos = tmpMsg.indexOf(":");
				int middlePos = tmpMsg.indexOf(".");
				int toPos = tmpMsg.indexOf("to");

				String serverMin = tmpMsg.substring(lastPos + 2, middlePos);
				String serverMax = tmpMsg.substring(middlePos + 1, toPos);
				String serverVerNew = tmpMsg.substring(toPos + 3);
				int newPos = serverVerNew.indexOf(".");
				int commaPos = serverVerNew.indexOf(",");

				String serverMajorNew = serverVerNew.substring(0, newPos);
				String serverMinorNew = serverVerNew.substring(newPos + 1,
						commaPos);
				int serverVer = getProtocol(Integer.parseInt(serverMajorNew),
						Integer.parseInt(serverMinorNew));
				// Each retry below writes a new startup packet, so it first needs a fresh stream
				// of the same kind.
				try {
					try {
						KB_Stream.close();
						KB_Stream = null;
					} catch (Exception ex) {
					}
					// open connection again
					if (connectionType == TCP_IP) {
						KB_Stream = new KB_Stream_Tcpip(host, port);
					} else {
						KB_Stream = new KB_Stream_Shm(shmOption);
					}
				} catch (ConnectException cex) {
					throw new KSQLException("kingbase.con.refused");
				} catch (IOException ioe) {
					throw new KSQLException("kingbase.con.failed", ioe);
				}

				// if serverVer < min || serverVer > max call open connection
				// again.
				if (serverVer > Protocols[0]
						|| serverVer < Protocols[Protocols.length - 1]) {
					if (protocolIndex >= Protocols.length) {
						return;
					}
					currentVersion = Protocols[++protocolIndex];

					if (protocolIndex <= 2) {
						openConnectionPV3(host, port, info, database, url, d,
								password);
					} else if (protocolIndex == 3) {
						openConnectionPV2(host, port, info, database, url, d,
								password);
					}
					return;
				}

				// Otherwise the retry uses the highest listed version not above the server's. For
				// serverVer 3.1 the match is at i = 1, where 3.2 > 3.1 >= 3.1, so currentVersion
				// becomes 3.1.
				for (int i = 0; i < Protocols.length; i++) {
					if (serverVer < Protocols[i]
							&& serverVer >= Protocols[i + 1]) {
						currentVersion = Protocols[i + 1];
						openConnectionPV3(host, port, info, database, url, d,
								password);
					}
				}
			} else {
				// Any other error ends the connect: no text means an authentication failure,
				// otherwise the exception carries the server's message.
				if (tmpMsg.length() == 0) {
					throw new KSQLException("kingbase.con.authfail");
				} else {
					throw new KSQLException("kingbase.con.backend", tmpMsg);
				}
			}
		}
	}

	private void openConnectionPV3(String host, int port,
			Properties info, String database, String url, Driver d,
			String password)

	throws SQLException {
		Hashtable parameters = new Hashtable();
		// Unpacks currentVersion; the shift pair and the mask leave the low byte, so 0x030001
		// gives major 3 and minor 1.
		KBProtocolVersionMinor = ((currentVersion << 16) >> 16) & 0xff;
		KBProtocolVersionMajor = (currentVersion >> 16) & 0xff;

		try {
			// SSL is negotiated only over TCP here. An 8-byte request, its length followed by a
			// fixed request code, is answered by one byte: S upgrades the stream through
			// Driver.makeSSL, and N, E or anything else ends the connect.
			if (useSSL && connectionType == TCP_IP) {
				if (Driver.isDebug) {
					Driver.debug("Asking server if it supports ssl");
				}
				KB_Stream.SendInteger(8, 4);
				KB_Stream.SendInteger(80877103, 4);
				KB_Stream.flush();

				int beresp = KB_Stream.ReceiveChar();
				if (Driver.isDebug) {
					Driver.debug("Server response was (S=Yes,N=No): "
							+ (char) beresp);
					Driver.logStream.flush();
				}

				switch (beresp) {
				case 'E':
					throw new KSQLException("kingbase.con.misc",
							KB_Stream.ReceiveString(encoding));
				case 'S':
					if (Driver.isDebug) {
						Driver.debug("server does support ssl");
						Driver.logStream.flush();
					}
					Driver.makeSSL((KB_Stream_Tcpip)KB_Stream);
					break;
				case 'N':
					throw new KSQLException("kingbase.con.sslnotsupported");
				default:
					throw new KSQLException("kingbase.con.sslfail");
				}
			}
		} catch (IOException ioe) {
			throw new KSQLException("kingbase.con.failed", ioe);
		}

		try {
			// This startup packet also carries the autoShutdown flag, which the version 2 path
			// does not send.
			new StartupPacket(KBProtocolVersionMajor, KBProtocolVersionMinor,
					username, database, autoShutdown).writeTo(KB_Stream);
			KB_Stream.flush();

			// Each R message carries its length and a request code, followed by 2 salt bytes for
			// crypt or 4 for MD5. The loop answers each request and ends only on AUTH_REQ_OK.
			int areq = -1; 
			while (true) {
				int t = KB_Stream.ReceiveChar();
				switch (t) {
				case 'R':
					int elen = KB_Stream.ReceiveIntegerR(4);
					areq = KB_Stream.ReceiveIntegerR(4);
					String salt = null;
					byte[] saltb = new byte[4];

					if (areq == AUTH_REQ_CRYPT) {
						saltb[0] = (byte) KB_Stream.ReceiveChar();
						saltb[1] = (byte) KB_Stream.ReceiveChar();
						salt = new String(saltb, 0, 2);
						if (Driver.isDebug) {
							Driver.debug("Crypt salt=" + salt);
							Driver.logStream.flush();
						}
					}

					if (areq == AUTH_REQ_MD5) {
						saltb[0] = (byte) KB_Stream.ReceiveChar();
						saltb[1] = (byte) KB_Stream.ReceiveChar();
						saltb[2] = (byte) KB_Stream.ReceiveChar();
						saltb[3] = (byte) KB_Stream.ReceiveChar();
						salt = new String(saltb, 0, 4);
						if (Driver.isDebug) {
							Driver.debug("MD5 salt=" + salt);
							Driver.logStream.flush();
						}
					}

					switch (areq) {
					case AUTH_REQ_OK:
						break;
					case AUTH_REQ_KRB4:
						if (Driver.isDebug) {
							Driver.debug("Kingbase: KRB4");
							Driver.logStream.flush();
						}
						throw new KSQLException("kingbase.con.kerb4");
					case AUTH_REQ_KRB5:
						if (Driver.isDebug) {
							Driver.debug("Kingbase: KRB5");
							Driver.logStream.flush();
						}
						throw new KSQLException("kingbase.con.kerb5");

					case AUTH_REQ_PASSWORD:
						if (Driver.isDebug) {
							Driver.debug("Kingbase: PASSWORD");
							Driver.logStream.flush();
						}
						// A password reply is tag p, then a length that counts itself, the bytes
						// and the zero terminator, so 5 plus the password length; an 8-character
						// password is sent with length 13.
						KB_Stream.SendChar('p');
						KB_Stream.SendInteger(5 + password.length(), 4);
						KB_Stream.Send(password.getBytes());
						KB_Stream.SendChar(0);
						KB_Stream.flush();
						break;
					case AUTH_REQ_SCM:
						if (Driver.isDebug) {
							Driver.debug("Kingbase: SCM");
							Driver.logStream.flush();
						}
						throw new KSQLException("kingbase.con.scm");
					case AUTH_REQ_WINDOWS:
						if (Driver.isDebug) {
							Driver.debug("Kingbase: MD5");
							Driver.logStream.flush();
						}
						// Windows authentication is delegated to WindowsAuth, which writes through
						// this connection.
						WindowsAuth.windowsSendAuth(this);
						break;
					case AUTH_REQ_CRYPT: {
						if (Driver.isDebug) {
							Driver.debug("Kingbase: CRYPT");
							Driver.logStream.flush();
						}
						// crypt uses the 2-byte salt read above; the reply has the same framing as
						// the plain password.
						String crypted = UnixCrypt.crypt(salt, password);
						KB_Stream.SendChar('p');
						KB_Stream.SendInteger(5 + crypted.length(), 4);
						KB_Stream.Send(crypted.getBytes());
						KB_Stream.SendChar(0);
						KB_Stream.flush();
						break;
					}

					case AUTH_REQ_MD5: {
						if (Driver.isDebug) {
							Driver.debug("Kingbase: MD5");
							Driver.logStream.flush();
						}
						// The MD5 reply is computed from the user name as sent, the password and
						// the 4 salt bytes.
						byte[] digest = MD5Digest.encode(username, password,
								saltb);
						KB_Stream.SendChar('p');
						KB_Stream.SendInteger(5 + digest.length, 4);
						KB_Stream.Send(digest);
						KB_Stream.SendChar(0);
						KB_Stream.flush();
						break;
					}
					default:
						throw new KSQLException("kingbase.con.auth",
								new Integer(areq));
					}
					break;

				// An error during authentication goes to parseErrorMessage, which may reopen the
				// stream and run a whole new handshake. This call then returns without reading the
				// rest of the startup messages itself.
				case 'E':
					parseErrorMessage(host, port, info, database, url, d,
							password);
					return;

				// Any other message type during authentication aborts the connect.
				default:
					throw new KSQLException("kingbase.con.authfail");
				}
				if (areq == AUTH_REQ_OK) {
					break;
				}
			}
		} catch (IOException e) {
			throw new KSQLException("kingbase.con.failed", e);
		}

		// Shadows the field: it holds the client_encoding the server reported, which is compared
		// below with the configured one.
		String clientEncoding = null;
		while (true) {
			int beresp = KB_Stream.ReceiveChar();
			switch (beresp) {
			case 'E':
				StringBuffer logStr = null;
				String sqlState = null;

				logStr = new StringBuffer();
				// The error text is gathered field by field as in parseErrorMessage. The stream is
				// closed and set to null before the throw, so isClosed reports true.
				int elen = KB_Stream.ReceiveIntegerR(4);
				elen = elen - 4;
				for (char c = (char) KB_Stream.ReceiveChar(); c != 0 && elen > 0; c = (char) KB_Stream
						.ReceiveChar()) {
					String v = KB_Stream.ReceiveString(encoding);
					if (v != null && v.length() > 0) {
						elen = elen - 1 - v.length();
					} else {
						elen = elen - 1;
					}
					if (c == 'M')
						logStr.append(v); // Message
					else if (c == 'C') {
						sqlState = v;
					}

				}

				try {
					KB_Stream.close();
					KB_Stream = null;
				} catch (Exception ex1) {
				}

				String tmp;
				tmp = logStr == null ? "" : logStr.toString();
				throw new KSQLException("kingbase.con.backend", tmp);

			case 'K': {
				// The key message must be exactly 12 bytes: the length field plus pid and key.
				int msgLen = KB_Stream.ReceiveIntegerR(4);
				if (msgLen != 12) {
					throw new KSQLException("kingbase.con.setup");
				}

				pid = KB_Stream.ReceiveIntegerR(4);
				ckey = KB_Stream.ReceiveIntegerR(4);
				break;
			}
			case 'N':
				// A notice's length counts its own 4 bytes, so the rest of the body is decoded and
				// chained as a warning.
				int l_elen = KB_Stream.ReceiveIntegerR(4);
				addWarning(encoding.decode(KB_Stream.Receive(l_elen - 4)));
				break;
			// Parameter messages carry a name and a value string, and only the names tested here
			// are kept. The numeric ones are parsed as integers, and a null value for any of them
			// ends the connect as incompatible.
			case 'S': {
				int l_len = KB_Stream.ReceiveIntegerR(4);
				String name = KB_Stream.ReceiveString(Encoding
						.defaultEncoding());
				String value = KB_Stream.ReceiveString(Encoding
						.defaultEncoding());
				if (name.equals("server_version")) {
					parameters.put("server_version", value);
				} else if (name.equals("client_encoding")) {
					clientEncoding = value;
				} else if (name.equals("server_encoding")) {
					serverEncoding = value;
				} else if (name.equals("size_bits")) {
					if (value != null) {
						size_bits = Integer.parseInt(value);
					} else {
						throw new KSQLException("kingbase.con.incompatible");
					}
				} else if (name.equals("oid_bits")) {
					if (value != null) {
						oid_bits = Integer.parseInt(value);
					} else {
						throw new KSQLException("kingbase.con.incompatible");
					}
				} else if (name.equals("xid_bits")) {
					if (value != null) {
						xid_bits = Integer.parseInt(value);
					} else {
						throw new KSQLException("kingbase.con.incompatible");
					}
				} else if (name.equals("varhdrsz")) {
					if (value != null) {
						varhdrsz = Integer.parseInt(value);
					} else {
						throw new KSQLException("kingbase.con.incompatible");
					}
				}

				break;
			}
			case 'Z':
				// The ready message must have length 5, the length field plus one transaction
				// status byte; the steps that follow finish setup on the live session.
				int elen2 = KB_Stream.ReceiveIntegerR(4);
				if (elen2 != 5)
					throw new KSQLException("kingbase.con.setup");
				char transactionStatus = (char) KB_Stream.ReceiveChar();
				Object serverVersion = parameters.get("server_version");
			
				// Without a server_version parameter, the version string comes from a query.
				if (serverVersion == null) {
					BaseResultSet res = execSQL(" select version(), case when sys_encoding_to_char(1) = 'SQL_ASCII' then 'UNKNOWN' else getdatabaseencoding() end;");
					if (!res.next()) {
						throw new KSQLException("kingbase.con.failed",
								"failed getting backend encoding");
					}
					serverVersion = res.getString(1);
					res.close();
				}
			
				// The version needs at least three dot-separated numeric parts. For example, 6.1.3
				// becomes 60103 through getDatabaseVersion, and anything newer is rejected.
				String dbversion = extractVersionNumber((String) serverVersion);
				this.dbVersionNumber = dbversion;

				StringTokenizer tokenizer = new StringTokenizer(dbversion, ".");
				String[] versionParts = new String[tokenizer.countTokens()];
				int i = 0;
				while (tokenizer.hasMoreTokens()) {
					versionParts[i] = tokenizer.nextToken();
					i++;
				}
				databaseMajorVersion = Integer.parseInt(versionParts[0]);
				databaseMinorVersion = Integer.parseInt(versionParts[1]);
				patch = Integer.parseInt(versionParts[2]);
				if (getDatabaseVersion() > 60103) {
					throw new KSQLException("kingbase.con.unsupportedversion",
							databaseMajorVersion + "." + databaseMinorVersion
									+ "." + patch);
				}
				// For server 4.1.0 and for any 5.0 patch level, entries 1 and 6 of the type info
				// list get a single quote as their literal prefix.
				if ((databaseMajorVersion == 4 && databaseMinorVersion == 1
						&& patch == 0)
						|| (databaseMajorVersion == 5 && databaseMinorVersion == 0)) {
					KBTypeInfo.getAllTypeInfo()[1].setLiteralPrefix("'");
					KBTypeInfo.getAllTypeInfo()[6].setLiteralPrefix("'");
				}

				// Date output is set to ISO on every connect.
				execSQL("set datestyle to 'ISO';");

				// Without a ClientEncoding property, the name is derived from the JVM's
				// file.encoding. It is sent with SET only when it differs from the server's, with
				// backslashes and single quotes doubled, so O'X becomes 'O''X'.
				if (this.clientEncoding == null) {
					String jvmEnc = System.getProperty("file.encoding");
					this.clientEncoding = Encoding.getDatabaseEncoding(jvmEnc);
					encoding = Encoding.getEncoding(null, jvmEnc);
				} else {
					encoding = Encoding.getEncoding(this.clientEncoding, null);
				}
				if (!this.clientEncoding.equals(clientEncoding)) {
					execSQL("set client_encoding = '"
							+ this.clientEncoding.replace("\\", "\\\\").replace("'", "''")
							+ "'");

				}
				
				// Falls back to a query when no server_encoding parameter arrived.
				if (serverEncoding == null) {
					BaseResultSet res = execSQL("show server_encoding");
					res.next();
					serverEncoding = res.getString(1);
					res.close();
				}

				// Newer versions were rejected above, so this query runs only for 6.1.3. A false
				// IS_SUPPORT turns the result-set cache off even if the property enabled it.
				if (getDatabaseVersion() >= 60103) {
					BaseResultSet res = execSQL("select IS_SUPPORT from sys_component where COMPONENT_NAME='CLIENT_QUERY_CACHE'");
					res.next();
					if (!res.getBoolean(1)) {
						isSaveResultSet = false;
					}
					res.close();
				}

				// Servers from 5.1.0 on report the savepoint setting as implicit_savepoint, older
				// ones as enable_savepoint. on and off set the flag and other values leave it; no
				// row, or any SQLException, turns it off.
				try {
					String validSQL = null;
					if (getDatabaseVersion() >= 50100) {
						validSQL = "show implicit_savepoint";
					} else {
						validSQL = "show enable_savepoint;";
					}
					
					BaseResultSet rs = execSQL(validSQL);
			
					if (!rs.next()) {
						this.setEnableSavepoint(false);
					} else {
						String value = rs.getString(1);
						if (value.equalsIgnoreCase("on")) {
							this.setEnableSavepoint(true);
						} else if (value.equalsIgnoreCase("off")) {
							this.setEnableSavepoint(false);
						}
					}
					rs.close();
				} catch (SQLException ex) {
					this.setEnableSavepoint(false);
				}

				// Registering the default object types and setting SYS_STATUS are the last steps,
				// reached only when no earlier step threw.
				initObjectTypes();
				SYS_STATUS = CONNECTION_OK;
				if (Driver.isDebug) {
					Driver.debug("Using Protocol Version "
							+ KBProtocolVersionMajor + "."
							+ KBProtocolVersionMinor);
					Driver.logStream.flush();
				}
				return;
			default:
				if (Driver.isDebug) {
					Driver.debug("invalid state=" + (char) beresp);
					Driver.logStream.flush();
				}
				throw new KSQLException("kingbase.con.setup");
			}
		}
	}

	private void checkCompatibility() throws KSQLException {
		if (jdbc_size_bits != size_bits) {
			throw new KSQLException("kingbase.con.incompatible");
		}
	}




	private void openConnectionPV2(String host, int port,
			Properties info, String database, String url, Driver d,
			String password)

	throws SQLException {
		// Unpacks currentVersion the same way as openConnectionPV3.
		KBProtocolVersionMinor = ((currentVersion << 16) >> 16) & 0xff;
		KBProtocolVersionMajor = (currentVersion >> 16) & 0xff;
		try {

			// Unlike the version 3 path, the SSL request is sent for shared memory too, but the
			// stream is upgraded only when it is a TCP stream.
			if (useSSL) {
				if (Driver.isDebug) {
					Driver.debug("Asking server if it supports ssl");
					Driver.logStream.flush();
				}
				KB_Stream.SendInteger(8, 4);
				KB_Stream.SendInteger(80877103, 4);
				KB_Stream.flush();

				int beresp = KB_Stream.ReceiveChar();
				if (Driver.isDebug) {
					Driver.debug("Server response was (S=Yes,N=No): "
							+ (char) beresp);
					Driver.logStream.flush();
				}

				switch (beresp) {
				case 'E':
					throw new KSQLException("kingbase.con.misc",
							KB_Stream.ReceiveString(encoding));
				case 'S':
					if (Driver.isDebug) {
						Driver.debug("server does support ssl");
						Driver.logStream.flush();
					}
					if (connectionType == TCP_IP && KB_Stream instanceof KB_Stream_Tcpip) {
						Driver.makeSSL((KB_Stream_Tcpip) KB_Stream);
					}
					break;
				case 'N':
					throw new KSQLException("kingbase.con.sslnotsupported");
				default:
					throw new KSQLException("kingbase.con.sslfail");
				}
			}
		} catch (IOException ioe) {
			throw new KSQLException("kingbase.con.failed", ioe);
		}

		try {
			// The version 2 startup packet has no autoShutdown flag.
			new StartupPacket(KBProtocolVersionMajor, KBProtocolVersionMinor,
					username, database).writeTo(KB_Stream);
			KB_Stream.flush();

			int areq = -1;
			while (true) {
				int t = KB_Stream.ReceiveChar();
				String salt;
				switch (t) {
				case 'R':
					// Version 2 R messages have no length field; the request code follows the tag
					// directly.
					areq = KB_Stream.ReceiveIntegerR(4);
					salt = null;
					byte[] saltb = new byte[4];

					if (areq == AUTH_REQ_CRYPT) {
						saltb[0] = (byte) KB_Stream.ReceiveChar();
						saltb[1] = (byte) KB_Stream.ReceiveChar();
						salt = new String(saltb, 0, 2);
						if (Driver.isDebug) {
							Driver.debug("Crypt salt=" + salt);
							Driver.logStream.flush();
						}
					}

					if (areq == AUTH_REQ_MD5) {
						saltb[0] = (byte) KB_Stream.ReceiveChar();
						saltb[1] = (byte) KB_Stream.ReceiveChar();
						saltb[2] = (byte) KB_Stream.ReceiveChar();
						saltb[3] = (byte) KB_Stream.ReceiveChar();
						salt = new String(saltb, 0, 4);
						if (Driver.isDebug) {
							Driver.debug("MD5 salt=" + salt);
							Driver.logStream.flush();
						}
					}

					switch (areq) {
					case AUTH_REQ_OK:
						break;
					case AUTH_REQ_KRB4:
						if (Driver.isDebug) {
							Driver.debug("Kingbase: KRB4");
							Driver.logStream.flush();
						}
						throw new KSQLException("kingbase.con.kerb4");
					case AUTH_REQ_KRB5:
						if (Driver.isDebug) {
							Driver.debug("Kingbase: KRB5");
						}
						throw new KSQLException("kingbase.con.kerb5");

					case AUTH_REQ_PASSWORD:
						if (Driver.isDebug) {
							Driver.debug("Kingbase: PASSWORD");
						}
						// Version 2 replies have no p tag: a 4-byte length that counts itself and
						// the terminator, the bytes, then one zero byte.
						KB_Stream.SendInteger(5 + password.length(), 4);
						KB_Stream.Send(password.getBytes());
						KB_Stream.SendInteger(0, 1);
						KB_Stream.flush();
						break;
					case AUTH_REQ_CRYPT: {
						if (Driver.isDebug) {
							Driver.debug("Kingbase: CRYPT");
						}
						String crypted = UnixCrypt.crypt(salt, password);
						KB_Stream.SendInteger(5 + crypted.length(), 4);
						KB_Stream.Send(crypted.getBytes());
						KB_Stream.SendInteger(0, 1);
						KB_Stream.flush();
						break;
					}
					case AUTH_REQ_MD5: {
						if (Driver.isDebug) {
							Driver.debug("Kingbase: MD5");
						}
						byte[] digest = MD5Digest.encode(username, password,
								saltb);
						KB_Stream.SendInteger(5 + digest.length, 4);
						KB_Stream.Send(digest);
						KB_Stream.SendInteger(0, 1);
						KB_Stream.flush();
						break;
					}
					default:
						throw new KSQLException("kingbase.con.auth",
								new Integer(areq));
					}
					break;

				case 'E':
					// A version 2 error during authentication is a single string, not tagged
					// fields.
					String msg = KB_Stream.ReceiveString(encoding);
					throw new KSQLException("kingbase.con.misc", msg);

				default:
					throw new KSQLException("kingbase.con.authfail");
				}
				if (areq == AUTH_REQ_OK) {
					break;
				}
			}
		} catch (IOException e) {
			throw new KSQLException("kingbase.con.failed", e);
		}

		int beresp;
		// Notices are skipped until the backend key message, which has no length field in version
		// 2; any other message ends the connect.
		do {
			beresp = KB_Stream.ReceiveChar();
			switch (beresp) {
			case 'E':
				StringBuffer logStr = null;
				String sqlState = null;

				logStr = new StringBuffer();
				int elen = KB_Stream.ReceiveIntegerR(4);
				elen = elen - 4;
				for (char c = (char) KB_Stream.ReceiveChar(); c != 0 && elen > 0; c = (char) KB_Stream
						.ReceiveChar()) {
					String v = KB_Stream.ReceiveString(encoding);
					if (v != null && v.length() > 0) {
						elen = elen - 1 - v.length();
					} else {
						elen = elen - 1;
					}
					if (c == 'M')
						logStr.append(v); // Message
					else if (c == 'C') {
						sqlState = v;
					}

				}

				try {
					KB_Stream.close();
					KB_Stream = null;
				} catch (Exception ex1) {
				}

				String tmp;
				tmp = logStr == null ? "" : logStr.toString();
				throw new KSQLException("kingbase.con.backend", tmp);

			case 'K': {
				pid = KB_Stream.ReceiveIntegerR(4);
				ckey = KB_Stream.ReceiveIntegerR(4);
				break;
			}
			case 'N':
				String l_msg = KB_Stream.ReceiveString(encoding);
				addWarning(l_msg);
				break;

			default:
				throw new KSQLException("kingbase.con.setup");

			}
		} while (beresp == 'N');

		// Notices are then skipped until the ready message.
		do {
			beresp = KB_Stream.ReceiveChar();
			switch (beresp) {
			case 'E':
				StringBuffer logStr = null;
				String sqlState = null;

				logStr = new StringBuffer();
				int elen = KB_Stream.ReceiveIntegerR(4);
				elen = elen - 4;
				for (char c = (char) KB_Stream.ReceiveChar(); c != 0 && elen > 0; c = (char) KB_Stream
						.ReceiveChar()) {
					String v = KB_Stream.ReceiveString(encoding);
					if (v != null && v.length() > 0) {
						elen = elen - 1 - v.length();
					} else {
						elen = elen - 1;
					}
					if (c == 'M')
						logStr.append(v); 
					else if (c == 'C') {
						sqlState = v;
					}

				}

				try {
					KB_Stream.close();
					KB_Stream = null;
				} catch (Exception ex1) {
				}

				String tmp;
				tmp = logStr == null ? "" : logStr.toString();
				throw new KSQLException("kingbase.con.backend", tmp);

			case 'N':
				String l_msg = KB_Stream.ReceiveString(encoding);
				addWarning(l_msg);
				break;

			case 'Z':
				break;
			default:
				throw new KSQLException("kingbase.con.setup");
			}
		} while (beresp == 'N');

		// Runs the date style and the version and encoding query in one batch; when the query's
		// encoding test yields SQL_ASCII, the name GBK is substituted.
		String cmd = "set datestyle to 'ISO';"
				+ " select version(), case when sys_encoding_to_char(1) = 'SQL_ASCII' then 'GBK' else getdatabaseencoding() end;";
		BaseResultSet res = execSQL(cmd);
		if (!res.next()) {
			throw new KSQLException("kingbase.con.failed",
					"failed getting backend encoding");
		}
		dbVersionNumber = extractVersionNumber(res.getString(1));
		// Major and minor are single characters at positions 0 and 2, so 3.2 gives 3 and 2; patch
		// is not set on this path.
		databaseMajorVersion = Integer.parseInt(dbVersionNumber.substring(0, 1));
		databaseMinorVersion = Integer.parseInt(dbVersionNumber.substring(2, 3));
		// The encoding comes from the server's name combined with the charSet property.
		encoding = Encoding.getEncoding(res.getString(2),
				info.getProperty("charSet"));

		// check autocommit
		res = execSQL(" show autocommit");
		if (!res.next()) {
			throw new KSQLException("kingbase.con.failed2");
		}
		// The driver starts with autoCommit true, so a server with autocommit off is switched on
		// and its open work committed.
		if (res.getString(1).equals("off")) {
			execSQL("set autocommit = on; commit;");
		}
		// register object classes
		initObjectTypes();
		SYS_STATUS = CONNECTION_OK;
		if (Driver.isDebug) {
			Driver.debug("Using Protocol Version " + KBProtocolVersionMajor
					+ "." + KBProtocolVersionMinor);
		}

	}

	public Driver getDriver() {
		return this_driver;
	}

	/**
	 * Every warning gets SQLSTATE 01000 and a server prefix; later ones are chained behind the
	 * first through setNextWarning.
	 */
	public void addWarning(String msg) {
		if (firstWarning != null) {
			firstWarning.setNextWarning(new SQLWarning("[KingbaseES Server]"
					+ msg, "01000"));
		} else {
			firstWarning = new SQLWarning("[KingbaseES Server]" + msg, "01000");
		}
	}

	/**
	 * Runs one SQL string with no parameters on a fresh statement. The string may hold several
	 * semicolon-separated commands, which the setup and commit code relies on.
	 */
	public BaseResultSet execSQL(String sql) throws SQLException {
		Object[] params = new Object[] {};
		BaseStatement statement = createBaseStatement();
		return QueryExecutor.execute(new String[] { sql },
				params, new boolean[] {}, statement);
	}

	public void setCursorName(String cursor) throws SQLException {
		this.cursor = cursor;
	}

	public String getCursorName() throws SQLException {
		return cursor;
	}

	public String getURL() throws SQLException {
		return this_url;
	}

	public String getUserName() throws SQLException {
		return SYS_USER;
	}

	// get Encoding
	public Encoding getEncoding() throws SQLException {
		return encoding;
	}

	/**
	 * Created on first use and reused afterwards; it is bound to the stream that is current at
	 * that moment.
	 */
	public Fastpath getFastpathAPI() throws SQLException {
		if (fastpath == null)
			fastpath = new com.mirozo.fastpath.Fastpath(this, KB_Stream);
		return fastpath;
	}

	/**
	 * Created on first use and reused afterwards.
	 */
	public LargeObjectManager getLargeObjectAPI() throws SQLException {
		if (this.largeobject == null)
			largeobject = new com.mirozo.largeobject.LargeObjectManager(this);
		return largeobject;
	}

	/**
	 * This method is used internally to return an object based around
	 * com.mirozo.util.KBobject
	 * 
	 * @param type
	 *            type name
	 * @param value
	 *            string representation of value
	 * @return SYSobject subclass.
	 * @see com.mirozo.util.KBobject
	 */
	public Object getObject(String type, String value) throws SQLException {
		// A type that has an entry in the user type map throws notImplemented before any lookup.
		if (typemap != null && typemap.get(type) != null) {
			throw Driver.notImplemented();
		}

		Object obj = null;

		// Handle the well known types First
		try {
			// Looks up the registered class name ignoring case, and returns null when there is
			// none. Otherwise a new instance is made by reflection on each call. A class that
			// cannot be loaded or is not a KBobject fails with the creobj error, while a
			// SQLException from setValue passes through.
			Object className = objectTypes.get(type);

			if (className == null)
				return null;

			if (!(className instanceof String))
				return null;

			obj = (KBobject) Class.forName((String) className).newInstance();
			((KBobject) obj).setType(type);
			((KBobject) obj).setValue(value);

		} catch (SQLException sx) {
			sx.fillInStackTrace();
			throw sx;
		} catch (Exception ex) {
			throw new KSQLException("kingbase.con.creobj", type, ex);
		}

		return obj;
	}

	/**
	 * Registers or replaces the class for a type name; lookup ignores case, so box and BOX are the
	 * same key.
	 */
	public void addDataType(String type, String name) {
		objectTypes.put(type, name);
	}

	private void initObjectTypes() {
		for (int i = 0; i < defaultObjectTypes.length; i++) {
			objectTypes.put(defaultObjectTypes[i][0], defaultObjectTypes[i][1]);
		}
	}

	/**
	 * Ends an open transaction, with commit under autoCommit and rollback otherwise. It then drops
	 * the object type registry and sends the terminate message in the form the server version
	 * expects, after which isClosed reports true.
	 */
	public void close() throws SQLException {

		if (this.getIsBegin()) {
			if (getAutoCommit())
				execSQL("commit;");
			else
				execSQL("rollback;");
		}
		if (this.objectTypes != null) {
			this.objectTypes.clear();
			this.objectTypes = null;
		}
	
		// databaseMajorVersion is still 0 when startup failed before the ready message, so closing
		// from openConnection's error path takes the version 2 form.
		if (getDatabaseMajorVersion() >= 4) {
			closePV3();
		} else {
			closePV2();
		}

		// The log stream is shared by every connection; the next LogFile connection closes it.
		if (Driver.isDebug) {
			Driver.logStream.flush();
		}
	}

	/**
	 * Version 3 terminate: tag X and a length of 4. I/O errors are ignored, and the stream is set
	 * to null in finally.
	 */
	private void closePV3() throws SQLException {
		if (KB_Stream != null) {
			try {
				KB_Stream.SendChar('X');
				KB_Stream.SendInteger(4, 4);
				KB_Stream.flush();
				KB_Stream.close();
			} catch (IOException e) {
			} finally {
				KB_Stream = null;
			}
		}
	}

	/**
	 * The version 2 terminate is the X tag alone.
	 */
	private void closePV2() throws SQLException {
		if (KB_Stream != null) {
			try {
				KB_Stream.SendChar('X');
				KB_Stream.flush();
				KB_Stream.close();
			} catch (IOException e) {
			} finally {
				KB_Stream = null;
			}
		}
	}

	public String nativeSQL(String sql) throws SQLException {
		// Not implemented, just return the original SQL
		return sql;
	}

	public SQLWarning getWarnings() throws SQLException {
		return firstWarning;
	}

	public void clearWarnings() throws SQLException {
		firstWarning = null;
	}

	/**
	 * Only records the flag; nothing is sent to the server.
	 */
	public void setReadOnly(boolean readOnly) throws SQLException {
		this.readOnly = readOnly;
	}

	public boolean isReadOnly() throws SQLException {
		return readOnly;
	}

	/**
	 * From major version 4 on, the driver keeps autocommit itself; for older servers it switches
	 * autocommit on the server.
	 */
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		if (getDatabaseMajorVersion() >= 4) {
			setAutoCommitV4(autoCommit);
		} else {
			setAutoCommitV3(autoCommit);
		}
	}

	/**
	 * Does nothing if the mode is unchanged, and commits an open transaction first. No command is
	 * sent for the mode itself; commit and rollback consult the flag later.
	 */
	public void setAutoCommitV4(boolean autoCommit) throws SQLException {
		if (this.autoCommit == autoCommit) {
			return;
		}
		if (getIsBegin()) {
			execSQL("commit;");
		}
		this.autoCommit = autoCommit;
	}

	/**
	 * Closes each tracked statement's current result, then switches server-side autocommit;
	 * turning it off also reapplies the stored isolation level.
	 */
	public void setAutoCommitV3(boolean autoCommit) throws SQLException {
		if (this.autoCommit == autoCommit)
			return;

		for (int i = 0; i < stmts.size(); i++) {
			if (((AbstractJdbc2Statement) stmts.elementAt(i)).result != null)
				((AbstractJdbc2Statement) stmts.elementAt(i)).result.close();
		}

		if (autoCommit) {
			execSQL("select 1; commit; set autocommit = on;");
		} else {
			execSQL("set autocommit = off; " + getIsolationLevelSQL());
		}

		this.autoCommit = autoCommit;
	}

	public boolean getAutoCommit() throws SQLException {
		return autoCommit;
	}

	public void commit() throws SQLException {
		if (getDatabaseMajorVersion() >= 4) {
			commitSV4();
		} else {
			commitSV3();
		}
	}

	/**
	 * Closes the open results, commits, and reapplies the isolation level for the next
	 * transaction.
	 */
	private void commitSV3() throws SQLException {
		for (int i = 0; i < stmts.size(); i++) {
			if (((AbstractJdbc2Statement) stmts.elementAt(i)).result != null)
				((AbstractJdbc2Statement) stmts.elementAt(i)).result.close();
		}

		execSQL("commit; " + getIsolationLevelSQL());
	}

	/**
	 * A no-op under autoCommit. Otherwise the commit is followed at once by a new transaction with
	 * the stored isolation level.
	 */
	private void commitSV4() throws SQLException {
		if (autoCommit) {
			return;
		}
		execSQL( "commit;begin;" + getIsolationLevelSQL() );
	}

	/**
	 * Sends rollback only when autoCommit is off and a transaction is marked as begun.
	 */
	public void rollback() throws SQLException {
		if (autoCommit) {
			return;
		}

		if (getIsBegin()){
			execSQL("rollback;");
		}
	}

	/**
	 * Maps the server's text by substring. READ UNCOMMITTED does not contain READ COMMITTED, so
	 * the checks cannot collide; no row, or unrecognised text, gives READ_COMMITTED.
	 */
	public int getTransactionIsolation() throws SQLException {
		String sql = "show transaction isolation level";
		String o = null;

		BaseResultSet rs = execSQL(sql);
		if (rs.next()) {
			o = rs.getString(1);
		}
		rs.close();

		if (o != null) {
			String so = o.toUpperCase();
			if (so.indexOf("READ COMMITTED") != -1) {
				return Connection.TRANSACTION_READ_COMMITTED;
			}
			if (so.indexOf("READ UNCOMMITTED") != -1) {
				return Connection.TRANSACTION_READ_UNCOMMITTED;
			}
			if (so.indexOf("REPEATABLE READ") != -1) {
				return Connection.TRANSACTION_REPEATABLE_READ;
			}
			if (so.indexOf("SERIALIZABLE") != -1) {
				return Connection.TRANSACTION_SERIALIZABLE;
			}
		}

		return Connection.TRANSACTION_READ_COMMITTED;
	}

	/**
	 * Sets the session default. READ UNCOMMITTED and REPEATABLE READ need version 40103 or later,
	 * that is 4.1.3, and an unknown level throws before any SQL is sent.
	 */
	public void setTransactionIsolation(int level) throws SQLException {
		String sql = "SET SESSION CHARACTERISTICS AS TRANSACTION ISOLATION LEVEL ";

		switch (level) {
		case Connection.TRANSACTION_SERIALIZABLE:
			sql += "SERIALIZABLE";
			break;
		case Connection.TRANSACTION_READ_UNCOMMITTED:
			if (getDatabaseVersion() < 40103) {
				throw new KSQLException("kingbase.con.isolevel");
			}
			sql += "READ UNCOMMITTED";
			break;
		case Connection.TRANSACTION_READ_COMMITTED:
			sql += "READ COMMITTED";
			break;
		case Connection.TRANSACTION_REPEATABLE_READ:
			if (getDatabaseVersion() < 40103) {
				throw new KSQLException("kingbase.con.isolevel");
			}
			sql += "REPEATABLE READ";
			break;
		default:
			throw new KSQLException("kingbase.con.isolevel");
		}

		execSQL(sql);
		this.isolationLevel = level; // only a level the server took, which getIsolationLevelSQL knows
	}

	/**
	 * Renders the stored level, so SERIALIZABLE becomes SET TRANSACTION ISOLATION LEVEL
	 * SERIALIZABLE; commit and setAutoCommitV3 append it to their batches.
	 */
	protected String getIsolationLevelSQL() throws SQLException {
		StringBuffer sb = new StringBuffer("SET TRANSACTION ISOLATION LEVEL");
		switch (isolationLevel) {
		case Connection.TRANSACTION_READ_COMMITTED:
			sb.append(" READ COMMITTED");
			break;
		case Connection.TRANSACTION_SERIALIZABLE:
			sb.append(" SERIALIZABLE");
			break;
		case Connection.TRANSACTION_READ_UNCOMMITTED:
			sb.append(" READ UNCOMMITTED");
			break;
		case Connection.TRANSACTION_REPEATABLE_READ:
			sb.append(" REPEATABLE READ");
			break;
		default:
			throw new KSQLException("kingbase.con.isolevel", new Integer(
					isolationLevel));
		}
		return sb.toString();
	}

	/**
	 * Catalog changes are ignored; getCatalog returns the database string as given, quotes
	 * included.
	 */
	public void setCatalog(String catalog) throws SQLException {
	}

	public String getCatalog() throws SQLException {
		return SYS_DATABASE;
	}

	/**
	 * Garbage collection closes the connection through the same close path.
	 */
	public void finalize() throws Throwable {
		close();
		super.finalize();
	}

	/**
	 * Returns the first whitespace-separated token, or the second one when the first is the
	 * product name tested below, so a string of the form name 6.1.3 on ... yields 6.1.3. A blank
	 * string makes nextToken throw NoSuchElementException.
	 */
	private static String extractVersionNumber(String fullVersion) {
		StringTokenizer resultVersion = new StringTokenizer(fullVersion);

		String kingbasever = resultVersion.nextToken(); 
		if (!kingbasever.equalsIgnoreCase("kingbase")) {
			return kingbasever; 
		} else {
			return resultVersion.nextToken();
		}

	}

	private static int integerPart(String dec) {
		int start;
		for (start = 0; start < dec.length()
				&& !Character.isDigit(dec.charAt(start)); ++start)
			;
		int end;
		for (end = start; end < dec.length()
				&& Character.isDigit(dec.charAt(end)); ++end)
			;
		if (start == end)
			return 0;
		return Integer.parseInt(dec.substring(start, end));
	}

	/**
	 * Checks the static caches first, and a known name with no code is mapped by name. On a full
	 * miss, an oid for which compareTo(0) is true is named opaque; any other is looked up in the
	 * catalog, which must return exactly one row and one column, and unknown is mapped to TEXT.
	 * Both caches are then filled, so later calls from any connection skip the query.
	 */
	public int getSQLType(Oid oid) throws SQLException {
		Integer type = (Integer) sqlTypeCache.get(oid);
		String name = (String) sysTypeCache.get(oid);

		if (type == null && name != null) {
			type = new Integer(getSQLType(name));
			sqlTypeCache.put(oid, type);
			sysTypeCache.put(oid, name);
		}

		if (type == null) {
			if (oid.compareTo(0)) {
				name = "opaque";
			} else {
				BaseResultSet rs = execSQL("SELECT typname FROM sys_catalog.sys_type WHERE oid = "
						+ oid);
				if (rs.getColumnCount() != 1 || rs.getTupleCount() != 1) {
					throw new KSQLException("kingbase.unexpected");
				}
				rs.next();
				name = rs.getString(1);
				if (name.equalsIgnoreCase("unknown")) {
					name = "TEXT";
				}
				rs.close();
			}
			type = new Integer(getSQLType(name));
			sqlTypeCache.put(oid, type);
			sysTypeCache.put(oid, name);
		}
		return type.intValue();
	}

	/**
	 * @param typeName
	 *            a KingbaseES type name
	 * @return the KingbaseES oid
	 */
	public Oid getPGType(String typeName) throws SQLException {
		// Maps a type name to its oid through the static cache, and on a miss queries the catalog
		// with single quotes doubled; exactly one matching row is required. The cache key is the
		// name exactly as passed, and a null name returns null.
		Oid oid = null;
		if (typeName != null) {
			oid = (Oid) typeOidCache.get(typeName);
			if (oid == null) {
				BaseResultSet rs = execSQL("SELECT oid FROM sys_catalog.sys_type WHERE typname='"
						+ typeName.replace("'", "''") + "'");
				if (rs.getColumnCount() != 1 || rs.getTupleCount() != 1) {
					throw new KSQLException("kingbase.unexpected");
				}
				rs.next();
				oid = rs.getOid(1);
				typeOidCache.put(typeName, oid);
				rs.close();
			}
		}
		return oid;
	}

	/**
	 * Returns the KingbaseES type name for an Oid
	 * 
	 * @param oid
	 *            the type oid
	 * @return the KingbaseES type name
	 */
	public String getPGType(Oid oid) throws SQLException {
		// On a miss, fills the name cache through getSQLType, then cuts a trailing IDENTITY
		// marker, so INT4 IDENTITY becomes INT4; a marker at position 0 is kept.
		String name = (String) sysTypeCache.get(oid);
		if (name == null) {
			getSQLType(oid);
			name = (String) sysTypeCache.get(oid);
		}

		int pos = name.indexOf(" IDENTITY");
		if (pos > 0) {
			name = name.substring(0, pos);
		}

		return name;
	}

	/**
	 * Installs a standard-output writer only when DriverManager has none.
	 */
	protected void enableDriverManagerLogging() {
		if (DriverManager.getLogWriter() == null) {
			DriverManager.setLogWriter(new PrintWriter(System.out));
		}
	}

	/**
	 * This returns the java.sql.Types type for a SYStype
	 * 
	 * 
	 * @param type
	 *            a KingbaseES type name, eg OID
	 * @return the java.sql.Types (eg java.sql.Types.BIGINT)
	 */
	public int getSQLType(String type) {

		// oid and xid map by the width the server reported: 4 bytes gives INTEGER and 8 gives
		// BIGINT. Other widths fall through to the table, where OID maps to INTEGER and xid is
		// absent. Names are matched ignoring case, and a name not in the table gives Types.OTHER.
		int sqlType = Types.OTHER;

		if (type.equalsIgnoreCase("oid")) {
			if (getOidBytes() == 4)
				return Types.INTEGER;
			else if (getOidBytes() == 8)
				return Types.BIGINT;
		}
		if (type.equalsIgnoreCase("xid")) {
			if (getXidBytes() == 4)
				return Types.INTEGER;
			else if (getXidBytes() == 8)
				return Types.BIGINT;
		}

		for (int i = 0; i < jdbc2Types.length; i++) {
			if (type.equalsIgnoreCase(jdbc2Types[i])) {
				sqlType = jdbc2Typei[i];
				break;
			}
		}
		return sqlType;
	}

	/**
	 * This sends a cancel message to the connected backend.
	 * 
	 * @throws KSQLException
	 *             on any failure
	 * @see com.mirozo.core.BaseConnection#cancelQuery
	 */
	public void cancelQuery() throws SQLException {
		// Opens a second stream of the same kind and sends a 16-byte request: its length, a fixed
		// request code, then pid and ckey. The main stream is left untouched, and the second one
		// is closed in finally.
		KB_Stream stream = null;
		try {

			if (connectionType == TCP_IP) {
				stream = new KB_Stream_Tcpip(SYS_HOST, SYS_PORT);
			} else if (connectionType == SHARED_MEMORY) {
				stream = new KB_Stream_Shm(shmOption);
			}

		} catch (ConnectException cex) {
			throw new KSQLException("kingbase.con.refused");
		} catch (IOException ioe) {
			throw new KSQLException("kingbase.con.failed", ioe);
		}
		try {
			stream.SendInteger(16, 4);
			stream.SendInteger(80877102, 4);
			stream.SendInteger(pid, 4);
			stream.SendInteger(ckey, 4);
			stream.flush();
		} catch (IOException ioe) {
			throw new KSQLException("kingbase.con.failed", ioe);
		} finally {
			try {
				if (stream != null)
					stream.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Notifications accumulate until getNotifications drains them.
	 */
	public void addNotification(KBNotification notification) {
		if (m_notifications == null) {
			m_notifications = new Vector();
		}
		m_notifications.addElement(notification);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mirozo.core.BaseConnection#getNotifications()
	 */
	public KBNotification[] getNotifications() {
		// Returns everything collected since the last call and clears the list; null means none
		// arrived.
		KBNotification[] array = null;
		if (m_notifications != null) {
			array = new KBNotification[m_notifications.size()];
			m_notifications.copyInto(array);
		}
		m_notifications = null;
		return array;
	}

	/**
	 * Returns the smallest id from 0 to 999 not yet in allocIds, so with 0, 1 and 3 taken it
	 * returns 2; each check scans the vector.
	 */
	protected int allocId() throws SQLException {
		for (int i = 0; i < maxStmts; i++) {
			Integer val = new Integer(i);
			if (allocIds.contains(val)) {
				continue;
			}
			allocIds.add(val);
			return i;
		}
		throw new KSQLException("kingbase.con.toomanystmts");
	}

	/**
	 * Throws the autoCommit error while autoCommit is on.
	 */
	protected void checkAutoCommit() throws SQLException {
		if (autoCommit)
			throw new KSQLException("kingbase.con.autoCommit");
	}

	/**
	 * Drops each tracked statement's result reference, then closes the statement.
	 */
	protected void releaseResource() throws SQLException {
		for (int i = 0; i < stmts.size(); i++) {
			AbstractJdbc2Statement stmt = ((AbstractJdbc2Statement) stmts
					.elementAt(i));
			stmt.result = null;
			stmt.close();
		}
	}

	public void setEscape(boolean escape) {
		escapeProcessing = escape;
	}

	public boolean getEscape() {
		return escapeProcessing;
	}

	public boolean getIsUseServerPrepare() {
		return useServerPrepare;
	}

	/**
	 * Each change from begun to not begun counts one ended transaction; false after false counts
	 * nothing.
	 */
	public void setIsBegin(boolean isBegin) {
		if (isTransactionBegin && !isBegin)
			transactionEnds++;
		this.isTransactionBegin = isBegin;
	}

	/** Counts the transactions ended; a declared cursor ends with its transaction. */
	private int transactionEnds = 0;

	/**
	 * A caller can compare two readings to tell whether a transaction ended in between.
	 */
	public int getTransactionEnds() {
		return transactionEnds;
	}

	public boolean getIsBegin() {
		return isTransactionBegin;
	}

	public boolean getIsClientCursor() {
		return isClientCursor;
	}

	public void setClientCursor(boolean isClientCursor) {
		this.isClientCursor = isClientCursor;
	}

	public void removeStatement(BaseStatement stmt) {
		if (stmts != null)
			stmts.remove(stmt);
	}

	/**
	 * A statement absent from stmts, whether removed or never added, counts as closed.
	 */
	public boolean isStatementClosed(BaseStatement stmt) {
		if (!stmts.contains(stmt))
			return true;
		return false;
	}

	public boolean isClosed() throws SQLException {
		if (KB_Stream == null)
			return true;
		return false;

	}

	public int getDatabaseMajorVersion() {
		return databaseMajorVersion;
	}

	public int getDatabaseMinorVersion() {
		return databaseMinorVersion;
	}

	/**
	 * Packs the server version as major times 10000 plus minor times 100 plus patch, so 4.1.3
	 * gives 40103.
	 */
	public int getDatabaseVersion() {
		return (databaseMajorVersion * 100 + databaseMinorVersion) * 100 + patch;
	}

	public void setCaseSensitive(boolean b) {
		caseSensitive = b;
	}

	public boolean getCaseSensitive() {
		return caseSensitive;
	}

	public void setEnableSavepoint(boolean b){
		enableSavepoint = b;
	}

	public boolean getEnableSavepoint(){
		return enableSavepoint;
	}

	public boolean getIsSaveResultSet() {
		return isSaveResultSet;
	}

	protected int m_preparedCount = 0;

	/**
	 * Returns the counter and then advances it. Once it reaches Integer.MAX_VALUE it restarts at
	 * 0, so MAX_VALUE itself is never returned.
	 */
	public int getPreparedCounter() {
		if (m_preparedCount == Integer.MAX_VALUE) {
			m_preparedCount = 0;
		}
		return m_preparedCount++;
	}

	protected int m_cursorCount = 0;

	/**
	 * Works like getPreparedCounter, with its own counter.
	 */
	public int getCursorCounter() {
		if (m_cursorCount == Integer.MAX_VALUE) {
			m_cursorCount = 0;
		}
		return m_cursorCount++;
	}

	/**
	 * Reverse of the type table, where the first match wins: Types.INTEGER gives INT4 and
	 * Types.LONGVARBINARY gives BLOB. An unknown code gives the empty string.
	 */
	protected String getPGTypeFromSQLType(int sqlType) {
		String s = "";
		for (int i = 0; i < jdbc2Typei.length; i++) {
			if (sqlType == jdbc2Typei[i]) {
				s = jdbc2Types[i];
				break;
			}
		}
		return s;
	}

	public boolean getExecutePreparedStatement() {
		return ExecutePreparedStatement;
	}

	public boolean isExtendedProtocol(){
		return extendedProtocol;
	}

	public int getSavePreparedNum() {
		return savePreparedNum;
	}

	public void setSavePreparedNum(int num) {
		this.savePreparedNum = num;
	}

	public int getFetchSize() {
		return fetchSize;
	}

	/**
	 * Converts the server's bit widths to bytes; the default 32 gives 4.
	 */
	public int getOidBytes() {
		return oid_bits/8;
	}

	public int getXidBytes() {
		return xid_bits/8;
	}

	public int getVarhdrsz() {
		return varhdrsz;
	}

	/**
	 * @param s
	 *            the original string
	 * @param quoteChar
	 *            quote char ( ' or ")
	 * @param className
	 *            identifier class name
	 * @return String string after deEscape
	 * @throws SQLException
	 *             if any character is undecent
	 */
	protected String deEscapeString(String s, char quoteChar, String className)
	throws SQLException {
		// A value at least two characters long and wrapped in the quote character loses the
		// wrapping, and each doubled inner quote collapses to one, so "a""b" becomes a"b; a lone
		// inner quote is rejected. An unwrapped value may not contain the quote character at all.
		// Only className username or databasename throws; any other className copies the quote
		// through. s must be non-null.
		int len = s.length();
		char target[] = new char[len];
		char source[] = s.toCharArray();
		int j = 0;

		// quoted: first and last chars are the quote char
		if (len > 1 && source[0] == quoteChar && source[len - 1] == quoteChar) {
			for (int i = 1; i < len - 1; i++) {
				if (source[i] == quoteChar) {
					if (source[i + 1] == quoteChar) {
						i++;
					} else {
						if (className.equals("username")) {
							throw new KSQLException("kingbase.con.invaliduser");
						} else if (className.equals("databasename")) {
							throw new KSQLException(
									"kingbase.con.invaliddatabase");
						}
					}
				}
				target[j++] = source[i];
			}
		} else {
			for (int i = 0; i < len; i++) {
				if (source[i] == quoteChar) {
					if (className.equals("username")) {
						throw new KSQLException("kingbase.con.invaliduser");
					} else if (className.equals("databasename")) {
						throw new KSQLException("kingbase.con.invaliddatabase");
					}
				}
				target[j++] = source[i];
			}
		}
		// target was sized for the whole input, and j counts the characters actually written, so
		// the result is cut to j.
		String valueList = String.valueOf(target);
		return valueList.substring(0, j);
	}


	
	/**
	 * A flag that callers set and read; no other code in this class changes it.
	 */
	private boolean hasSavepoint = false;
	public void setHasSavepoint(boolean hasSavepoint) {
		this.hasSavepoint = hasSavepoint;
	}
	public boolean hasSavepoint() {		
		return this.hasSavepoint;		
	}

	public int getRollbackLevel() {
		return rollbackLevel;
	}

	public String getServerEncoding() {
		return serverEncoding;
	}

	public int getLoBuffer() {
		return loBuffer;
	}

	public boolean isGeneratedKeyOptimize() {
		return generatedKeyOptimize;
	}

	public void setGeneratedKeyOptimize(boolean generatedKeyOptimize) {
		this.generatedKeyOptimize = generatedKeyOptimize;
	}

	public Set getGenerateSet() {
		return generateSet;
	}

	public void setGenerateSet(Set generateSet) {
		this.generateSet = generateSet;
	}

	/**
	 * true enables the option for all keys. A parenthesised list such as ( id , Seq ) enables it
	 * and stores the trimmed, upper-cased names ID and SEQ in generateSet. An empty list, an empty
	 * item or any other text, false included, is rejected with the arg error.
	 */
	private void parseGeneratedKeyOptimize(String generatedKeyOptimize) throws KSQLException{
		if (generatedKeyOptimize.equalsIgnoreCase("true")) {
			this.generatedKeyOptimize = true;
		} else if (generatedKeyOptimize.charAt(0) == '('
				&& generatedKeyOptimize.charAt(generatedKeyOptimize.length() - 1) == ')') {
			String str = generatedKeyOptimize.substring(1, generatedKeyOptimize.length() - 1);
			if (str.trim().equals("")) {
				throw new KSQLException("kingbase.con.arg",
						"GeneratedKeyOptimize");
			}
			this.generatedKeyOptimize = true;
			this.generateSet = new HashSet();
			String[] array = str.split(",");
			for (int i = 0; i < array.length; i++) {
				array[i] = array[i].trim();
				if (array[i].equals("")) {

					throw new KSQLException("kingbase.con.arg",
							"GeneratedKeyOptimize");
				}
				this.generateSet.add(array[i].toUpperCase());
			}
		} else {
			throw new KSQLException("kingbase.con.arg",
					"GeneratedKeyOptimize");
		}
	}
}
