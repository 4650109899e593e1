// Replacement for the Imitation Core API's ImitatorMirrorSyncPolicy: what Perfect Form (mirror sync) copies on transform.
package com.github.syrabex.imitationcoreapi.api.imitator;

import com.github.syrabex.imitationcoreapi.api.tensura.TensuraCopyPolicy;

public record ImitatorMirrorSyncPolicy(TensuraCopyPolicy tensura) {
}
