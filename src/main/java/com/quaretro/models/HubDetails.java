/*
 * Hub identity and name, together with its Services.
 */
package com.quaretro.models;

public class HubDetails {
    public long id;
    public String name;
    public Services services;

}
