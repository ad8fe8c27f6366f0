/*
 * Pairs a timestamp with a weight; the boxed Double allows the weight to be null.
 */
package com.quaretro.models;

public class WeightLog {

    public long timestamp;
    public Double weight;
}
