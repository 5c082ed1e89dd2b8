/*
 * An empty class with no fields or methods.
 */
package com.ixbevan.lms.mobile.services;

public class CustomJobService {
}
