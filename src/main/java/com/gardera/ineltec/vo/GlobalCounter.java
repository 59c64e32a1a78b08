/*
 * Holds the table name and creation SQL of the one-column Counter table.
 */
package com.gardera.ineltec.vo;

public class GlobalCounter {
   
    public static String TABLE_NAME = "Counter";
    
    public static String CREATE_TABLE ="create table "+ TABLE_NAME +" ( global_time null );"; 

}
