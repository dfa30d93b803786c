/*
 * Stand-in for the SQLite3MultipleCiphers SQLCipher settings builder (org.sqlite.mc), which no
 * registry here serves. It builds a SQLiteMCConfig whose createConnection refuses.
 */
package org.sqlite.mc;

public class SQLiteMCSqlCipherConfig extends SQLiteMCConfig {

    public static SQLiteMCSqlCipherConfig getV4Defaults() {
        return new SQLiteMCSqlCipherConfig();
    }

    /**
     * The key is ignored, whereas the real builder keeps it.
     */
    public SQLiteMCSqlCipherConfig withKey(String key) {
        return this;
    }

    public SQLiteMCConfig build() {
        return this;
    }
}
