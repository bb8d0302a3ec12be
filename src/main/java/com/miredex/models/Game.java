/*
 * Gson fills one instance per entry of the catalogue's games array.
 */
package com.miredex.models;

public class Game {

    // Game image URL
    public String image;

    // Game URL
    public String link;

    // Game orientation
    public int orientation;
}
