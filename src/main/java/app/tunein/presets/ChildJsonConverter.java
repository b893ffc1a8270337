/*
 * Converts a Child to and from JSON with Gson, exposed as one shared instance created lazily on
 * first use through Companion.getInstance().
 */
package app.tunein.presets;

import com.google.gson.Gson;
import com.solrovia.garrabex.sdk.tunein.models.Child;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ChildJsonConverter {
    public static final Accessor Companion = new Accessor(null);
    /**
     * Kotlin lazy in its default synchronized mode runs the initializer once, on the first
     * getValue call, and then returns the same converter.
     */
    private static final Lazy<ChildJsonConverter> lazyInstance = LazyKt.lazy(InstanceInitializer.INSTANCE);

    private ChildJsonConverter() {
    }

    public /* synthetic */ ChildJsonConverter(DefaultConstructorMarker defaultConstructorMarker) {
        this();
    }

    public static final Lazy<ChildJsonConverter> getLazyInstance() {
        return lazyInstance;
    }

    public final String serializeChild(Child child) {
        // A new Gson is made on each call, so calls share no converter state.
        String json = new Gson().toJson(child);
        Intrinsics.checkNotNullExpressionValue(json, "toJson(...)");
        return json;
    }

    public final Child deserializeChild(String json) {
        Object fromJson = new Gson().fromJson(json, Child.class);
        // A null result, as Gson gives for empty input, makes this check throw instead of
        // returning null.
        Intrinsics.checkNotNullExpressionValue(fromJson, "fromJson(...)");
        return (Child) fromJson;
    }

    public static final class Accessor {
        private Accessor() {
        }

        public /* synthetic */ Accessor(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final ChildJsonConverter getInstance() {
            return getLazyInstance().getValue();
        }
    }

    static final class InstanceInitializer extends Lambda implements Function0 {
        public static final InstanceInitializer INSTANCE = new InstanceInitializer();

        InstanceInitializer() {
            super(0);
        }

        @Override
        public final ChildJsonConverter invoke() {
            // Passes null only to select the synthetic constructor, and the marker is otherwise
            // ignored.
            return new ChildJsonConverter(null);
        }

    }
}
