package alexa.registration;

import android.content.Context;

import oa.c_2;
import oa.e_2;
import oa.r_2;

public abstract class ComponentRegistry {
    public interface StringMapper {
        String map(Object ctx);
    }

    public static c_2 createFromStrings(String name, String version) {
        return c_2.l(ComponentInfo.create(name, version), ComponentInfo.class);
    }

    /**
     * The version is not fixed when this is called. The mapper runs when the component is built
     * and receives the Context as a plain Object.
     */
    public static c_2 createWithMapper(final String name, final StringMapper staticVersion) {
        return c_2.m(ComponentInfo.class)
                .b(r_2.k(Context.class))
                .f(e -> buildFromContext(name, staticVersion, e))
                .d();
    }

    private static ComponentInfo buildFromContext(String name, StringMapper mapper, e_2 c) {
        return ComponentInfo.create(name, mapper.map(c.a(Context.class)));
    }
}
