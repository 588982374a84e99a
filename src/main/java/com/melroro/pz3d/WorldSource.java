/*
 * Record of a sprite name, integer x, y and level, and a state string.
 */
package com.melroro.pz3d;

record WorldSource(String sprite, int x, int y, int level, String state) {}
