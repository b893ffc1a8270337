package com.solrovia.garrabex.sdk.tunein.models;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * This contains action to be used by default.
 */
public final class DefaultBehavior implements Serializable {

    private static final long mSerialVersionUID = -5661643212699496024L;

    /**
     * The only field. It stays null until setActionName runs, so getActionName can return null.
     */
    private String mActionName;

    /**
     * Gets action name to be used by default.
     *
     * @return Action name to be used by default.
     */
    public String getActionName() {
        return mActionName;
    }

    public void setActionName(final String actionName) {
        mActionName = actionName;
    }

    @Override
    public String toString() {
        return "DefaultBehavior{" +
                "mActionName='" + mActionName + '\'' +
                '}';
    }

    /**
     * Shared instance with no state; the public constructor ignores its marker and calls the
     * private one.
     */
    public static final DefaultBehaviorCompanion Companion = new DefaultBehaviorCompanion(null);

    public static final class DefaultBehaviorCompanion {
        private DefaultBehaviorCompanion() {
        }

        public DefaultBehaviorCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
