/*
 * String constants under Product: one property-style key and several product model identifiers,
 * none of which is read in this code.
 */
package com.qualerix.glass.imusdk.core;

public interface Cst {
   interface Product {
        String PRO_GENERATION = "ro.qualerix.product.model";
        String RG_CROWN = "RG-crown";
        String RG_CYCLOPS = "RG-cyclops";
        String RG_CYCLOPSX = "RG-cyclopsX";
        String RG_CYCLRED = "RG-cyclred";
        String RG_TITAN = "GR-_titan";
    }
}
