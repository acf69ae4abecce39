/*
 * Table setup hook whose default run simply calls createTable.
 */
package com.lorlevo.mysql;

public interface Table {
    default void run(){
        createTable();
    }
    void createTable();
}
