/*
 * Declares an empty class with no fields or methods.
 */
package com.selbevia.bazarkg.models;

public class YandexAdSlot {
}
