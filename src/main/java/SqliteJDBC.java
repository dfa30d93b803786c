/*
 * Opens SQLite databases through the sqlite-jdbc driver, optionally keyed with SQLCipher v4
 * defaults, and prepares full-text search over a txt table. A database stored in a backup is first
 * copied, or AES-decrypted with keys from a Keybag, into a temporary file, together with a
 * matching -wal file when one exists. The resulting Connection is wrapped in a dynamic proxy whose
 * TempFileConnectionHandler deletes those files on close. Because of that proxy, custom SQL
 * functions must be registered through functionCreate, which reaches the real connection.
 * setupDTMSearchTables registers a message-text function and rebuilds an FTS4 index whenever its
 * version row in a definitions table is missing or stale.
 */
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.TreeMap;

import org.sqlite.Function;
import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteJDBCLoader;
import org.sqlite.mc.SQLiteMCConfig;
import org.sqlite.mc.SQLiteMCSqlCipherConfig;

public class SqliteJDBC {
    /**
     * Set once in the static block; getEmojiSafeString decodes raw column bytes with it.
     */
    public static Charset UTF8_CHARSET;
    static {
        try {
            // Points the driver's temporary directory into the app directory before the driver
            // class is loaded, so the property is already set when the driver starts. The mkdir
            // result is ignored, so an existing directory is fine.
            File tmpDir = new File(PDB.decipherAppDirFile, "zsqltmp");
            tmpDir.mkdir();
            System.setProperty("org.sqlite.tmpdir", tmpDir.getAbsolutePath());
            // Class.forName loads the JDBC driver; any failure here is rethrown, so SqliteJDBC
            // itself fails to initialize.
            System.out.println(Class.forName("org.sqlite.JDBC"));
        } catch (Exception e) {
            throw new RuntimeException("Unable to load sqlite jdbc driver.", e);
        }

        UTF8_CHARSET = StandardCharsets.UTF_8;
    }

    public static Connection connectToDB(File f){
        return connectToDB(f.getAbsolutePath());
    }

    public static Connection connectToDB(String filename){
        return connectToDB(filename, null);
    }

    /**
     * Without a password, the connection comes from DriverManager using the UTF-8 config. With a
     * password, an SQLCipher v4 default config keyed with it opens a "file:" URL, and the UTF-8
     * config is not used. Any failure is thrown; the method never returns null.
     */
    public static Connection connectToDB(String filename, String password){
        Connection con = null;
        // Get a Connection to the database
        String url = "jdbc:sqlite:"+filename;
        SQLiteConfig config = new SQLiteConfig();
        config.setEncoding(SQLiteConfig.Encoding.UTF8);
        try
        {
            if(password == null)
                con = DriverManager.getConnection(url, config.toProperties());
            else{
                if(Main.DEBUG){
                    System.out.println("Connecting with password");
                }
                SQLiteMCConfig sqlcipherConfig = SQLiteMCSqlCipherConfig.getV4Defaults().withKey(password).build();
                if(Main.DEBUG){
                    System.out.println(sqlcipherConfig.toProperties());
                }
                con = sqlcipherConfig.createConnection("jdbc:sqlite:file:"+filename);
            }
            if(con == null)
                throw new RuntimeException("Failed to connect to db: "+url);
        } catch (SQLException ex){
            throw new RuntimeException("error connecting to db: ", ex);
        }
        catch (UnsatisfiedLinkError ule){
            // A native library that fails to link is reported as a
            // CrashReporter.DiskSpaceException.
            throw new CrashReporter.DiskSpaceException(ule);
        }
        catch (Exception possiblyDiskSpace){
            // Other exceptions are rethrown unchanged unless their message names a missing native
            // library, in which case they also become a DiskSpaceException. A null message counts
            // as no match.
            if(possiblyDiskSpace.getMessage() != null && possiblyDiskSpace.getMessage().contains("No native library found for os.name"))
                throw new CrashReporter.DiskSpaceException(possiblyDiskSpace);
            else
                throw possiblyDiskSpace;
        }
        return con;
    }
    public static Connection connectToDB(MBDB.Record r, File backupFolder, Keybag keybag){
        return connectToDB(r, null, backupFolder, keybag);
    }
    /* Proxies a Connection so that the temporary database files are deleted when close() is called */
    public static class TempFileConnectionHandler implements InvocationHandler {

        /**
         * The real connection that every proxied call is forwarded to.
         */
        private final Connection _originalConnection;
        /**
         * Set to null once its files are deleted, so repeated close() calls delete nothing
         * further.
         */
        private DatabaseTempFiles _dbTempFiles;

        public TempFileConnectionHandler(Connection conn, DatabaseTempFiles tempFiles){
            _originalConnection = conn;
            _dbTempFiles = tempFiles;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            Object retVal;
            try{
                retVal = method.invoke(_originalConnection, args);
            }catch(InvocationTargetException e){
                // important to throw the original cause not reflection's wrapping exception
                throw e.getCause();
            }
            String name = method.getName();
            if(name != null && name.equals("close")){
                deleteTempFiles();
            }
            return retVal;
        }
        private void deleteTempFiles(){
            // Synchronized so that two concurrent close() calls cannot both delete and clear the
            // same fields.
            synchronized(this){
                if(_dbTempFiles != null) {
                    if (_dbTempFiles.dbTempFile != null) {
                        _dbTempFiles.dbTempFile.delete();
                        _dbTempFiles.dbTempFile = null;
                    }
                    if (_dbTempFiles.walTempFile != null) {
                        _dbTempFiles.walTempFile.delete();
                        _dbTempFiles.walTempFile = null;
                    }
                }
                _dbTempFiles = null;
            }
        }
        /* Registers the sqlite function on the underlying, unproxied connection */
        public void createFunction(String name, Function f) throws SQLException {
            Function.create(_originalConnection, name, f);
        }
    }
    public static Connection connectToDB(MBDB.Record r, MBDB.Record walRecord, File backupFolder, Keybag keybag){
        return connectToDB(r, walRecord, backupFolder, keybag, null);
    }
    public static Connection connectToDB(MBDB.Record r, MBDB.Record walRecord, File backupFolder, Keybag keybag, String sqlcipherPW){
        // Returns null, without opening any connection, when the record is absent from the backup
        // or cannot be copied or decrypted.
        DatabaseTempFiles dbTempFiles = getDBTempFiles(r, walRecord, backupFolder, keybag);
        if(dbTempFiles == null)
            return null;

        Connection conn = dbTempFiles.connectToDB(sqlcipherPW);
        TempFileConnectionHandler handler = new TempFileConnectionHandler(conn, dbTempFiles);
        // The proxy implements only the Connection interface, so it cannot be cast to the driver's
        // own connection class; functionCreate unwraps the handler for that reason.
        return (Connection)java.lang.reflect.Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class[] {Connection.class}, handler);
    }
    /**
     * Copies or decrypts the record into a temp file, and does the same for the WAL record when
     * one is given and found. It returns null on a missing backup file or an IOException. It also
     * returns null after deleting the main temp file when a key is missing, decryption fails on a
     * file that is not raw, or the password is wrong.
     */
    public static DatabaseTempFiles getDBTempFiles(MBDB.Record r, MBDB.Record walRecord, File backupFolder, Keybag keybag){
        try {
            File backupFile = Util.findRecordInBackup(backupFolder, r);
            if(backupFile == null)
                return null;

            File tempFile = File.createTempFile("dbbtemp", "sqlite");
            // deleteOnExit acts as a fallback for temp files that the proxy never deletes on
            // close.
            tempFile.deleteOnExit();
            File tempWalFile = null;
            File maybeWalFile =  null;
            if(walRecord != null){
                maybeWalFile = Util.findRecordInBackup(backupFolder, walRecord);
                if(maybeWalFile != null && maybeWalFile.exists()){
                    // The WAL copy is named after the temp database plus "-wal", the name SQLite
                    // looks for beside a database file, so opening the copy picks up the WAL.
                    tempWalFile = new File(tempFile.getParent(), tempFile.getName()+"-wal");
                    tempWalFile.deleteOnExit();
                }else{
                    // A WAL record whose file is missing from the backup is treated as though no
                    // WAL were given.
                    maybeWalFile = null;
                }
            }
            if(keybag != null) {
                try {
                    // With a keybag, records without an encryption key are copied as they are, and
                    // encrypted ones are decrypted with their own key.
                    if(!r.hasEncryptionKey()){
                        PDB.copyFile(backupFile, tempFile);
                    } else {    // in this encrypted case, we write to their temp files
                        byte[] dkey = r.getDecryptionKey(keybag);
                        if(dkey==null){
                            tempFile.delete();
                            return null;
                        }
                        try{
                            Keybag.AESDecrypt(dkey, backupFile, tempFile);
                        }catch(Exception bpe){
                            if(!r.isUnencryptedRaw(backupFolder)){
                                tempFile.delete();
                                return null;
                            }else{
                                // it was actually unencrypted!, so don't decrypt it, just use it as is
                                PDB.copyFile(backupFile, tempFile);
                            }
                        }
                    }
                    if (walRecord != null && maybeWalFile != null) {  // decrypt WAL, if it exists
                        byte[] wkey = walRecord.getDecryptionKey(keybag);
                        // A WAL record with no key is copied raw instead of causing a failure.
                        if(wkey==null){
                            PDB.copyFile(maybeWalFile, tempWalFile);
                        }else{
                            Keybag.AESDecrypt(wkey, maybeWalFile, tempWalFile);
                        }
                    }
                }
                catch(Keybag.InvalidPasswordException ipe){
                    System.out.println("encrypted with the wrong password?");
                    ipe.printStackTrace();
                    tempFile.delete();
                    return null;
                }
            } else {
                // Without a keybag, both files are copied byte for byte.
                PDB.copyFile(backupFile, tempFile);                    
                if (walRecord != null && maybeWalFile != null) {  // copy the match WAL file into the temp area too
                    PDB.copyFile(maybeWalFile, tempWalFile);
                }
            }
            // tempWalFile stays null when no WAL was found.
            return new DatabaseTempFiles(tempFile, tempWalFile);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return null;
    }
    static class DatabaseTempFiles{
        private File dbTempFile;
        private File walTempFile;
        public DatabaseTempFiles(File db, File wal){
            dbTempFile = db;
            walTempFile = wal;
        }
        /**
         * Opens only the main temp file; SQLite locates the WAL copy by its name beside it.
         */
        public Connection connectToDB(String sqlcipherPW){
            if (Main.DEBUG) {
                if(dbTempFile !=null){
                    System.out.println(dbTempFile.getAbsolutePath() + " " + dbTempFile.exists());
                }
            }
            return SqliteJDBC.connectToDB(dbTempFile.getAbsolutePath(), sqlcipherPW);
        }
        public String toString(){
            return "DB Temp file: "+dbTempFile+", "+walTempFile;
        }
    }
    /**
     * Decodes the column's raw bytes as UTF-8 rather than calling getString, returning null for
     * both SQL NULL and a zero-length value.
     */
    public static String getEmojiSafeString(ResultSet rs, int index) throws SQLException{
        byte[] bytes = rs.getBytes(index);
        if(bytes==null||bytes.length==0)
            return null;
        CharBuffer original = UTF8_CHARSET.decode(ByteBuffer.wrap(bytes));
        return original.toString();
    } 
    /**
     * Any exception from the loader query is swallowed and reported as false.
     */
    public static boolean isNativeMode(){
        try{
            return SQLiteJDBCLoader.isNativeMode();
        }
        catch(Exception e){}
        return false;
    }

    /*
     * We need to be aware that a connection that IS a Connection might actually be
     * a proxied Connection, if it had to use a temporary file
     */
    public static void functionCreate(Connection conn, String name, Function f) throws SQLException{
        // Any proxied connection is assumed to come from connectToDB above, whose handler holds
        // the real connection to register the function on.
        if(Proxy.isProxyClass(conn.getClass())){
            TempFileConnectionHandler handler = (TempFileConnectionHandler)Proxy.getInvocationHandler(conn);
            handler.createFunction(name, f);
        }else{
            Function.create(conn, name, f);
        }
    }
    /**
     * Registers msg_or_parsed_attributed_body on con, then checks the definitions table and
     * rebuilds the searchv2 index unless search_view_v2 is recorded at version 2. SQLExceptions
     * are rethrown as RuntimeException.
     */
    public static void setupDTMSearchTables(Connection con){
        Statement stmt = null;
        try {
            if (Main.DEBUG) {
                System.out.println("binding function: msg_or_parsed_attributed_body");
            }
            Function.create(con, "msg_or_parsed_attributed_body", new Function() {

                @Override
                protected void xFunc() throws SQLException {
                    // Returns msg unless it is null or blank. In that case it unarchives the
                    // attributedBody blob and uses the nested "String" entry inside the top-level
                    // "String" entry when that is non-blank; otherwise it falls back to the
                    // original msg.
                    String msg = value_text(0);
                    if(msg == null || msg.trim().length()==0){
                        byte[] blob = value_blob(1);
                        if(blob != null){
                            TypedStreamUnarchiver unarchiver  = new TypedStreamUnarchiver(blob);
                            TreeMap<String, Object> attributedString = unarchiver.unarchiveObject();
                            if(attributedString.containsKey("String")){
                                TreeMap<String, Object> nsstring = (TreeMap<String, Object>)attributedString.get("String");
                                if(nsstring.containsKey("String")){
                                    String newText = (String)nsstring.get("String");
                                    if(newText != null && newText.trim().length() > 0){
                                        result(newText);
                                        return;
                                    }
                                }
                            }
                        }
                    }
                    result(msg);
                }
            });
            stmt = con.createStatement();
            boolean hasDefinitionsTable = false;
            // Detects the definitions table from sqlite_master; a missing table forces a rebuild.
            ResultSet definitionsRS = stmt.executeQuery("select sql from sqlite_master where tbl_name='definitions'");
            if(definitionsRS.next()) {
                hasDefinitionsTable = true;
                if(Main.DEBUG){
                    System.out.println("definitions defined: "+definitionsRS.getString(1));
                }
            }
            definitionsRS.close();
            boolean searchV2NeedsUpdate = true;
            // A stored version equal to this value skips the rebuild. Any other value, including
            // the -1 the triggers write, or a missing row forces one.
            int CURRENT_SEARCH_VERSION = 2;
            if(hasDefinitionsTable) {
                ResultSet searchV2verRS = stmt.executeQuery("SELECT version FROM definitions where name='search_view_v2';");
                if(searchV2verRS.next()){
                    int version = searchV2verRS.getInt(1);
                    if(version == CURRENT_SEARCH_VERSION)
                        searchV2NeedsUpdate = false;
                }
                // Left open, it keeps a statement active, and binding the function again on this
                // connection (textSearch's retry) then fails.
                searchV2verRS.close();
            }
            if (!hasDefinitionsTable || searchV2NeedsUpdate) {
                // Drops the old triggers, index and view first so the "if not exists" statements
                // below recreate them with the current definitions.
                stmt.execute("drop trigger if exists searchv2_au;");
                stmt.execute("drop trigger if exists searchv2_bd;");
                stmt.execute("drop trigger if exists searchv2_ai;");
                stmt.execute("drop table if exists searchv2;");
                stmt.execute("drop view if exists search_view_v2;");

                // Exposes txt rows with uid as rowid and the message text passed through the
                // function above, so the index also covers text held only in attributedBody.
                stmt.execute("create view if not exists search_view_v2 as " +
                        " select t.uid as rowid, " +
                        "t.did as did, msg_or_parsed_attributed_body(t.msg, t.attributedBody) as msg, t.other as other, t.incoming as incoming " +
                        " from txt t;");
                // An external-content FTS4 table over that view: it stores only the Porter-stemmed
                // index and reads its column values from search_view_v2.
                stmt.execute("create virtual table if not exists searchv2 " +
                        " using fts4(matchinfo=fts3,tokenize=porter,content='search_view_v2',did, msg, incoming, other);");

                stmt.execute("create table if not exists definitions(name text, version integer, unique(name) on conflict ignore);");
                // Any insert, update or delete on txt sets the version to -1. The next call to
                // this method then sees a value different from 2 and rebuilds.
                String setNeedsUpdate = "INSERT OR REPLACE INTO definitions(name, version) VALUES ('search_view_v2', -1);";
                stmt.execute("create trigger if not exists searchv2_au before update on txt " +
                        "begin "+setNeedsUpdate+" end;");
                stmt.execute("create trigger if not exists searchv2_bd before delete on txt "+
                        "begin "+setNeedsUpdate+" end;");
                stmt.execute("create trigger if not exists searchv2_ai after insert on txt "+
                        "begin "+setNeedsUpdate+" end;");
                // "rebuild" repopulates the index from the view, which calls the function for each
                // row, so the function has to be registered before this point.
                stmt.execute("insert into searchv2(searchv2) values('rebuild');");
                // Recorded last, so a failure in any earlier step leaves the old version in place
                // and the next call rebuilds again.
                stmt.execute("INSERT OR REPLACE INTO definitions(name, version) VALUES ('search_view_v2', "+CURRENT_SEARCH_VERSION+");");
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            // Closing the statement closes its last result set too, whether the setup worked or not.
            try{
                if(stmt != null) stmt.close();
            }catch(SQLException e){}
        }
    }

}
