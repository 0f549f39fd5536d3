package com.jalmevel.android.terminal.settings;

import com.jalmevel.android.terminal.model.dto.EmployeeLoginResult;

/**
 * Holds the current employee's session fields. Each getter returns what the matching setter last
 * stored, and clearEmployee does not touch the password.
 */
public interface EmployeeStorage {

    /**
     * Saves current employee object data.
     * @param employeeLoginResult - current employee info
     */
    void setEmployee(EmployeeLoginResult employeeLoginResult);

    /**
     * Clears the current employee access token, id and name.
     */
    void clearEmployee();

    /**
     * Retrieve the current employee access token string or null if current access token doesn't exist.
     * @return - the current employee access token.
     */
    String getAccessToken();

    /**
     * Updates the current employee access token.
     * @param accessToken - the current employee access token.
     */
    void setAccessToken(String accessToken);

    /**
     * Retrieve the current employee id or 0 if current employee doesn't exist.
     * @return - the current employee id.
     */
    long getId();

    /**
     * Updates the current employee id.
     * @param id - the current employee id.
     */
    void setId(long id);

    /**
     * Retrieve the current employee name or null if current employee doesn't exist.
     * @return - the current employee name.
     */
    String getName();

    /**
     * Updates the current employee name.
     * @param name - the current employee name.
     */
    void setName(String name);

    /**
     * Retrieve the current employee password or null if current employee doesn't exist.
     * @return - the current employee password.
     */
    String getPassword();

    /**
     * Updates the current employee password.
     * @param password - the current employee password.
     */
    void setPassword(String password);

}
