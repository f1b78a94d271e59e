/*
 * Empty interface with no methods, usable only as a type tag.
 */
package com.sylalor.commons.inapppurchase.billing.c;

public interface Marker {
}
