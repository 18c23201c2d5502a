/*
 * Empty Serializable base type with a fixed serialVersionUID of 1.
 */
package org.ixbefen.models;

import java.io.Serializable;

public class Model implements Serializable {

    private static final long serialVersionUID = 1L;
}
