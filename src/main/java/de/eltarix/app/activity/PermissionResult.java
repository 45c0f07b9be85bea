/*
 * The possible outcomes of a permission request, from Invalid to Granted.
 */
package de.eltarix.app.activity;

public enum PermissionResult{
    Invalid, Requested, Failed, NotGranted, Granted
}
