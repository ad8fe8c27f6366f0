/*
 * Holds a list of appointment strings, which stays null until something assigns it.
 */
package com.quaretro.models;

import java.util.ArrayList;

public class Services {
    public ArrayList<String> appointment;
}
