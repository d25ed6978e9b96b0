package com.ixtanor.custom_scenario.adapters;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Simple SQL driver wrapper.
 */
public class JdbcAdapter implements AutoCloseable {

  private Connection connection;

  private Statement statement;

  /**
   * Register a JDBC driver in instance of {@link DriverManager}.
   *
   * @param driverName driver name that will be passed to {@link Class#forName}
   * @return class of the database driver
   * @throws ClassNotFoundException if the specified driver class was not found in the {@code
   *                                CLASSPATH}.
   */
  public Class<?> initDriver(String driverName) throws ClassNotFoundException {
    try {
      return Class.forName(driverName);
    } catch (ClassNotFoundException e) {
      throw e;
    }
  }

  /**
   * Connects to given JDBC URL with given credentials.
   */
  public Connection connect(String url, String username, String password) throws SQLException {
    try {
      // The connection is kept for query(). Calling connect again replaces the reference.
      return connection = DriverManager.getConnection(url, username, password);
    } catch (SQLException e) {
      throw e;
    }
  }

  /**
   * Executes a query over an instance of {@link java.sql.Statement}.
   */
  public ResultSet query(String query) throws SQLException {
    try {
      // Only one statement is open at a time. A new query closes the previous statement, and with
      // it the previous ResultSet.
      closeStatement();
      // Throws NullPointerException if connect() has not succeeded yet.
      statement = connection.createStatement();
      return statement.executeQuery(query);
    } catch (SQLException e) {
      throw e;
    }
  }

  /**
   * Safely closes {@link java.sql.Statement} if it is not null. It is called automatically if the
   * instance is closed via {@link #close()} method.
   */
  public void closeStatement() {
    if (statement != null) {
      try {
        // Close failures are ignored and the field is cleared anyway, so close() still goes on to
        // the connection.
        statement.close();
      } catch (SQLException e) {
        // do nothing
      }
      statement = null;
    }
  }

  @Override
  public void close() throws SQLException {
    closeStatement();
    if (connection != null) {
      connection.close();
      connection = null;
    }
  }
}
