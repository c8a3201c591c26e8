/*
 * Declares an empty abstract class with no members, so it carries no state.
 */
package com.calletro.ocvpnaio;

public abstract class AbstractPlaceholderH {
    
}
