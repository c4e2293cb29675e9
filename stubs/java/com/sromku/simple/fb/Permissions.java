/*
 * Stand-in for Simple Facebook's Permissions (com.sromku.simple.fb, not served by any registry
 * here): the one permission LoginActivity asks for.
 */
package com.sromku.simple.fb;

public enum Permissions {
    /**
     * Only EMAIL is defined; the real enum has many more.
     */
    EMAIL
}
