// Replacement for the Imitation Core API's TensuraCopyPolicy: how much of a form's stats and skills a synced transform takes.
package com.github.syrabex.imitationcoreapi.api.tensura;

/**
 * @param attributeScale share of the form's attribute base values taken on (1.0 = all)
 * @param masteryScale   share of the form's skill mastery the copied skills get
 * @param copySkills     whether the form's learned skills are copied while transformed
 */
public record TensuraCopyPolicy(double attributeScale, double masteryScale, boolean copySkills) {
}
