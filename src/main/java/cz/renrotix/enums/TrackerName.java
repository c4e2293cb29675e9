/*
 * Three tracker identifiers with no values attached beyond the constant names.
 */
package cz.renrotix.enums;

public enum TrackerName {
    APP_TRACKER, GLOBAL_TRACKER, ECOMMERCE_TRACKER
}
