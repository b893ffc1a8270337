/*
 * Wraps a single DefaultBehavior, exposing both the object and, null-safely, its action name.
 */
package com.solrovia.garrabex.sdk.tunein.models;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class Behaviors implements Serializable {

    private static final long mSerialVersionUID = -8516262465627879731L;

    public static final BehaviorsCompanion Companion = new BehaviorsCompanion(null);

    /**
     * Null until setDefaultBehavior is called; both getters must cope with that.
     */
    private DefaultBehavior mDefaultBehavior;

    public final  DefaultBehavior getDefaultBehaviour() {
       return mDefaultBehavior;
    }

    public final String getDefaultBehaviourActionString() {
        // Returns null rather than throwing when no default behavior is set; otherwise returns
        // DefaultBehavior.getActionName() as is.
        return mDefaultBehavior != null ? mDefaultBehavior.getActionName() : null;
    }

    public final void setDefaultBehavior(DefaultBehavior defaultBehavior) {
        this.mDefaultBehavior = defaultBehavior;
    }

    @Override
    public String toString() {
        return "Behaviors{mDefaultBehavior=" + this.mDefaultBehavior + "}";
    }

    public static final class BehaviorsCompanion {
        private BehaviorsCompanion() {
        }

        public BehaviorsCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
