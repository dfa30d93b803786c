/*
 * Stand-in for the SQLite3MultipleCiphers driver's configuration (org.sqlite.mc), which no
 * registry here serves. It keeps the settings it is given, but cannot open an encrypted
 * database: createConnection always refuses with an SQLException.
 */
package org.sqlite.mc;

import java.sql.Connection;
import java.sql.SQLException;

import org.sqlite.SQLiteConfig;

public class SQLiteMCConfig extends SQLiteConfig {

    /**
     * This always throws, whereas the real class opens the encrypted database.
     */
    public Connection createConnection(String url) throws SQLException {
        throw new SQLException("SQLCipher is not available: cannot open encrypted database " + url);
    }
}
