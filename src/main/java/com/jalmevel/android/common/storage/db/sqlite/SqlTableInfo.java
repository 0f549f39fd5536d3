/*
 * Holds a table name together with the SQL query that creates that table; both are set once in the
 * constructor.
 */
package com.jalmevel.android.common.storage.db.sqlite;

public class SqlTableInfo {

  private String name;
  private String creationQuery;

  public SqlTableInfo(String tableName, String creationQuery) {
    this.name = tableName;
    this.creationQuery = creationQuery;
  }

  public String getName() {
    return name;
  }

  public String getCreationQuery() {
    return creationQuery;
  }
}
