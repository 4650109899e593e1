// Replacement for the Imitation Core API's ImitatorMenuRequest: which menu a refused use asks for.
package com.github.syrabex.imitationcoreapi.api.imitator;

public enum ImitatorMenuRequest {
    /** No menu. */
    NONE,
    /** The list of recorded forms, to pick the one Transform and Replica use. */
    SELECT_TRANSFORM_FORM
}
