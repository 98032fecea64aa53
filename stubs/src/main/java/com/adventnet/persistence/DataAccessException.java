// Stand-in for the host framework's persistence API: the checked exception of a failed data base
// access (the H2 error is its cause).
package com.adventnet.persistence;

public class DataAccessException extends Exception {

    DataAccessException(String message) {
        super(message);
    }

    DataAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
