/*
 * Declares an empty class with no fields or methods.
 */
package com.selverel.makeup.base.data;

public class DatabaseManager {
}
