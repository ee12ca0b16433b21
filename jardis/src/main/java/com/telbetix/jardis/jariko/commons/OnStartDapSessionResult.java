/*
 * Declares an empty class with no fields, methods or behavior.
 */
package com.telbetix.jardis.jariko.commons;

public class OnStartDapSessionResult {
}
