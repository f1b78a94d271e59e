/*
 * Storage error type with no fields, built only through its default constructor.
 */
package com.manager.smart.error;

public class GenericException extends StorageException {
}
