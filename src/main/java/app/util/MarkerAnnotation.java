/*
 * Empty annotation type with no members and default class-file retention.
 */
package app.util;

public @interface MarkerAnnotation {
}
