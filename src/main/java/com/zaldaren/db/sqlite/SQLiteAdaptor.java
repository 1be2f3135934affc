package com.zaldaren.db.sqlite;

/** The SQLite side of the library: log records about loading the SQLite driver name it as their source. */
public class SQLiteAdaptor {
}
